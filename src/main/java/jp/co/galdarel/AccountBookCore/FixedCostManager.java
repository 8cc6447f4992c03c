/*
 * A ListActivity that lists fixed-cost records from AccData's fixed-item cursor, grouped under
 * occurrence headers, and lets the user add, edit or delete them. Tapping a row or choosing Edit
 * opens RecordEditor2 with that record, and BEdit opens it with no record. A RESULT_OK from the
 * editor sets mIsDirty. Leaving through back or BCancel goes through exit(), which calls
 * AccReceiver.processFixedCost only when that flag is set. The cursor is re-queried on every
 * onResume and after each delete, and released when the activity finishes. mDefaultBook supplies
 * the default currency and the light or dark colours used by the adapter.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pririlix.bugreport.Log;

public class FixedCostManager extends ListActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "FixedCostManager";

	// Request codes
	private static final int RECORDEDITOR = 0;
	
	// Variables
	private AccData mAccData;
	/**
	 * Set true only by onActivityResult after an editor RESULT_OK, and reset only in onCreate;
	 * exit() reads it to decide whether fixed costs are processed.
	 */
	private boolean mIsDirty;
	/**
	 * Assigned in onResume after the cursor swap; getView and ViewHolder read its lightColor, and
	 * the editor launches read its currencyCode.
	 */
	private AccRecords.BookRecord mDefaultBook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.i(TAG, "IN: onCreate");
		Util.setOrientation(this);
		setTitle(R.string.ManageFixedCost); 

		setContentView(R.layout.fixedcostmanager);
		mAccData = AccData.getInstance(this);


		// Set listener
		findViewById(R.id.BCancel).setOnClickListener(this);
		findViewById(R.id.BEdit).setOnClickListener(this);
		getListView().setOnItemLongClickListener(this);


		// The adapter starts with a null cursor; rows arrive when onResume calls updateCursor.
		setListAdapter(new FixedCostAdapter(this)); 


		mIsDirty = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "IN: onResume");
		// Re-queried on every resume, so records saved in RecordEditor2 appear when the user
		// returns.
		updateCursor();
		
		// Get default book 
		mDefaultBook = mAccData.getDefaultBook();
		Util.setTheme(this, mDefaultBook.theme);


	}

	@Override
	protected void onPause() {

		Log.i(TAG, "IN: onPause");

		// Release cursor
		if (isFinishing()) { 
			SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
			adapter.changeCursor(null);
		}

		super.onPause();
	}

	/**
	 * Back is routed through exit() so pending changes are processed before closing.
	 */
	@Override
	public void onBackPressed() {
		exit();
	}

	// Process fixed costs if anything was changed, then close
	private void exit() {
		Log.i(TAG, "IN: exit");
		// The processing call is skipped when nothing was saved from the editor during this
		// activity's life.
		if(mIsDirty) {
			AccReceiver.processFixedCost (mAccData, this, true);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only editor results with RESULT_OK mark changes; a cancelled edit leaves mIsDirty
		// unchanged.
		if (requestCode == RECORDEDITOR) {
			if (resultCode == Activity.RESULT_OK) {
				mIsDirty = true;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		Log.i(TAG, "IN: onClick");
		int id = v.getId();
		if (id == R.id.BCancel) {
			exit();
		} else if (id == R.id.BEdit) {
			Intent intent = new Intent(this, RecordEditor2.class);

			// Get default currency
			intent.putExtra("DefaultCurrency", mDefaultBook.currencyCode);

			// Add transaction type
			intent.putExtra("isFixedCost", true);
			startActivityForResult(intent, RECORDEDITOR);
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.i(TAG, "IN: onListItemClick");

        SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
        Cursor cursor = adapter.getCursor();
		// moveToPosition returns false for an out-of-range position, and then the tap does
		// nothing; otherwise the record is built from the row the cursor now points at.
		if (cursor != null && cursor.moveToPosition(position)) {
			AccRecords.AccRecord2 record = new AccRecords.AccRecord2(cursor);
			editRecord(record);
		}


	}


	/**
	 * Always adds the default currency; isFixedCost is added only together with a non-null record,
	 * so a null record would send the currency alone.
	 */
	private void editRecord(AccRecords.AccRecord2 record) {

		Log.i(TAG, "IN: editRecord");
		Intent intent = new Intent(this, RecordEditor2.class);

		// Get default currency
		intent.putExtra("DefaultCurrency", mDefaultBook.currencyCode);

		if (record != null) {
			intent.putExtra("record", record);

			// Add transaction type
			intent.putExtra("isFixedCost", true);
		}
		startActivityForResult(intent, RECORDEDITOR);

	}


	/**
	 * Long-press shows a single-choice list whose index order (0 edit, 1 delete, 2 cancel) must
	 * match the LongClickOptions array; returning true consumes the event so onListItemClick does
	 * not also fire.
	 */
	public boolean onItemLongClick(AdapterView<?> l, View v, final int pos, long id) {
		Log.i(TAG, "IN: onItemLongClick");

		new AlertDialog.Builder(this) 
		.setSingleChoiceItems(R.array.LongClickOptions,-1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {

				case 0 :  // Edit
					// The cursor is read again at choice time rather than captured at press time,
					// so the current adapter cursor is the one used.
					SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
					Cursor cursor = adapter.getCursor();
					if (cursor != null && cursor.moveToPosition(pos)) {
						AccRecords.AccRecord2 record = new AccRecords.AccRecord2(cursor);
						editRecord(record);
					}
					break;               	
				case 1 : // Delete
					delete(pos);
					break;
				case 2 : // Cancel
					break;
				}
				// Dismissed after every choice, including Cancel and Delete; delete() opens its
				// own separate dialog.
				dialog.dismiss();
			}

		}).show();

		return true;
	}


	// Delete item in this location
	private void delete(final int pos) {
		Log.i(TAG, "IN: delete");

		AlertDialog.Builder builder = new AlertDialog.Builder(FixedCostManager.this);
		builder.setMessage(getString(R.string.deleteConfirmation))
		.setCancelable(false)
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
				Cursor cursor = adapter.getCursor();
				if (cursor != null && cursor.moveToPosition(pos)) {
					AccRecords.AccRecord2 record = new AccRecords.AccRecord2(cursor);
					mAccData.deleteFixedRecord (record);
					// Re-query right after the delete so the list and positions no longer include
					// the removed record.
					updateCursor();

				}

			}
		})
		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}


	/**
	 * Swaps in a fresh fixed-item query; SimpleCursorAdapter.changeCursor closes the previous
	 * cursor.
	 */
	private void updateCursor() {
		Log.i(TAG, "IN: updateCursor");

		SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
		adapter.changeCursor(mAccData.getFixedItemCursor());  
	}

	/**
	 * getView is overridden and fills every row by hand, so the "_id" to RViewRoot column mapping
	 * passed to the super constructor is not what fills the rows.
	 */
	private class FixedCostAdapter extends SimpleCursorAdapter {

		public FixedCostAdapter(Context context) {
			super(context, R.layout.recordview_row, null,
					new String[] {"_id"},
					new int[] {R.id.RViewRoot});
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			ViewHolder holder ;

			// New rows are inflated with a fresh ViewHolder, which tags itself onto the view;
			// recycled rows get their holder back from that tag.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
	           view = inflater.inflate(R.layout.recordview_row, null);
	           holder = new ViewHolder(view);
			} else {
				view = convertView;
	           holder = (ViewHolder)view.getTag();
			}

			Cursor cursor = getCursor();
            // For a null or closed cursor, or a bad position, the view is returned without being
            // filled, so a recycled view keeps its old content.
            if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {

            	AccRecords.AccViewRecord currentRecord = new AccRecords.AccViewRecord(cursor);
            	AccRecords.AccViewRecord previousRecord = null;
            	// The cursor is moved to the previous row only after currentRecord has copied the
            	// current one, so the move does not affect it.
            	if (position > 0 && cursor.moveToPosition(position -1)) {
            		previousRecord = new AccRecords.AccViewRecord(cursor);
            	}
				int backColor;
				int backColor2;

				if (mDefaultBook.lightColor) {
					backColor = Color.WHITE;
					backColor2 = Color.parseColor("#f0ffffff");
				} else {
					backColor = Color.BLACK;
					backColor2 = Color.parseColor("#f0000000");
				}

				// Rows alternate colours: even positions get the opaque colour, and odd positions
				// the same colour with alpha 0xF0.
				if(position % 2 == 0) {
					holder.mainLayout.setBackgroundColor(backColor);
				} else {
					holder.mainLayout.setBackgroundColor(backColor2);
				}

            	holder.tag.setText(currentRecord.tagName);
            	holder.category.setText(currentRecord.categoryName);
            	
            	// Add header
            	if (previousRecord == null || previousRecord.occurrance != currentRecord.occurrance) {
            		holder.header.setVisibility(View.VISIBLE);
                	holder.headerValue.setVisibility(View.GONE);
                	holder.headerValue2.setVisibility(View.GONE);
                	holder.headerTitle.setText(getResources().getStringArray(R.array.fixedHeaderTitle)[currentRecord.occurrance]);
            		
            	} else {
            		holder.header.setVisibility(View.GONE);
            	}

            	// Separate record interface (spending/income)
            	if (currentRecord.isIncome) {
            		holder.income.setText(getString(R.string.income));
            		holder.income.setTextColor(Color.parseColor("#008000"));
            	} else {
            		holder.income.setText(getString(R.string.spending));
            		holder.income.setTextColor(Color.parseColor("#FF4040"));
            	}


            	// Date
				String dateStr;
				// Yearly rows format month and day, monthly rows format the day only, and any
				// other occurrance uses the daily string with no arguments.
				if (currentRecord.occurrance == AccRecords.AccRecord2.OCCURRANCE_YEARLY) {
					dateStr = String.format(getString(R.string.YearlyscheduleFormat) , currentRecord.occurranceMonth, currentRecord.occurranceDay);
				} else if (currentRecord.occurrance == AccRecords.AccRecord2.OCCURRANCE_MONTHLY) {
					dateStr = String.format(getString(R.string.MonthlyscheduleFormat) , currentRecord.occurranceDay);
				} else {
            		dateStr = getString(R.string.DailyscheduleFormat);				
				}
				
            	holder.date.setText(dateStr);

            	// Reminder icon
            	if (currentRecord.reminder) {
            		holder.reminderIcon.setVisibility(View.VISIBLE);
            	} else {
            		holder.reminderIcon.setVisibility(View.GONE);
            	}

            	// Fixed   icon
            	if (currentRecord.fixedId != 0) {
            		holder.recursiveIcon.setVisibility(View.VISIBLE);
            	} else {
            		holder.recursiveIcon.setVisibility(View.GONE);
            	}

            	// Value
            	holder.value.setText(Util.formatCurrencyString(currentRecord.value, currentRecord.currency));

            	int valueColor;
            	if (!mDefaultBook.lightColor) {
            		valueColor = Color.WHITE;
            	} else {
            		valueColor = Color.BLACK;
            	}
            	holder.value.setTextColor(valueColor);

            	// Calculation icon
            	holder.calc.setVisibility(View.GONE);

            	// card icon
            	if (currentRecord.isCredit) {
            		holder.cardIcon.setVisibility(View.VISIBLE);
            	} else {
            		holder.cardIcon.setVisibility(View.GONE);
            	}

            	// Rate
            	holder.rate.setVisibility(View.GONE);

            	// Rate bar
            	holder.rateBar.setVisibility(View.GONE);

            	// Book name
        		TextView book = (TextView)view.findViewById(R.id.RViewBook);
            		book.setVisibility(View.VISIBLE);
            		book.setText(currentRecord.bookName);

            		// Set the text and background color
            		book.setTextColor(Color.WHITE);
            		book.setBackgroundColor(Util.getThemeColor2 (currentRecord.bookTheme));

            	// Memo
            	holder.memo.setText(currentRecord.memo.replace('\n',' '));


            	// Change the text color of tag according to background color of tag
            	if (((currentRecord.tagColor & 0x0000FF00) >> 8 ) > 128) {
            		holder.tag.setTextColor(Color.DKGRAY);
            	} else {
            		holder.tag.setTextColor(Color.WHITE);
            	}
            	holder.tag.setBackgroundColor(currentRecord.tagColor);

            	// Photo icon
            	holder.photoIcon.setVisibility(View.INVISIBLE);


            } else {
                Log.e(TAG,"ERROR getView: wrong cursor.");
            }

			return view;
		}

		/**
		 * Caches the row's child views so each bind avoids repeated findViewById lookups.
		 */
		private class ViewHolder {
			View mainLayout;
			TextView tag;
			TextView income;
			TextView category;
			TextView date;
			View reminderIcon;
			private View recursiveIcon;
			TextView value;
			TextView calc;
			TextView rate;
			TextView memo;
			View cardIcon;
			View photoIcon;
			View rateBar;
			View header;
			TextView headerTitle;
			TextView headerValue;
			TextView headerValue2;

			public ViewHolder(View view) {
				mainLayout = view.findViewById(R.id.RViewRL);
				tag = (TextView)view.findViewById(R.id.RViewTag);
				income = (TextView)view.findViewById(R.id.RViewIncome);
				category = (TextView)view.findViewById(R.id.RViewCategory);
				date = (TextView)view.findViewById(R.id.RViewDate);
				reminderIcon = view.findViewById(R.id.RViewReminder);
				recursiveIcon = view.findViewById(R.id.RViewRecursive);
				value = (TextView)view.findViewById(R.id.RViewValue);
				calc = (TextView)view.findViewById(R.id.RViewCalc);
				rate = (TextView)view.findViewById(R.id.RViewRate);
				memo = (TextView)view.findViewById(R.id.RViewMemo);
				cardIcon = view.findViewById(R.id.RViewCard);
				photoIcon = view.findViewById(R.id.RViewAttach);
				rateBar = view.findViewById(R.id.RViewRateBar);
				header = view.findViewById(R.id.RViewHeader);
				headerTitle = (TextView)view.findViewById(R.id.RViewHTitle);
				headerValue = (TextView)view.findViewById(R.id.RViewHValue);
				headerValue2 = (TextView)view.findViewById(R.id.RViewHValue2);

            	// Text colours are set once when the holder is created, from the current
            	// mDefaultBook, so recycled rows keep the colours chosen when they were inflated.
            	// Header texts are white in both branches, and body texts are black on a light
            	// book and white on a dark one.
            	if (mDefaultBook.lightColor) {
                	headerTitle.setTextColor(Color.WHITE);
                	headerValue.setTextColor(Color.WHITE);
                	headerValue2.setTextColor(Color.WHITE);
                	category.setTextColor(Color.BLACK);
                	date.setTextColor(Color.BLACK);
                	value.setTextColor(Color.BLACK);
                	calc.setTextColor(Color.BLACK);
                	rate.setTextColor(Color.BLACK);
                	memo.setTextColor(Color.BLACK);
            	} else {
                	headerTitle.setTextColor(Color.WHITE);
                	headerValue.setTextColor(Color.WHITE);
                	headerValue2.setTextColor(Color.WHITE);
                	category.setTextColor(Color.WHITE);
                	date.setTextColor(Color.WHITE);
                	value.setTextColor(Color.WHITE);
                	calc.setTextColor(Color.WHITE);
                	rate.setTextColor(Color.WHITE);
                	memo.setTextColor(Color.WHITE);
            	}


				// Stores the holder on the row so getView can recover it when the view is
				// recycled.
				view.setTag(this);
			}
		}


	}


	/**
	 * Holds the same row views as ViewHolder plus the book label, with text colours chosen by the
	 * lightText argument instead of by mDefaultBook.
	 */
	static class RecordView {
		View mainLayout;
		TextView tag;
		TextView income;
		TextView category;
		TextView date;
		View reminderIcon;
		View recursiveIcon;
		TextView value;
		TextView calc;
		TextView rate;
		TextView book;
		TextView memo;
		View cardIcon;
		View photoIcon;
		View rateBar;
		View header;
		TextView headerTitle;
		TextView headerValue;
		TextView headerValue2;


		RecordView (View view, boolean lightText) {
			mainLayout = view.findViewById(R.id.RViewRL);
			tag = (TextView)view.findViewById(R.id.RViewTag);
			income = (TextView)view.findViewById(R.id.RViewIncome);
			category = (TextView)view.findViewById(R.id.RViewCategory);
			date = (TextView)view.findViewById(R.id.RViewDate);
			reminderIcon = view.findViewById(R.id.RViewReminder);
			recursiveIcon = view.findViewById(R.id.RViewRecursive);
			value = (TextView)view.findViewById(R.id.RViewValue);
			calc = (TextView)view.findViewById(R.id.RViewCalc);
			rate = (TextView)view.findViewById(R.id.RViewRate);
			book = (TextView)view.findViewById(R.id.RViewBook);
			memo = (TextView)view.findViewById(R.id.RViewMemo);
			cardIcon = view.findViewById(R.id.RViewCard);
			photoIcon = view.findViewById(R.id.RViewAttach);
			rateBar = view.findViewById(R.id.RViewRateBar);
			header = view.findViewById(R.id.RViewHeader);
			headerTitle = (TextView)view.findViewById(R.id.RViewHTitle);
			headerValue = (TextView)view.findViewById(R.id.RViewHValue);
			headerValue2 = (TextView)view.findViewById(R.id.RViewHValue2);

        	// Note the mapping: lightText false gives black body text, and true gives white;
        	// header texts are white either way.
        	if (!lightText) {
            	headerTitle.setTextColor(Color.WHITE);
            	headerValue.setTextColor(Color.WHITE);
            	headerValue2.setTextColor(Color.WHITE);
            	category.setTextColor(Color.BLACK);
            	date.setTextColor(Color.BLACK);
            	value.setTextColor(Color.BLACK);
            	calc.setTextColor(Color.BLACK);
            	rate.setTextColor(Color.BLACK);
            	memo.setTextColor(Color.BLACK);
        	} else {
            	headerTitle.setTextColor(Color.WHITE);
            	headerValue.setTextColor(Color.WHITE);
            	headerValue2.setTextColor(Color.WHITE);
            	category.setTextColor(Color.WHITE);
            	date.setTextColor(Color.WHITE);
            	value.setTextColor(Color.WHITE);
            	calc.setTextColor(Color.WHITE);
            	rate.setTextColor(Color.WHITE);
            	memo.setTextColor(Color.WHITE);
        	}

		}

	}
}
