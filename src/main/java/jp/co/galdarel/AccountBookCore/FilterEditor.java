/*
 * Edits a FilterRecord received in the "Filterset" intent extra and hands it back. initView binds
 * the widgets and loads the filter's current values, and updateView renders the tag, book and
 * custom-period text from mFilter. The tag and book dialogs, the clear and all buttons, and the
 * sliding date picker all write straight into the shared mFilter and then call updateView. OK
 * copies the spinner and checkbox state into mFilter, runs Util.getPeriod and returns the filter
 * with RESULT_OK. Save copies the same state and passes the filter to FiltersetSelector2 for
 * storing.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.FilterRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.TagRecord;
import jp.co.galdarel.AccountBookCore.Util.DateSpan;

public class FilterEditor extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, DatePickerFragment.OnDateSelectedListener {
	/**
	 * The two dialog ids go to showDialog and onCreateDialog. FILTERSETSELECTOR and CALENDARVIEW
	 * are activity request codes, so sharing the values 0 and 1 with the dialog ids does not
	 * clash.
	 */
	private static final int BOOKLIST_DIALOG = 1;
	private static final int TAGLIST_DIALOG = 0;
	private static final int FILTERSETSELECTOR = 0;
	private static final int CALENDARVIEW = 1;
	private Context mContext;
	private FilterRecord mFilter;
	private TextView mBookListView;
	private TextView mTagListView;
	private Spinner mDateSpin;
	private Spinner mSortSpin;
	private CheckBox mCreditCheck;
	private CheckBox mExcludeFutureItems;
	/**
	 * Set when the filter opens in custom mode 5, so that onItemSelected ignores the callback
	 * caused by setSelection during setup instead of popping up the calendar.
	 */
	private boolean isCustomAtBegin;
	private TextView mDatePeriod;
	private CheckBox mShowHeader;
	private DatePickerFragment mDatePickerFragment;
	private ViewGroup mViewDatePickerLayout;
	private AccData mAccData;
	
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setTitle(getString(R.string.FilterEditorTitle));
		
		Util.setOrientation(this);
		setContentView(R.layout.filter_editor);
		mContext = this;
		
		// This extra is required, because initView and updateView dereference mFilter at once.
		mFilter = (FilterRecord) getIntent().getSerializableExtra("Filterset");
		mAccData = AccData.getInstance(this);
		Util.setTheme(this, mAccData.getDefaultBook().theme);
		
		// initView must run first, because updateView writes into the views it looks up.
		initView();
		updateView();
	}

	private void initView() {
		mViewDatePickerLayout = (ViewGroup) findViewById(R.id.DatePickerLayout);
		// The picker starts hidden, and toggleCalendarView treats its visibility as the open or
		// closed state.
		mViewDatePickerLayout.setVisibility(View.GONE);

		mDatePickerFragment = (DatePickerFragment) getSupportFragmentManager()
			    .findFragmentById(R.id.DatePicker);
		mDatePickerFragment.setOnDateSelectedListener(this);

		mSortSpin = (Spinner) findViewById(R.id.SortSpinner);
		mDateSpin = (Spinner) findViewById(R.id.DateSpinner);
		mDatePeriod = (TextView) findViewById(R.id.DatePeriod);
		
		findViewById(R.id.tagButton).setOnClickListener(this);
		findViewById(R.id.OK).setOnClickListener(this);
		findViewById(R.id.ClearTag).setOnClickListener(this);
		findViewById(R.id.Save).setOnClickListener(this);
		findViewById(R.id.allBook).setOnClickListener(this);
		findViewById(R.id.clearBook).setOnClickListener(this);
		findViewById(R.id.bookButton).setOnClickListener(this);
		
		mTagListView = (TextView) findViewById(R.id.TagFilterList);
		mBookListView = (TextView) findViewById(R.id.BookFilterList);
		
		mCreditCheck = (CheckBox) findViewById(R.id.CreditOnly);
		// The checkbox is ticked when creditFilter is non-empty; commit and saveFilter rebuild it
		// as either [1] or null.
		if (mFilter.creditFilter != null && !mFilter.creditFilter.isEmpty()) mCreditCheck.setChecked(true);
		else mCreditCheck.setChecked(false);
		
		mShowHeader = (CheckBox) findViewById(R.id.showHeader);
		mShowHeader.setChecked(mFilter.showHeader);
		
		mExcludeFutureItems = (CheckBox) findViewById(R.id.excludeFutureItems);
		mExcludeFutureItems.setChecked(mFilter.excludeFutureItems);

		ArrayAdapter<String> sortingItemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.sortKeys));
		sortingItemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSortSpin.setAdapter(sortingItemAdapter);
		// sortOrder and dateFilterMode are used directly as indexes into the sortKeys and
		// dateFilterModes arrays, so they must stay in range.
		mSortSpin.setSelection(mFilter.sortOrder);
		mSortSpin.setOnItemSelectedListener(this);

		ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.dateFilterModes));
		dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDateSpin.setAdapter(dateAdapter);
		mDateSpin.setSelection(mFilter.dateFilterMode);
		mDateSpin.setOnItemSelectedListener(this);
		
		// mode 5 is the custom date span
		if (mFilter.dateFilterMode == FilterRecord.DATEFILTER_CUSTOM) isCustomAtBegin = true;
	}
	
	private void toggleCalendarView() {
		if (mViewDatePickerLayout.getVisibility() == View.VISIBLE) {
			// Closing slides the panel up by its own height before hiding it.
			TranslateAnimation animator = new TranslateAnimation(0, 0, 0, mViewDatePickerLayout.getHeight() * -1);
			animator.setDuration(400);
			mViewDatePickerLayout.startAnimation(animator);
			mViewDatePickerLayout.setVisibility(View.GONE);
			mViewDatePickerLayout.bringToFront();	
		} else {
			// Opening resets the picker to today and puts it in span mode, so the user picks a
			// start and an end date.
			mDatePickerFragment.setDate(Calendar.getInstance());
			mDatePickerFragment.setSpanMode(true);			
			TranslateAnimation animator = new TranslateAnimation(0, 0, mViewDatePickerLayout.getHeight() * -1, 0);
			animator.setDuration(400);
			mViewDatePickerLayout.startAnimation(animator);
			mViewDatePickerLayout.setVisibility(View.VISIBLE);
			mViewDatePickerLayout.bringToFront();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open picker first and leaves the activity only when the picker is hidden.
		if (mViewDatePickerLayout.getVisibility() == View.VISIBLE) this.toggleCalendarView();
		else super.onBackPressed();
	}
	
	private void updateView() {
		String str = "";
		String sep = "";
		
		// Tags are joined with ", ", so ["food","rent"] shows as "food, rent". A null or empty
		// list shows All.
		if (mFilter.tagFilter != null && !mFilter.tagFilter.isEmpty()) {
			for (String tag: mFilter.tagFilter) {
				str += sep + tag;
				sep = ", ";
			}
		}
		if (str.equals("")) mTagListView.setText(R.string.All);
		else mTagListView.setText(str);

		if (mFilter.bookFilter != null) {
			str = "";
			sep = "";
			for (BookRecord book: mFilter.bookFilter) {
				// Group books are skipped, so a filter holding only groups shows empty text.
				if (!book.isGroup) {
					str += sep  + book.name;
					sep = ", ";					
				}
			}
			// The automatic default book shows as, for example, "Auto (Household)", using the
			// R.string.Auto text.
			if (mFilter.isDefaultBook) str = getString(R.string.Auto) + " (" + str + ")";
			mBookListView.setText(str);
		} else {
			mBookListView.setText("");
		}
		
		// The period line appears only in mode 5 and only when both dates are set; any other mode
		// hides it.
		if (mFilter.dateFilterMode == FilterRecord.DATEFILTER_CUSTOM && mFilter.startDate != null && mFilter.endDate != null) {
			mDatePeriod.setVisibility(View.VISIBLE);
			mDatePeriod.setText(Util.formatMediumDate(mFilter.startDate) + " - " + Util.formatMediumDate(mFilter.endDate));
		} else {
			mDatePeriod.setVisibility(View.GONE);
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case TAGLIST_DIALOG:
			// The initial ticks come from each tag's stored isFiltered flag, not from
			// mFilter.tagFilter.
			Cursor tagCursor = mAccData.getSortedTagCursor(mAccData.getDefaultRealBook().bookId);
			final String[] tagNames = new String[tagCursor.getCount()];
			final boolean[] isChecked = new boolean[tagCursor.getCount()];
			
			int i = 0;
			tagCursor.moveToPosition(-1);

			while(tagCursor.moveToNext()) {
				TagRecord tr = new TagRecord(tagCursor);
				tagNames[i] = tr.name;
				isChecked[i] = tr.isFiltered;
				i++;
			}
			tagCursor.close();
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.TagFilterDialogTitle)
				.setMultiChoiceItems(tagNames, isChecked,
						new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int whichButton, boolean isClicked) {
						// Ticks change only this captured array, so Cancel leaves mFilter
						// untouched.
						isChecked[whichButton] = isClicked;
					}
				})
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					// OK replaces tagFilter wholesale with the ticked names. If nothing is ticked
					// the list is empty, which updateView shows as All.
					mFilter.tagFilter = new ArrayList<String>();
					for (int j = 0; j < isChecked.length; j++) {
						if (isChecked[j]) {
							mFilter.tagFilter.add(tagNames[j]);
						}
					}
					updateView();
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			break;
		case BOOKLIST_DIALOG:
			// Only real books in the default book's currency are listed. The cursor stays open
			// because the OK handler re-reads the ticked rows by position. OK, Cancel and cancel
			// each close it.
			final Cursor c = mAccData.getRealBookCursor(mAccData.getDefaultBook().currencyCode);
			final String[] bookList = new String[c.getCount()];
			final boolean[] checkedList = new boolean[c.getCount()];
			
			List<BookRecord> curBooks = mFilter.bookFilter;
			while (c.moveToNext()) {
				BookRecord rec = new BookRecord(c);
				// The cursor position indexes both arrays, so row n of the cursor matches
				// bookList[n] and checkedList[n].
				bookList[c.getPosition()] = rec.name;
				checkedList[c.getPosition()] = false;
				if (curBooks != null) {
					// Books already in the filter are matched by bookId, so a copy of a record
					// still counts as ticked.
					for (BookRecord r: mFilter.bookFilter) {
						if (r.bookId == rec.bookId) {
							checkedList[c.getPosition()] = true;
							break;
						}
					}					
				}
			}
			
			dialog = new AlertDialog.Builder(this)
				.setMultiChoiceItems(bookList, checkedList, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checkedList[which] = isChecked;
					}
				})
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<BookRecord> aggrigateBooks = new ArrayList<BookRecord>();
						int i = 0;
						for (boolean b: checkedList) {
							if (b) {
								// i tracks the array index, which equals the cursor position
								// because the arrays were filled in cursor order.
								c.moveToPosition(i);
								aggrigateBooks.add(new BookRecord(c));
								// isDefaultBook is cleared only when at least one book is ticked.
								mFilter.isDefaultBook = false;
							}
							i++;
						}
						// An empty selection keeps the previous bookFilter and only shows a
						// warning.
						if (aggrigateBooks.isEmpty()) {
							Toast.makeText(mContext, R.string.SelectOneBook, Toast.LENGTH_LONG).show();							
						} else {
							mFilter.bookFilter = aggrigateBooks;
						}
						c.close();
						updateView();
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						c.close();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) { c.close(); };
				})
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.tagButton) {
			showDialog(TAGLIST_DIALOG);
		} else if (viewId == R.id.OK) {
			commit();
		} else if (viewId == R.id.ClearTag) {
			clearTagFilter();
		} else if (viewId == R.id.Save) {
			saveFilter();
		} else if (viewId == R.id.allBook) {
			selectAllBooks();
		} else if (viewId == R.id.clearBook) {
			clearBooks();
		} else if (viewId == R.id.bookButton) {
			// showDialog reuses a dialog it has already created. Removing it first makes
			// onCreateDialog run again with a fresh cursor and the current bookFilter, because the
			// previous cursor was closed.
			removeDialog(BOOKLIST_DIALOG);
			showDialog(BOOKLIST_DIALOG);
		}
	}

	private void clearBooks() {
		// Resets the filter to the default book alone and marks it automatic, which updateView
		// shows with the Auto prefix.
		mFilter.bookFilter = new ArrayList<BookRecord>();
		mFilter.bookFilter.add(mAccData.getDefaultBook());
		mFilter.isDefaultBook = true;
		updateView();
	}

	private void selectAllBooks() {
		// Unlike the book dialog, this takes every row of getBookCursor without a currency limit.
		Cursor c = mAccData.getBookCursor();
		List<BookRecord> bookFilter = new ArrayList<BookRecord>();
		while(c.moveToNext()) {
			BookRecord record = new BookRecord(c);
			bookFilter.add(record);
		}
		c.close();
		mFilter.bookFilter = bookFilter;
		mFilter.isDefaultBook = false;
		updateView();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// The filter-set screen reports only whether it stored the filter, and this just shows a
		// toast.
		case FILTERSETSELECTOR:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, R.string.FilterSaved, Toast.LENGTH_LONG).show();				
			} else {
				Toast.makeText(this, R.string.FilterNotSaved, Toast.LENGTH_LONG).show();				
			}
			break;
		case CALENDARVIEW:
			if (resultCode == Activity.RESULT_OK) {
				String startDate = data.getStringExtra("startDate");
				String endDate = data.getStringExtra("endDate");
				mFilter.startDate = Util.parseDBDate(startDate);
				mFilter.endDate = Util.parseDBDate(endDate);
				updateView();
			} else {
				// A cancelled calendar result returns early, which skips the call to super.
				return;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	private void saveFilter() {
		// This copies the same widget state as commit, but it does not run Util.getPeriod and does
		// not finish the activity.
		mFilter.sortOrder = mSortSpin.getSelectedItemPosition();
		mFilter.dateFilterMode = mDateSpin.getSelectedItemPosition();
		if (mCreditCheck.isChecked()) {
			mFilter.creditFilter = new ArrayList<Integer>();
			mFilter.creditFilter.add(1);
		} else {
			mFilter.creditFilter = null;
		}
		mFilter.excludeFutureItems = mExcludeFutureItems.isChecked();
		
		mFilter.showHeader = mShowHeader.isChecked();
		
		Intent intent = new Intent(this, FiltersetSelector2.class);
		intent.setAction("jp.co.galdarel.AccoutBook.SaveFilter");
		intent.putExtra("Filterset", mFilter);
		startActivityForResult(intent,	FILTERSETSELECTOR);
	}

	private void clearTagFilter() {
		// Also clears the stored tag flags, which seed the tag dialog's initial ticks. The kept
		// dialog still holds the old ticks, so it is dropped and the next one reads the flags.
		mAccData.clearAllTagFilters();
		removeDialog(TAGLIST_DIALOG);
		mFilter.tagFilter = null;
		updateView();
	}


	private void commit() {
		mFilter.sortOrder = mSortSpin.getSelectedItemPosition();
		mFilter.dateFilterMode = mDateSpin.getSelectedItemPosition();
		if (mCreditCheck.isChecked()) {
			mFilter.creditFilter = new ArrayList<Integer>();
			mFilter.creditFilter.add(1);
		} else {
			mFilter.creditFilter = null;
		}
		mFilter.showHeader = mShowHeader.isChecked();
		mFilter.excludeFutureItems = mExcludeFutureItems.isChecked();
		
		// Gets mFilter, the current time, and the default book's start day of month and holiday
		// setting. This runs only on OK.
		Util.getPeriod(this, mFilter, Calendar.getInstance(),
				Util.getStartDayOfMonth(mContext, mAccData.getDefaultBook()),
				Util.getAdjustHoliday(mContext, mAccData.getDefaultBook()));

		Intent intent = new Intent();
		intent.putExtra("Filterset", mFilter);
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		int parentId = parent.getId();
		if (parentId == R.id.DateSpinner) {
			// Swallows only the first callback, when the filter opened in custom mode.
			if (isCustomAtBegin) isCustomAtBegin = false;
			else {
				mFilter.dateFilterMode = position;
				// Mode 5 opens the picker, and onDateSelected fills in the dates later. Other
				// modes refresh the view, which hides the period line.
				if (position == FilterRecord.DATEFILTER_CUSTOM) toggleCalendarView();
				else updateView();
			}
		} else if (parentId == R.id.SortSpinner) {
			mFilter.sortOrder = position;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onDateSelected(DateSpan span) {
		// Closes the picker before the chosen span is stored and shown.
		toggleCalendarView();
		
		mFilter.startDate = span.start;
		mFilter.endDate = span.end;
		
		updateView();
	}
}
