/*
 * Creates or edits a group record, a BookRecord with isGroup set whose aggrigateBooks holds the
 * ids of other books. onCreate takes the record from the "Book" intent extra or builds defaults,
 * resolves the stored ids into bookList, and initView fills the widgets. The book dialog rebuilds
 * bookList from a cursor of books in the selected currency, and updateBookList refreshes the
 * summary text and the main-book spinner. commit validates the name and selection, then stores the
 * main book id first and creates or updates the record through AccData.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class GroupEditor extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	private EditText vName;
	private Spinner vCurrency;
	private Button vTheme;
	/**
	 * Committed theme color shown on vTheme and written to mGroup.theme by commit; tmpColor holds
	 * the color dialog's pick until its OK button copies it here.
	 */
	private int selectedColor;
	private int tmpColor;
	private TextView vBookList;
	private Spinner vMain;
	private CheckBox vUseLight;

	private AccData mAccData;
	/**
	 * True only when no "Book" extra was passed; it enables the currency spinner, lets
	 * checkBookName reject every existing name, and makes commit call createBook instead of
	 * updateBook.
	 */
	private boolean isNew;
	private AccRecords.BookRecord mGroup;
	/**
	 * Member books in display order; stays null for an existing group with null aggrigateBooks
	 * until the book dialog's OK replaces it.
	 */
	private ArrayList<AccRecords.BookRecord> bookList;

	private static final int BOOKLIST_DIALOG = 0;
	private static final int DIALOG_COLOR = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOrientation(this);
		setContentView(R.layout.groupeditor);
		mAccData = AccData.getInstance(this);
		mGroup = (AccRecords.BookRecord)getIntent().getSerializableExtra("Book");
		if(mGroup == null){
			isNew = true;
			mGroup = new AccRecords.BookRecord();
			// A new group starts in the default book's currency.
			mGroup.currencyCode = mAccData.getDefaultBook().currencyCode;
			mGroup.name = "";
			mGroup.isDefault = false;
			mGroup.theme = getString(R.string.defaultTheme);
			mGroup.isCredit = false;
			mGroup.isGroup = true;
			mGroup.isPayment = false;
			mGroup.lightColor = true;
			mGroup.aggrigateBooks = null;
			mGroup.commonTag = true;
		}
		selectedColor = Util.getThemeColor2(mGroup.theme);
		// Ids for which getBook returns null are skipped, so such books drop out of the list.
		if(mGroup.aggrigateBooks != null){
			bookList = new ArrayList<AccRecords.BookRecord>();
			for(long id:mGroup.aggrigateBooks){
				AccRecords.BookRecord book = mAccData.getBook(id);
				if(book != null)
					bookList.add(book);
			}
		}
		initView();
	}

	private void initView(){
		vName = (EditText)findViewById(R.id.BookName);
		vName.setText(mGroup.name);
		vCurrency = (Spinner)findViewById(R.id.BookCurrency);
		{
			ArrayAdapter<String> curAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item);
			curAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Cursor c = mAccData.getCurrencyCursor();
			String selected = null;
			while (c.moveToNext()) {
				String curStr = c.getString(c.getColumnIndex("cur"));
				String countryStr = c.getString(c.getColumnIndex("country"));
				String itemStr = curStr + " " + countryStr;
				curAdapter.add(itemStr);
				// Remembers the display string of the group's currency so the spinner can be
				// positioned after sorting; if nothing matches, the spinner keeps its first item.
				if (curStr.equals(mGroup.currencyCode))
					selected = itemStr;
			}
			c.close();

			// Items look like "JPY Japan": a three-letter code and a space, so substring(4) starts
			// at the country. Sorting compares "Japan" with, say, "Europe", which orders by
			// country rather than by code.
			curAdapter.sort(new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					String str1 = lhs.toString().substring(4); //skip currency code
					String str2 = rhs.toString().substring(4); //skip currency code
					return str1.compareToIgnoreCase(str2);
				}
			});
			vCurrency.setAdapter(curAdapter);
			// Only a new group can change currency; the book dialog and commit both read the code
			// from this spinner.
			vCurrency.setEnabled(isNew);
			if (selected != null)
				vCurrency.setSelection(curAdapter.getPosition(selected));
		}
		vTheme = (Button)findViewById(R.id.BookTheme);
		vTheme.setOnClickListener(this);
		vTheme.setBackgroundColor(selectedColor);
		Util.setTheme(this, mGroup.theme);

		vUseLight = (CheckBox)findViewById(R.id.LightText);
		vUseLight.setChecked(mGroup.lightColor);

		vBookList = (TextView)findViewById(R.id.BookList);
		vMain = (Spinner)findViewById(R.id.MainBook);

		updateBookList();

		findViewById(R.id.SelectBookButton).setOnClickListener(this);
		findViewById(R.id.OK).setOnClickListener(this);
		findViewById(R.id.Cancel).setOnClickListener(this);
	}

	private void updateBookList(){
		// On an empty list only the text is cleared; the main-book spinner keeps its previous
		// adapter.
		if( bookList == null || bookList.size() == 0){
			vBookList.setText("");
		}else{
			String str = "";
			String sep = "";
			for(AccRecords.BookRecord b : bookList) {
				str += sep + b.name;
				sep = ", ";
			}
			vBookList.setText(str);

			updateMainBookAdapter();
		}
	}

	private void updateMainBookAdapter() {
		// Each record is shown via its toString. Selection resets to 0, which is the main book
		// after the dialog's reordering.
		ArrayAdapter<AccRecords.BookRecord> mainBookAdapter = new ArrayAdapter<AccRecords.BookRecord>(this, android.R.layout.simple_spinner_item, bookList);
		mainBookAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vMain.setAdapter(mainBookAdapter);
		vMain.setOnItemSelectedListener(this);
		vMain.setSelection(0);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		int viewId = parent.getId();
		if(viewId == R.id.BookTheme){
			String [] themes = getResources().getStringArray(R.array.ThemeValues);
			Util.setTheme(this, themes[position]);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.OK){
			commit();
		}else if(viewId == R.id.Cancel){
			setResult(RESULT_CANCELED);
			finish();
		}else if(viewId == R.id.BookTheme){
			// Removing first forces onCreateDialog to run again, so tmpColor restarts from the
			// current selectedColor.
			removeDialog(DIALOG_COLOR);
			showDialog(DIALOG_COLOR);
		}else if(viewId == R.id.SelectBookButton){
			/* rebuild the dialog so it lists books of the currently selected currency. */
			removeDialog(BOOKLIST_DIALOG);
			showDialog(BOOKLIST_DIALOG);
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case BOOKLIST_DIALOG: {
				// The first three characters of the selected item are the currency code.
				final String curString = (""+vCurrency.getSelectedItem()).substring(0,3);
				final Cursor bookCursor = mAccData.getRealBookCursor(curString);
				// Arrays are indexed by cursor position, so the dialog's item index in
				// checkedList[which] maps straight back to a cursor row.
				final String[] bList = new String[bookCursor.getCount()];
				final boolean[] checkedList = new boolean[bookCursor.getCount()];
				bookCursor.moveToPosition(-1);
				while(bookCursor.moveToNext()){
					AccRecords.BookRecord rec = new AccRecords.BookRecord(bookCursor);
					bList[bookCursor.getPosition()] = rec.name;
					checkedList[bookCursor.getPosition()] = false;
					// Books already in bookList start checked, matched by bookId.
					if(bookList != null) {
						for (AccRecords.BookRecord r : bookList) {
							if (r.bookId == rec.bookId) {
								checkedList[bookCursor.getPosition()] = true;
								break;
							}
						}
					}
				}

				dialog = new AlertDialog.Builder(this)
						.setMultiChoiceItems(bList, checkedList, new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which, boolean isChecked) {
										checkedList[which] = isChecked;
									}
								}
						)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Records the current main book's id before bookList is replaced
								// so it can stay main. An invalid spinner position falls back to
								// index 0.
								long mainid = 0;
								if (bookList != null && bookList.size() > 0) {
									int main = vMain.getSelectedItemPosition();
									if(main == AdapterView.INVALID_POSITION){
										main = 0;
									}
									AccRecords.BookRecord mainbook = bookList.get(main);
									if (mainbook != null)
										mainid = mainbook.bookId;
								}
								bookList = new ArrayList<AccRecords.BookRecord>();
								int mainbook_pos = 0;
								for(int i=0; i<bookCursor.getCount(); i++) {
									if (checkedList[i]) {
										if (bookCursor.moveToPosition(i)) {
											AccRecords.BookRecord book = new AccRecords.BookRecord(bookCursor);
											bookList.add(book);
											if (book.bookId == mainid)
												mainbook_pos = bookList.size() - 1;
										}
									}
								}
								// Swaps the main book to index 0. Example: checked A, B, C with B
								// main gives mainbook_pos 1 and the list B, A, C. If the former
								// main book was unchecked, mainbook_pos stays 0 and the first
								// checked book becomes main.
								if(mainbook_pos != 0 && mainbook_pos < bookList.size()) {
									AccRecords.BookRecord prev = bookList.get(0);
									bookList.set(0, bookList.get(mainbook_pos));
									bookList.set(mainbook_pos, prev);
								}
								// The cursor stays open while the dialog is shown and is closed on
								// each exit: OK, Cancel, or cancelling the dialog.
								bookCursor.close();
								updateBookList();
							}
						})
						.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								bookCursor.close();
								/* User clicked Cancel */
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								bookCursor.close();
							}
						})
						.create();
				break;
			}
			case DIALOG_COLOR: {
				// The staged color starts from the committed one, so closing without OK leaves
				// selectedColor unchanged.
				tmpColor = selectedColor;
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.editdlg_tag);
				GridView grid = (GridView)dialog.findViewById(R.id.colorGrid);
				grid.setAdapter(new ColorGridAdapter(this, getResources().getStringArray(R.array.WebSafeColor_LESS)));
				final Dialog colorDialog = dialog;
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						tmpColor = (Integer)view.getTag();
						EditText tagName = (EditText)colorDialog.findViewById(R.id.tagName);
						tagName.setBackgroundColor(tmpColor);
						// Text color follows the green channel: above 128 gives black, otherwise
						// white. For 0x33CC33, green is 0xCC = 204, so the text is black.
						tagName.setTextColor((tmpColor & 0xff00)>>8>128?Color.BLACK:Color.WHITE);
					}
				});
				dialog.setTitle(R.string.Theme);
				EditText tagName = (EditText)dialog.findViewById(R.id.tagName);
				tagName.setText("");
				tagName.setEnabled(false);
				tagName.setBackgroundColor(selectedColor);

				Button oktag = (Button)dialog.findViewById(R.id.OK);
				oktag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedColor = tmpColor;
						vTheme.setBackgroundColor(selectedColor);
						colorDialog.dismiss();
					}
				});
				Button deletetag = (Button)dialog.findViewById(R.id.Delete);
				// The Delete button is reused as Cancel; it dismisses without copying tmpColor to
				// selectedColor.
				deletetag.setText(R.string.Cancel);
				deletetag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						colorDialog.dismiss();
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Returns false for null or empty names and for any name used by another book. Returns true
	 * when no book has the name, or when editing and the match is this group itself.
	 */
	private boolean checkBookName(String name){
		if(name == null || name.equals("")){
			return false;
		}else{
			AccRecords.BookRecord record = mAccData.getBook(name);
			if(record == null || (!isNew && record.bookId == mGroup.bookId)){
				return true;
			}
		}
		return false;
	}

	private void commit() {
		// Guards against committing again once finish has already been called.
		if(isFinishing())
			return;
		String name = vName.getText().toString();
		if( !checkBookName(name) ){
			Toast.makeText(this, R.string.InvalidBookName, Toast.LENGTH_LONG).show();
		}else if(bookList == null || bookList.size()==0){
			Toast.makeText(this, R.string.noSelection, Toast.LENGTH_SHORT).show();
		}else{
			mGroup.name = name;
			String item = ""+vCurrency.getSelectedItem();
			String curString = item.substring(0,3);
			mGroup.currencyCode = curString;
			// Stored as lowercase "#rrggbb" with alpha dropped; Locale.US keeps the hex digits
			// ASCII. For example, red 255, green 136 and blue 0 give "#ff8800".
			mGroup.theme = String.format(Locale.US, "#%02x%02x%02x", Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
			mGroup.lightColor = vUseLight.isChecked();
			// The main book's id goes first, then the remaining books in list order, skipping the
			// main book's position.
			int mainBookPos = vMain.getSelectedItemPosition();
			mGroup.aggrigateBooks = new ArrayList<Long>();
			mGroup.aggrigateBooks.add(bookList.get(mainBookPos).bookId);
			int i=0;
			for(AccRecords.BookRecord b : bookList){
				if(i++ != mainBookPos)
					mGroup.aggrigateBooks.add(b.bookId);
			}

			if(isNew){
				mAccData.createBook(mGroup);
			}else {
				mAccData.updateBook(mGroup);
			}
			setResult(RESULT_OK);
			finish();
		}
	}

}
