/*
 * Screen for creating or editing an account book, including its currency, theme color, text color,
 * common-tag flag and credit-card settings. onCreate reads an optional "Book" extra; when it is
 * absent, a new record with defaults is edited. initView builds the widgets. Each onResume reopens
 * mBookCursor, a list of books from AccData, as the source for the auto-pay spinner and loads the
 * stored values on the first resume only; onPause keeps the spinner position and closes the
 * cursor. The OK button runs commit, which uses the same cursor, so it can only run while the
 * screen is resumed. commit validates the name, copies widget state into mBook, saves it, and for
 * existing credit books rewrites their records or auto-pay entries, sometimes after a confirmation
 * dialog.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.FilterRecord;

/**
 * Handles its OK, Cancel and theme buttons through one onClick, and both the book-type and
 * credit-type spinners through one onItemSelected.
 */
public class BookEditor extends Activity implements
		OnClickListener, OnItemSelectedListener {

	/**
	 * Dialog id passed to showDialog and removeDialog for the theme color picker.
	 */
	private static final int DIALOG_COLOR = 0;

	private EditText vName;
	private Spinner vType;
	private Spinner vCurrency;
	private Button vTheme;
	private CheckBox vUseLight;
	private CheckBox vCommonTag;
	private Spinner vAutoPayBook;

	private View vCreditLayout;
	private Spinner vCreditClose;
	private Spinner vCreditPayMonth;
	private Spinner vCreditPayDate;
	private Spinner vCreditType;
	private TextView vCreditTypeLabel;

	/**
	 * Theme color shown on the theme button; commit writes it into mBook.theme as a hex string.
	 */
	private int selectedColor;
	/**
	 * Color picked in the dialog but not yet accepted; only the dialog's OK button copies it into
	 * selectedColor.
	 */
	private int tmpColor;

	private AccData mAccData;
	private BookRecord mBook;
	/**
	 * True when no book was passed in, which selects the create path in commit and the book query
	 * in onResume.
	 */
	private boolean isNew;
	private Cursor mBookCursor;
	/**
	 * Credit flag as stored before editing; commit compares the new flag with it to detect a
	 * switch to credit.
	 */
	private boolean mPrevBookType;
	/**
	 * Makes loadData run only once, so values from the database do not overwrite edits when the
	 * screen resumes again.
	 */
	private boolean isLoaded;
	/**
	 * Auto-pay spinner position saved in onPause and restored in onResume; it starts at 0, so a
	 * new book first selects the first row.
	 */
	private int mAutoPayPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setOrientation(this);
		setContentView(R.layout.bookeditor);

		mAccData = AccData.getInstance(this);

		isNew = false;
		// A passed-in record is edited in place, and commit saves it under its existing bookId.
		mBook = (BookRecord) this.getIntent().getSerializableExtra("Book");
		if (mBook == null) {
			isNew = true;
			mBook = new BookRecord();
			// A new book's currency defaults to the currency of the default locale.
			mBook.currencyCode = Currency.getInstance(Util.getDefaultLocale())
					.getCurrencyCode();
			mBook.commonTag = true;
			mBook.lightColor = true;
			mBook.isSimpleCredit = true;
			mBook.autoPay = false;
			mBook.theme = getString(R.string.defaultTheme);
		} else {
			mPrevBookType = mBook.isCredit;
		}

		// Default theme color for the theme button; for an existing book, loadData replaces it
		// with the stored theme on the first resume.
		selectedColor = Color.parseColor(getString(R.string.defaultTheme));

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The previous cursor is closed before a new one is assigned, so at most one cursor stays
		// open per resume.
		if (mBookCursor != null && !mBookCursor.isClosed()) {
			mBookCursor.close();
		}
		if (isNew) {
			mBookCursor = mAccData.getRealBookCursor();
		} else {
			mBookCursor = mAccData.getOtherRealBookCursor(mBook);
		}

		// 自動引き落とし口座スピナーの設定
		String[] from = { "bookName" };
		int[] to = { android.R.id.text1 };
		SimpleCursorAdapter bookAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, mBookCursor, from, to);
		bookAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vAutoPayBook.setAdapter(bookAdapter);

		// The stored book is shown only on the first resume, so later resumes keep unsaved edits.
		if (!isNew && !isLoaded) {
			loadData();
			isLoaded = true;
		} else {
			// Reached for new books and for every later resume; the adapter is on a new cursor, so
			// the position saved in onPause is applied again.
			vAutoPayBook.setSelection(mAutoPayPos);
		}

		// The theme applied is the stored one; a color picked but not yet committed does not
		// change the screen theme.
		Util.setTheme(this, mBook.theme);
	}

	@Override
	protected void onPause() {
		// Closing the cursor clears the spinner's selection, so the choice is kept for onResume.
		mAutoPayPos = vAutoPayBook.getSelectedItemPosition();
		if (mBookCursor != null && !mBookCursor.isClosed()) {
			mBookCursor.close();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Closing here catches exceptions so that super.onDestroy still runs.
		try {
			if (mBookCursor != null && !mBookCursor.isClosed()) {
				mBookCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void initView() {
		vName = (EditText) findViewById(R.id.BookName);

		// 口座タイプのスピナーの設定
		vType = (Spinner) findViewById(R.id.BookType);
		TypeAdapter typeAdp = new TypeAdapter(this, R.array.BookType,
				R.array.BookTypeDescription);
		vType.setAdapter(typeAdp);
		vType.setOnItemSelectedListener(this);
		// An existing credit book's type spinner is locked and its label marked as not editable,
		// so commit only ever sees a switch from non-credit to credit.
		if (!isNew && mBook.isCredit) {
			vType.setEnabled(false);
			TextView Label = (TextView) findViewById(R.id.BookTypeLabel);
			String str = getString(R.string.BookTypeLabel)
					+ getString(R.string.NoEdit);
			Label.setText(str);
		}

		// 通貨コードのスピナーの設定
		vCurrency = (Spinner) findViewById(R.id.BookCurrency);
		ArrayAdapter<String> curAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		curAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Cursor c = mAccData.getCurrencyCursor();
		String selected = null;
		// Each entry is "code country"; the entry whose code matches the book's currency is
		// remembered so it can be selected after sorting.
		while (c.moveToNext()) {
			String curStr = c.getString(c.getColumnIndex("cur"));
			String countryStr = c.getString(c
					.getColumnIndex("country"));
			String itemStr = curStr + " " + countryStr;
			curAdapter.add(itemStr);

			if (curStr.equals(mBook.currencyCode)) {
				selected = itemStr;
			}
		}
		c.close();
		// Entries are compared from index 4, skipping the three-letter code and the space, so the
		// list is ordered by country name ignoring case; "USD United States" sorts on "United
		// States".
		curAdapter.sort(new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				String str1 = object1.toString().substring(4);
				String str2 = object2.toString().substring(4);

				return str1.compareToIgnoreCase(str2);
			}
		});
		vCurrency.setAdapter(curAdapter);

		// If no row matches the book's currency, the spinner stays on the first entry, and commit
		// would save that entry's code.
		if (selected != null) {
			vCurrency.setSelection(curAdapter.getPosition(selected));
		}

		// テーマボタンの設定
		vTheme = (Button) findViewById(R.id.BookTheme);
		vTheme.setOnClickListener(this);
		vTheme.setBackgroundColor(selectedColor);

		// 文字色チェックボックスの設定
		vUseLight = (CheckBox) findViewById(R.id.LightText);

		// 共通タグ使用チェックボックスの設定
		vCommonTag = (CheckBox) findViewById(R.id.CommonTag);

		vUseLight.setChecked(mBook.lightColor);
		vCommonTag.setChecked(mBook.commonTag);

		// クレジット用コントロールの設定
		vCreditLayout = findViewById(R.id.CreditLayout);

		vCreditClose = (Spinner) findViewById(R.id.CreditClose);
		String[] items = getResources().getStringArray(
				R.array.StartDayOfMonthEntries);
		ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		dateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vCreditClose.setAdapter(dateAdapter);
		// Default positions for a new credit book; for an existing credit book, loadData replaces
		// them with the stored positions.
		vCreditClose.setSelection(30);

		vCreditPayMonth = (Spinner) findViewById(R.id.CreditPayMonth);
		items = getResources().getStringArray(R.array.PayMonthEntries);
		ArrayAdapter<String> payMonthAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		payMonthAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vCreditPayMonth.setAdapter(payMonthAdapter);
		vCreditPayMonth.setSelection(1);

		vCreditPayDate = (Spinner) findViewById(R.id.CreditPayDate);
		// The close-day and pay-day spinners share one adapter, so both stored values are indices
		// into the same day-of-month list.
		vCreditPayDate.setAdapter(dateAdapter);
		vCreditPayDate.setSelection(26);

		vCreditType = (Spinner) findViewById(R.id.CreditType);
		TypeAdapter creditAdp = new TypeAdapter(this, R.array.CreditType,
				R.array.CreditTypeDescription);
		vCreditType.setAdapter(creditAdp);
		vCreditType.setSelection(0);
		vCreditType.setOnItemSelectedListener(this);

		vCreditTypeLabel = (TextView) findViewById(R.id.CreditTypeLabel);

		findViewById(R.id.OK).setOnClickListener(this);
		findViewById(R.id.Cancel).setOnClickListener(this);

		// 自動引き落とし口座スピナーの設定
		vAutoPayBook = (Spinner) findViewById(R.id.AutoPayBook);
	}

	/**
	 * Copies the stored book into the widgets. It must run after onResume has set the auto-pay
	 * adapter, because its last loop walks mBookCursor.
	 */
	private void loadData() {
		vName.setText(mBook.name);

		if (mBook.isCredit) {
			// Book-type position 1 means credit and 0 means non-credit, the same mapping commit
			// and onItemSelected use.
			vType.setSelection(1);
			vCreditLayout.setVisibility(View.VISIBLE);
		} else {
			vType.setSelection(0);
			vCreditLayout.setVisibility(View.GONE);
		}

		selectedColor = Util.getThemeColor2(mBook.theme);
		vTheme.setBackgroundColor(selectedColor);

		if (mBook.isCredit) {
			vCreditClose.setSelection(mBook.creditClose);
			vCreditPayMonth.setSelection(mBook.creditPayMonth);
			vCreditPayDate.setSelection(mBook.creditPayDate);

			// Simple credit maps to credit-type 0, linked credit without auto-pay to 1, and
			// auto-pay to 2; commit reverses this mapping.
			if (mBook.isSimpleCredit) {
				vCreditType.setSelection(0);
			} else {
				if (mBook.autoPay) {
					vCreditType.setSelection(2);
				} else {
					vCreditType.setSelection(1);
				}
			}
		}

		// 自動引き落とし口座の設定
		mBookCursor.moveToPosition(-1);
		// The cursor is rewound first so moveToNext starts at the first row. A matching row's
		// cursor position is also its spinner position, because the adapter wraps this cursor.
		// With no match, the selection is left unchanged.
		while (mBookCursor.moveToNext()) {
			BookRecord book = new BookRecord(mBookCursor);
			if (book.bookId == mBook.autoPayBookId) {
				vAutoPayBook.setSelection(mBookCursor.getPosition());
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches the OK, Cancel and theme buttons.
		int id = v.getId();
		if (id == R.id.OK) {
			commit();
		} else if (id == R.id.BookTheme) {
			// Removing the dialog first forces onCreateDialog to run again, so each opening starts
			// from the current selectedColor.
			removeDialog(DIALOG_COLOR);
			showDialog(DIALOG_COLOR);
		} else if (id == R.id.Cancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// The pending pick is reset to the accepted color each time the dialog is built.
		tmpColor = selectedColor;
		switch (id) {
		case DIALOG_COLOR:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.editdlg_tag);

			// 色配列の設定
			GridView grid = (GridView) dialog.findViewById(R.id.colorGrid);
			grid.setAdapter(new ColorGridAdapter(this, getResources()
					.getStringArray(R.array.WebSafeColor_LESS)));
			final Dialog colorDialog = dialog;
			grid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each grid cell's tag carries its color as an Integer.
					tmpColor = ((Integer) view.getTag());
					EditText tagName = (EditText) colorDialog
							.findViewById(R.id.tagName);
					tagName.setBackgroundColor(tmpColor);
					// Text color is chosen from the green byte alone: 0xFF33CC66 has green 0xCC =
					// 204, which is above 128, so the text is black; 0xFF336699 has green 0x66 =
					// 102, so the text is white.
					tagName.setTextColor(((tmpColor & 0xff00) >> 8) > 128 ? Color.BLACK
							: Color.WHITE);
				}
			});
			dialog.setTitle(R.string.Theme);

			EditText tagName = (EditText) dialog.findViewById(R.id.tagName);
			tagName.setText("");
			// The name field only previews the color here and is not editable.
			tagName.setEnabled(false);
			tagName.setBackgroundColor(selectedColor);

			Button oktag = (Button) dialog.findViewById(R.id.OK);
			oktag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedColor = tmpColor;
					vTheme.setBackgroundColor(selectedColor);
					colorDialog.dismiss();
				}
			});

			// The dialog's Delete button is relabeled Cancel and only dismisses, so tmpColor is
			// discarded.
			Button deletetag = (Button) dialog.findViewById(R.id.Delete);
			deletetag.setText(R.string.Cancel);
			deletetag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					colorDialog.dismiss();
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private void commit() {
		// Returns if the activity is already finishing, so a repeated tap cannot save twice.
		if (this.isFinishing()) {
			return;
		}

		boolean prevAutoPay = false;

		// 通貨コード
		String item = "" + vCurrency.getSelectedItem();
		// Reads the first three characters of the "code country" entry built in initView.
		String curString = item.substring(0, 3);
		mBook.currencyCode = curString;

		// 口座名
		String bookName = vName.getText().toString();
		bookName = bookName.replaceAll("^[ \u3000]+", "");
		bookName = bookName.replaceAll("[ \u3000]+$", "");

		// 口座名のチェック
		if (!checkBookName(bookName)) {
			// The currency code has already been written to mBook at this point, but nothing is
			// saved and the screen stays open.
			Toast.makeText(this, R.string.InvalidBookName, Toast.LENGTH_LONG)
					.show();
			return;
		}
		mBook.name = bookName;

		// Each newly created book is marked as default.
		if (isNew)
			mBook.isDefault = true;

		// カラー
		mBook.theme = String.format(Locale.US, "#%02x%02x%02x",
				Color.red(selectedColor), Color.green(selectedColor),
				Color.blue(selectedColor));

		// 口座タイプ
		int type = vType.getSelectedItemPosition();
		// Choosing credit also sets isPayment; any other position clears only isCredit and leaves
		// isPayment as stored.
		if (type == 1) {
			mBook.isPayment = true;
			mBook.isCredit = true;
		} else {
			mBook.isCredit = false;
		}
		mBook.isGroup = false;

		// 文字色
		mBook.lightColor = vUseLight.isChecked();

		// 共通タグ
		mBook.commonTag = vCommonTag.isChecked();

		// クレジット用のコントロールの設定
		int prevClose = 0;
		// These previous values stay 0 unless the book is credit; the later rebuild check also
		// requires autoPay, so they are only compared for credit books.
		int prevMonth = 0;
		int prevPayDate = 0;
		long prevAutoPayBook = 0;
		if (mBook.isCredit) {
			// 既存口座をクレジットに切り替える場合、バックアップする
			if (!isNew && (mBook.isCredit != mPrevBookType)) {
				// A backup is taken before an existing book is converted to credit and its records
				// are rewritten.
				Util.backup(this);
			}

			prevClose = mBook.creditClose;
			prevMonth = mBook.creditPayMonth;
			prevPayDate = mBook.creditPayDate;
			mBook.creditClose = vCreditClose.getSelectedItemPosition();
			mBook.creditPayMonth = vCreditPayMonth.getSelectedItemPosition();
			mBook.creditPayDate = vCreditPayDate.getSelectedItemPosition();

			prevAutoPay = mBook.autoPay;
			switch (vCreditType.getSelectedItemPosition()) {
			// With no credit type selected, commit returns without saving; the schedule fields
			// have already been changed in mBook.
			case AdapterView.INVALID_POSITION:
				return;
			case 0: // 簡易クレジット
				mBook.isSimpleCredit = true;
				mBook.autoPay = false;
				break;
			case 1: // 連携クレジット
				mBook.isSimpleCredit = false;
				mBook.autoPay = false;
				break;
			case 2: // 自動引き落とし
				mBook.isSimpleCredit = false;
				mBook.autoPay = true;
				break;
			}

			// 自動引き落としの設定
			if (mBook.autoPay) {
				// Cursor positions line up with spinner positions because the spinner's adapter is
				// built on this same cursor; an empty cursor gives INVALID_POSITION here, and with
				// no book to pay from nothing is saved.
				if (!mBookCursor.moveToPosition(vAutoPayBook
						.getSelectedItemPosition())) {
					// The earlier auto-pay flag is restored so the record keeps its last
					// consistent value while the user stays on the screen.
					mBook.autoPay = prevAutoPay;
					Toast.makeText(this, R.string.NoBook, Toast.LENGTH_LONG).show();
					return;
				}
				BookRecord b = new BookRecord(mBookCursor);

				// Recorded only on the auto-pay path; otherwise it stays 0, which is compared
				// later against the stored payer id.
				prevAutoPayBook = mBook.autoPayBookId;
				mBook.autoPayBookId = b.bookId;

				// 引き落とし口座にクレジット用タグを作成する
				mAccData.createCreditTags(b, true);
			}
		}

		// A new book is inserted and the book order is then fixed; an existing book is updated
		// under its bookId.
		if (isNew) {
			mAccData.createBook(mBook);
			mAccData.fixBookOrder();
		} else {
			mAccData.updateBook(mBook);
		}

		// クレジットカード支払いへの切り替え
		if (!isNew && mBook.isCredit && (mBook.isCredit != mPrevBookType)) {
			// 自動引き落としをオフ
			boolean saveAutoPay = mBook.autoPay;
			// The book is saved with auto-pay off before updateCreditRecords runs, so that call
			// sees it without auto-pay; the flag is restored afterwards.
			if (saveAutoPay) {
				mBook.autoPay = false;
				mAccData.updateBook(mBook);
			}

			// 取引レコードをクレジット口座用に更新する
			mAccData.updateCreditRecords(mBook);

			// 自動引き落としを復元
			if (saveAutoPay) {
				mBook.autoPay = true;
			}

			// aggrigateBooks is cleared and the book is saved again with its restored auto-pay
			// flag.
			mBook.aggrigateBooks = null;
			mAccData.updateBook(mBook);
		}

		// 自動引き落とし設定を切り替えた場合
		if (mBook.isCredit && !isNew && (mBook.autoPay != prevAutoPay)) {
			// Only an existing credit book whose auto-pay flag changed reaches this dialog. Its OK
			// button applies the change from today and finishes; its Cancel button leaves the
			// screen open.
			String title;
			String msg;
			if (mBook.autoPay) {
				title = getString(R.string.TurnOnAutoPay);
				msg = getString(R.string.TurnOnAutoPayMsg);
			} else {
				title = getString(R.string.TurnOffAutoPay);
				msg = getString(R.string.TurnOffAutoPayMsg);
			}
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mBook.autoPay) {
								enableAutoPay(mBook, Calendar.getInstance());
							} else {
								disableAutoPay(mBook, Calendar.getInstance());
							}
							setResult(Activity.RESULT_OK);
							finish();
						}
					}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The book was saved above; the switch is undone so its records still match.
							mBook.autoPay = !mBook.autoPay;
							// The flipped flag is saved immediately, because the book was already
							// stored with the new value.
							mAccData.updateBook(mBook);
						}
					}).show();
		} else {
			// すでに自動引き落としであるクレジットカードの設定を変更した場合
			if (!isNew
					&& mBook.autoPay
					&& (prevClose != mBook.creditClose
							|| prevMonth != mBook.creditPayMonth
							|| prevPayDate != mBook.creditPayDate || prevAutoPayBook != mBook.autoPayBookId)) {

				// An auto-pay book whose schedule or paying book changed has its entries removed
				// from the current period onward and then rebuilt with the new settings.
				disableAutoPay(mBook, Calendar.getInstance());
				enableAutoPay(mBook, Calendar.getInstance());
			}

			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Finds the period that contains the given date and extends its end 50 years. It then queries
	 * this book's credit expense records in date order and saves each one with creditExclude
	 * cleared. The query replaces AccData's current filter and clears its tag filters.
	 */
	protected void enableAutoPay(BookRecord book, Calendar date) {
		// 指定日を含む期間を求める
		FilterRecord filter = new FilterRecord();
		// Month mode makes getPeriod fill in the period that contains the given date, using the book's
		// start day of month.
		filter.dateFilterMode = FilterRecord.DATEFILTER_MONTH;
		Util.getPeriod(this, filter, date,
				Util.getStartDayOfMonth(this, book), false);

		// クレジット支払い対象レコードを検索
		filter.dateFilterMode = FilterRecord.DATEFILTER_CUSTOM;
		// Keeps the start of the current period but moves the end far enough ahead to include
		// effectively all later records.
		filter.endDate.add(Calendar.YEAR, 50);
		filter.sortOrder = FilterRecord.SORTBY_DATE_ASC;
		filter.isCredit = true;
		filter.isIncome = false;
		filter.bookFilter = new ArrayList<BookRecord>();
		filter.bookFilter.add(book);
		filter.excludeFutureItems = false;
		mAccData.setCurFilter(filter);
		mAccData.clearAllTagFilters();
		mAccData.execQuery();
		Cursor c = mAccData.getRecordCursor();
		while (c.moveToNext()) {
			AccRecord2 record = new AccRecord2(c);
			// クレジットカード支払いに切り替え
			record.creditExclude = false;
			mAccData.newOrUpdateRecord(record, false, record.id);
		}
		c.close();
	}

	/**
	 * Computes the period that contains the given date with the book's start day of month and
	 * passes that period's end date to deleteAutoPayAfter.
	 */
	protected void disableAutoPay(BookRecord book, Calendar date) {
		// 指定日以降の自動引落し取引を削除する
		FilterRecord filter = new FilterRecord();
		filter.dateFilterMode = FilterRecord.DATEFILTER_MONTH;
		Util.getPeriod(this, filter, date,
				Util.getStartDayOfMonth(this, book), false);
		mAccData.deleteAutoPayAfter(book, filter.endDate);
	}

	/**
	 * 口座名をチェックする
	 * 
	 * @param name
	 * @return 戻り値：有効な口座名であればtrue
	 */
	private boolean checkBookName(String name) {
		// Valid when the trimmed name is non-empty and either no book has that name or the book
		// found is the one being edited. Renaming book 5 to its own name passes; a new book
		// reusing an existing name fails.
		boolean valid = false;

		// 口座名が未入力の場合
		if (name == null || name.equals("")) {
			valid = false;

			// 口座名に重複があるかチェック
		} else {
			// 重複がある場合
			BookRecord record = mAccData.getBook(name);
			if (record != null) {
				if (!isNew) {
					// 現在編集中の口座は除外する
					if (record.bookId == mBook.bookId) {
						valid = true;
					} else {
						valid = false;
					}
				} else {
					valid = false;
				}
				// 重複がない場合
			} else {
				valid = true;
			}
		}
		return valid;
	}

	// 口座タイプ・クレジットタイプにより画面表示を切り替える
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Spinners also report selections made by setSelection, so loadData's selections toggle
		// the credit layout and auto-pay spinner too.
		int parentId = parent.getId();
		if (parentId == R.id.BookType) {
			if (position == 1) {
				vCreditLayout.setVisibility(View.VISIBLE);
			} else {
				vCreditLayout.setVisibility(View.GONE);
			}
		} else if (parentId == R.id.CreditType) {
			if (position == 2) {
				vAutoPayBook.setVisibility(View.VISIBLE);
				vCreditTypeLabel.setText(R.string.CreditTypeLabelAuto);
			} else {
				vAutoPayBook.setVisibility(View.GONE);
				vCreditTypeLabel.setText(R.string.CreditTypeLabel);
			}
		}
	}

	/**
	 * Hides the credit layout or the auto-pay spinner when the matching view reports that nothing
	 * is selected.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		int parentId = parent.getId();
		if (parentId == R.id.CreditLayout) {
			vCreditLayout.setVisibility(View.GONE);
		} else if (parentId == R.id.CreditType) { // 自動引き落とし
			vAutoPayBook.setVisibility(View.GONE);
		}
	}

	// タイプを選択するアダプタ
	static class TypeAdapter extends ArrayAdapter<String> {
		/**
		 * Names and descriptions come from parallel arrays indexed by position, so the description
		 * array must be at least as long as the name array.
		 */
		private String[] mName;
		private String[] mDesc;
		private Activity mActivity;

		/**
		 * The closed spinner shows only the name using the standard item layout; the drop-down
		 * uses the two-line layout from getDropDownView.
		 */
		TypeAdapter(Activity activity, int name, int desc) {
			super(activity, android.R.layout.simple_spinner_item, activity
					.getResources().getStringArray(name));
			super.setDropDownViewResource(R.layout.twolinelistitem);

			mActivity = activity;
			mName = mActivity.getResources().getStringArray(name);
			mDesc = mActivity.getResources().getStringArray(desc);
		}

		/**
		 * Builds each drop-down row with the name on the first line and the description on the
		 * second.
		 */
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused and only its texts are replaced.
			if (v == null) {
				LayoutInflater inflater = mActivity.getLayoutInflater();
				v = inflater.inflate(R.layout.twolinelistitem, null);
			}

			TextView text1 = (TextView) v.findViewById(R.id.text1);
			TextView text2 = (TextView) v.findViewById(R.id.text2);

			text1.setText(mName[position]);
			// The second line is made visible each time a row is bound, so reused rows always show
			// the description.
			text2.setVisibility(View.VISIBLE);
			text2.setText(mDesc[position]);

			return v;
		}
	}
}
