/*
 * Lets the user pick a filter set, either the current one passed in under the "Filterset" extra or
 * a saved one, and shows its settings. It returns the choice to the caller with RESULT_OK, and it
 * can also save the current filter under a new name, overwrite a saved one, or delete one. The
 * list has a header row at position 0 for the current filter, followed by the rows of the cursor
 * from AccData.getFilterCursor, so cursor rows sit one position below their list positions.
 * mListCursor is replaced on each resume and is read both by the click handler and by the save
 * dialog. When started with the SaveFilter action, the save dialog opens on the first resume and
 * the activity finishes as soon as that dialog is closed.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlix.bugreport.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.FilterRecord;

public class FiltersetSelector2 extends ListActivity implements OnClickListener {
	private final static String TAG = "FiltersetSelector";
	private Context mContext;
	private Handler mHandler;
	TextView nameValue;
	TextView sortValue;
	TextView dateValue;
	TextView startValue;
	TextView endValue;
	TextView startLabel;
	TextView endLabel;
	TextView tagValue;
	private TextView payValue;
	private TextView bookValue;
	Button mOK;
	Button mSave;
	Button mDelete;
	String[] mFSNameArray;
	List<FilterRecord> mFSList;
	/**
	 * Filter handed in by the caller, renamed to the current-filter label; every save copies its
	 * settings, not those of the selected row.
	 */
	FilterRecord mCurrentFs;
	/**
	 * Filter shown in the detail pane and returned on OK: either mCurrentFs or a fresh record read
	 * from the clicked cursor row.
	 */
	FilterRecord mSelectedFs;
	/**
	 * Set only for the SaveFilter action; it makes the save dialog's OK and Cancel finish the
	 * activity.
	 */
	private boolean mDirectSave;
	/**
	 * One-shot flag, cleared after the dialog opens so later resumes do not reopen it.
	 */
	private boolean openSaveFilterOnResume;
	int mSelectedPos;
	/**
	 * Replaced by updateAdapter; its position is moved by onListItemClick and by saveFilterSetDlg.
	 */
	private Cursor mListCursor;
	private AccData mAccData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "IN :onCreate");

		Util.setOrientation(this);
		setContentView(R.layout.filtersetselector);
		setTitle(getString(R.string.FiltersetManagerTitle));

		mHandler = new Handler();
		mContext = this;

		mAccData = AccData.getInstance(this);

		Util.setTheme(this, mAccData.getDefaultBook().theme); 

		// The caller must supply a FilterRecord under "Filterset", otherwise this line throws.
		mCurrentFs = (FilterRecord)getIntent().getExtras().getSerializable("Filterset");
		mCurrentFs.name = getString(R.string.CurrentFsName);

		initView();

		// リストに「選択前」の項目を追加
		View header = getLayoutInflater().inflate(R.layout.filtersetitem, null);
		CheckedTextView headerText = (CheckedTextView)header.findViewById(android.R.id.text1);
        headerText.setText(R.string.CurrentFsName);

        getListView().setCacheColorHint(0);
		// The header is added before setListAdapter, which older ListView versions require.
		getListView().addHeaderView(header);
		getListView().setSelection(0);
		getListView().setItemChecked(0, true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemsCanFocus(false);
        // Routes through onListItemClick with position 0, so the detail pane starts out showing
        // the current filter with only Save visible.
        getListView().performItemClick(getListView().getChildAt(0), 0, 0);
        // リストアダプタ作成
        String[] columns = { "filterName" };
        int[] to = { android.R.id.text1 };
        // Starts with no cursor; onResume supplies the real one.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(mContext, R.layout.filtersetitem, null, columns, to);
        setListAdapter(adapter);

        mSelectedPos = 0;
        mDirectSave = false;

        String action = getIntent().getAction();
        if (action != null && action.equals("jp.co.galdarel.AccoutBook.SaveFilter")) {
        	openSaveFilterOnResume = true;
        	mDirectSave = true;
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requeries on every resume and must run before saveFilterSetDlg, which walks mListCursor.
		updateAdapter();
		if (openSaveFilterOnResume) {
			saveFilterSetDlg();
			openSaveFilterOnResume = false;
		}
	}

	private void updateAdapter() {
        // changeCursor closes the previous cursor, so each refresh releases the old one.
        mListCursor = mAccData.getFilterCursor();
        ((SimpleCursorAdapter)getListAdapter()).changeCursor(mListCursor);
	}

	@Override
	protected void onPause() {
		// When finishing, the adapter drops and closes its cursor.
		if (isFinishing()) {
			((SimpleCursorAdapter)getListAdapter()).changeCursor(null);
		}
		super.onPause();
	}

	private void initView() {
		nameValue = (TextView)findViewById(R.id.NameValue);
		sortValue = (TextView)findViewById(R.id.SortValue);
		dateValue = (TextView)findViewById(R.id.DateValue);
		tagValue = (TextView)findViewById(R.id.TagValue);
		startValue = (TextView)findViewById(R.id.StartValue);
		endValue = (TextView)findViewById(R.id.EndValue);
		payValue = (TextView)findViewById(R.id.PayValue);
		bookValue = (TextView)findViewById(R.id.BookValue);
		startLabel = (TextView)findViewById(R.id.StartLabel);
		endLabel = (TextView)findViewById(R.id.EndLabel);

		mOK = (Button)findViewById(R.id.OK);
		mOK.setOnClickListener(this);
		mSave = (Button)findViewById(R.id.Save);
		mSave.setOnClickListener(this);
		mDelete = (Button)findViewById(R.id.Delete);
		mDelete.setOnClickListener(this);
		findViewById(R.id.Cancel).setOnClickListener(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Log.d(TAG, "IN :onListItemClick pos="+position);

		mSelectedPos = position;
		if (position == 0) {
			// 選択前
			mOK.setVisibility(View.GONE);
			mSave.setVisibility(View.VISIBLE);
			mDelete.setVisibility(View.GONE);
			mSelectedFs = mCurrentFs;
		}
		else {
			// Header offset: list position 3 maps to cursor row 2.
			if (!mListCursor.moveToPosition(position - 1)) {
				// Cursor can not move. Failure
				return;
			}

			mSelectedFs = new FilterRecord(mListCursor, mAccData);
			mOK.setVisibility(View.VISIBLE);
			mSave.setVisibility(View.GONE);

			if (position == 1) {
				// Cannot delete the pre-installed record
				mDelete.setVisibility(View.GONE);
			}
			else {
				mDelete.setVisibility(View.VISIBLE);
			}
		}

		nameValue.setText(mSelectedFs.name);
		// sortOrder and dateFilterMode are used directly as array indices, so they must lie within
		// the lengths of those string arrays.
		sortValue.setText(getResources().getStringArray(R.array.sortKeys)[mSelectedFs.sortOrder]);
		dateValue.setText(getResources().getStringArray(R.array.dateFilterModes)[mSelectedFs.dateFilterMode]);

		// Any non-empty creditFilter is shown as credit-only, whatever it holds.
		if (mSelectedFs.creditFilter != null && !mSelectedFs.creditFilter.isEmpty()) {
			payValue.setText(R.string.CreditOnly);
		}
		else {
			payValue.setText(R.string.All);
		}

		// mode 5: explicit start/end dates
		if (mSelectedFs.dateFilterMode == FilterRecord.DATEFILTER_CUSTOM) {
			DateFormat.getLongDateFormat(this).format(mSelectedFs.startDate.getTime());
			// In custom mode both startDate and endDate must be non-null.
			startValue.setText(DateFormat.getLongDateFormat(this).format(mSelectedFs.startDate.getTime()));
			endValue.setText(DateFormat.getLongDateFormat(this).format(mSelectedFs.endDate.getTime()));
		}
		else {
			startValue.setText(R.string.Auto); 
			endValue.setText(R.string.Auto);
		}

		List<String> tags = mSelectedFs.tagFilter;
		if (tags == null || tags.size() == 0) {
			tagValue.setText(getString(R.string.All));
		}
		else {
			// Joins tags with ", ", for example ["food", "rent"] becomes "food, rent".
			String str = "";
			String separator = "";
			for (String tag : tags) {
				str += (separator + tag);
				separator = ", ";
			}
			tagValue.setText(str);
		}

		if (mSelectedFs.isDefaultBook) {
			bookValue.setText(getString(R.string.Auto));
		}
		else {
			// When isDefaultBook is false, bookFilter must be non-null; an empty list shows an
			// empty string.
			List<BookRecord> books = mSelectedFs.bookFilter;
			String str = "";
			String separator = "";
			for (BookRecord book : books) {
				str += (separator + book.name);
				separator = ", ";
			}
			bookValue.setText(str);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.OK) {
			// mSelectedFs stays null until a row is handled, including when the first clicked
			// row's cursor move fails.
			if (mSelectedFs == null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, mContext.getString(R.string.NotSelectedError), Toast.LENGTH_SHORT).show();
					}
				});
			}
			else {
				// Called before the filter goes into the result, using the present time and the
				// default book's start day and holiday setting, so whatever it does to mSelectedFs
				// reaches the caller.
				Util.getPeriod(mContext, mSelectedFs, Calendar.getInstance(),
								Util.getStartDayOfMonth(mContext, mAccData.getDefaultBook()),
								Util.getAdjustHoliday(mContext, mAccData.getDefaultBook()));

				Intent intent = new Intent();
		        intent.putExtra("Filterset", mSelectedFs);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
		else if (id == R.id.Save) {
			saveFilterSetDlg();
		}
		else if (id == R.id.Delete) {
			new AlertDialog.Builder(mContext)
			.setTitle(R.string.deleteConfirmation)
			.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Refreshes the list after deleting and selects the header row again, so
						// the deleted filter can no longer be chosen or deleted.
						mAccData.deleteFilter(mSelectedFs);
						updateAdapter();
						getListView().performItemClick(getListView().getChildAt(0), 0, 0);
					}
				})
				.setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		}
		else if (id == R.id.Cancel) {
			// Returns without an intent, so the caller keeps its old filter.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Opens a dialog that saves mCurrentFs either as a new named filter (RadioButton01) or over
	 * the filter picked in the spinner.
	 */
	private void saveFilterSetDlg() {
		final View dlgView = getLayoutInflater().inflate(R.layout.savefiltersetdlg, null);
		final Dialog dialog = new Dialog(this);
		Button okButton = (Button)dlgView.findViewById(R.id.OK);
        Button cancelButton = (Button)dlgView.findViewById(R.id.Cancel);
        final RadioGroup radioGroup = (RadioGroup)dlgView.findViewById(R.id.RadioGroup01);

        final EditText newName = (EditText)dlgView.findViewById(R.id.FSName);
        // Tapping or focusing the name field switches the choice to "new", so typing a name always
        // means creating one.
        newName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
        		radioGroup.check(R.id.RadioButton01);
			}
        });

        newName.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					radioGroup.check(R.id.RadioButton01);
				}
			}
        });

        final Spinner spin = (Spinner)dlgView.findViewById(R.id.FSSpinner);

        // 保存時表示用のリストを作成
    	mListCursor.moveToPosition(-1);
        mFSList = new ArrayList<AccRecords.FilterRecord>();
        while (mListCursor.moveToNext()) {
        	mFSList.add(new FilterRecord(mListCursor, mAccData));
        }
        // Spinner rows are labelled with each FilterRecord's toString.
        ArrayAdapter<FilterRecord> adapter = new ArrayAdapter<FilterRecord>(this, R.layout.curspin_itemview, mFSList);
        spin.setAdapter(adapter);
        okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	        	dialog.dismiss();
	        	int checkedId = radioGroup.getCheckedRadioButtonId();
	        	// Any choice other than RadioButton01 is treated as overwriting the spinner's
	        	// current item.
	        	if (checkedId == R.id.RadioButton01) {
	        		// create new record
	        		String name = newName.getText().toString();
	        		// The name is taken exactly as typed.
	        		AccRecords.FilterRecord fs = new FilterRecord(mCurrentFs);
	        		fs.name = name;
	        		mAccData.createFilter(fs);
	        	}
	        	else {
	        		FilterRecord fs = (FilterRecord)spin.getSelectedItem();
	        		AccRecords.FilterRecord newFs = new FilterRecord(mCurrentFs);
	        		newFs.name = fs.name;
	        		// Keeping the chosen record's id and name lets updateFilter replace that row
	        		// while storing the current filter's settings.
	        		newFs.id = fs.id;
	        		mAccData.updateFilter(newFs);
	        	}
	        	// Refreshes the list so a new or renamed entry appears; the selection and detail
	        	// pane are left unchanged.
	        	updateAdapter();

	        	if (mDirectSave) {
	        		// A direct save ends with RESULT_OK and no result data.
	        		setResult(RESULT_OK);
	        		finish();
	        	}
			}
        });
        cancelButton.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
	        	dialog.dismiss();

	        	if (mDirectSave) {
	        		setResult(RESULT_CANCELED);
	        		finish();
	        	}
			}
        });

        // The "new name" option is preselected.
        radioGroup.check(R.id.RadioButton01);

        dialog.setContentView(dlgView);
        dialog.setTitle(R.string.SaveFsDlgTitle);
        dialog.show();
	}
}
