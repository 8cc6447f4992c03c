/*
 * An Android editing screen for one account-book record. The record can be a plain income or
 * spending entry, a transfer between two books (deposit or withdraw), a balance adjustment, or a
 * recurring fixed-cost entry. onCreate reads the record, date and fixed-cost flag from the intent
 * and derives the target book, pair book and mode. initView then wires every widget to this
 * activity, updateView renders mCurRecord for the current mode, and initCalc seeds the keypad
 * calculator from the shown amount. Handlers write edits into mCurRecord, and commit saves them
 * through AccData, adding a linked second record for transfers. The dirty flag decides whether
 * leaving the screen asks to save.
 */
package jp.co.galdarel.AccountBookCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlix.bugreport.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.CategoryRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.FilterRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.TagRecord;
import jp.co.galdarel.AccountBookCore.Util.DateSpan;

/**
 * The activity is its own listener for clicks, focus, gallery items, spinners, the date picker,
 * alarm state and authentication results, so each shared handler dispatches on the id of the view
 * or adapter that fired.
 */
public class RecordEditor2 extends FragmentActivity
implements 
View.OnClickListener, 
View.OnFocusChangeListener, 
AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener,
AdapterView.OnItemSelectedListener,
AccReceiver.AccAlarmStateListener,
DatePickerFragment.OnDateSelectedListener,
DocomoAuth.DocomoAuthListener
{

	/**
	 * Request codes for startActivityForResult. onActivityResult matches on them to tell a gallery
	 * pick, a camera shot and a category selection apart.
	 */
	private static final int CAMERA_PICK_ACTIVITY = 2;
	private static final int CAMERA_TAKE_ACTIVITY = 3;
	private static final int CATEGORYSELECTOR = 1;
	/**
	 * Ids for showDialog and onCreateDialog. They are a separate namespace from the request codes
	 * above, so the repeated values 1 and 2 do not collide.
	 */
	private static final int DIALOG_CURRENCY = 0;
	private static final int DIALOG_MORE = 1;
	private static final int NO_DOCOMO_LMS_DLG = 2;
	
    private static final String TAG = "RecordEditor";
	/**
	 * Shared data-access instance obtained from AccData.getInstance; every load, save, delete and
	 * total query in this screen goes through it.
	 */
	private AccData mAccData;
	/**
	 * The record being edited. Handlers write into it and then call updateView, which renders from
	 * it. For that reason most handlers first copy the category and memo text boxes back into it,
	 * or updateView would overwrite what the user typed.
	 */
	private AccRecords.AccRecord2 mCurRecord;
	/**
	 * Spinners for the fixed-cost schedule: kind of recurrence, month, day, and the adjust choice.
	 * They are only filled with adapters when isFixedCost is set.
	 */
	private Spinner mVIewOccr;
	private Spinner mVIewOccrMonth;
	private Spinner mVIewOccrDate;
	private Spinner mVIewOccrAdjust;
	/**
	 * Amount of an auto-pay transfer as loaded. commitBookTransaction clears creditAutoPay when
	 * the saved amount differs from it.
	 */
	private double mPrevAutoPayValue;
	private View mNumpad;
	/**
	 * Pending calculator operator; the left operand waits in mPrevValue until the next + - or =
	 * folds it in.
	 */
	private CalcOperators mOperator;
	/**
	 * Set once a category comes back from the category selector screen.
	 */
	private boolean isSelectedFromList;
	/**
	 * Focus sink. Moving focus here takes it off the amount field, so that field's focus-loss path
	 * evaluates the calculator and hides the keypad.
	 */
	private View mDummy;
	private TextView mViewValue;
	private TextView mViewValueDetail;
	private TextView mViewDateText;
	private ViewGroup mViewDatePickerLayout;
	private EditText mViewMemo;
	private AutoCompleteTextView mViewCategoryText;
	private ImageButton mViewCatLabel;
	private TextView mViewTagText;
	private Button mViewIncome;
	private Button mViewCredit;
	private CheckBox mViewCreditExclude;
	private ImageButton mViewDelete;
	private ImageButton mViewReminder;
	private Drawable mImgRemOn;
	private Drawable mImgRemOff;
	private ImageButton mViewPhoto;
	private ImageButton mViewCommit;
	private ImageButton mViewCommitPlus;
	private ImageButton mViewCancel;
	private ImageButton mViewCopy;
	private ImageButton mViewCurrency;
	private TextView mViewAdjustHint;
	private TextView mViewBookTransHint;
	private View mViewFixedCostLayout;
	/**
	 * Whether leaving the screen should offer to save. It is set by nearly every click and by
	 * focus reaching an editable field other than the amount, and cleared after save-and-continue.
	 */
	private boolean dirty;
	/**
	 * True after '.' in the current operand until a digit follows; the next digit then switches to
	 * fraction mode.
	 */
	private boolean mDotPushed;
	
    /**
     * Output file for camera method 1. onActivityResult registers it with the media store after
     * the camera returns.
     */
    protected File photoFile;
	/**
	 * Current operand as a plain decimal string as typed, for example "12.5". It is parsed into
	 * mCurRecord.value after every key.
	 */
	private String mCalcValue;
	/**
	 * Left operand saved when + or - is pressed, or when a new operand starts.
	 */
	private String mPrevValue;
	private ImageAdapter mImageAdapter;
	/**
	 * Whether typed digits fall after the decimal point, and how many have been typed. Both feed
	 * Util.convertToCurrencyString so the display shows exactly the typed decimals.
	 */
	private boolean mFractionMode;
	private int mFractionDigits;
	private Gallery mViewGallery;
	/**
	 * Photo content URI strings. The same list instance is handed to ImageAdapter, so changes show
	 * once the adapter is set on the gallery again.
	 */
	private ArrayList<String> mPhotoList;
	
	/**
	 * How the record is edited and saved; it selects the branch in updateView, commit and
	 * selectTransactionMethod.
	 */
	private TransactionMode mMode;	
	/**
	 * Book the record belongs to, or the first side of a transfer.
	 */
	private AccRecords.BookRecord mTargetBook;
	/**
	 * Alternative book chosen as the payment method for a normal record. Null means the target
	 * book itself.
	 */
	private AccRecords.BookRecord mPayBook;
	/**
	 * Other side of a transfer; null until one is chosen. A normal record has none.
	 */
	private AccRecords.BookRecord mPairBook;
	
	/**
	 * In ADJUST mode, selects whether the balance counts only non-credit records (true) or all
	 * records.
	 */
	private boolean adjustCash;
	/**
	 * Income minus spending up to the record's day, computed by updateTotal for ADJUST mode.
	 */
	private double mTotal;
	
	private ArrayAdapter<String> mAutoCompleteAdapter;
	/**
	 * True when saving should insert rather than update. Copy and save-and-continue switch an edit
	 * to insert.
	 */
	private boolean mIsNew;
	private SharedPreferences mPref;
	private Context mContext;
	/**
	 * Time of the last accepted tap on the mode or payment button. Both buttons share it as a
	 * one-second debounce.
	 */
	private long lastTap;
	
	/**
	 * Editing a recurring fixed-cost entry, which is saved through the fixed-cost store and shows
	 * the schedule layout.
	 */
	private boolean isFixedCost;
	/**
	 * Launched from a home-screen shortcut. mShortcutBook is the book that shortcut names.
	 */
	private boolean mIsShortcut;
	private AccRecords.BookRecord mShortcutBook;
	
	/**
	 * True while the user is typing an operand. When false, the next digit starts a fresh operand
	 * instead of appending.
	 */
	private boolean mComposeMode;
	
	private DatePickerFragment mDatePickerFragment;

	private DocomoAuth mDocomoAuth;
	
	private boolean isDocomo;
	
	/**
	 * When the activity last stopped. onStart skips re-authentication if it restarts within five
	 * seconds of this.
	 */
	private long mLastStop;
	/**
	 * Day-of-week labels indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
	 */
	private String[] titleDays;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The log level comes from the "logLevel" manifest meta-data entry; if the package lookup
        // fails, level 10 is used.
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	        String str = info.metaData.getString("logLevel");
	        Log.setLogLevel(str);
        } catch (PackageManager.NameNotFoundException e) {
        	Log.setLogLevel(10);
        }
        Log.i(TAG, "IN onCreate");
        // Must run before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        Util.setOrientation(this);
        setContentView(R.layout.record_editor2);
        
        // Without available storage the activity finishes at once and none of the fields below are
        // initialised.
        if(!Util.isMediaAvailable(true)){    	
        	Toast.makeText(this, R.string.SDNotReady, Toast.LENGTH_LONG).show();
        	finish();        
        } else {
            mContext = this;
        	mAccData = AccData.getInstance(this);
        	mIsNew = false;
        	isFixedCost = getIntent().getBooleanExtra("isFixedCost", false);
        	mPref = PreferenceManager.getDefaultSharedPreferences(this);
        	isDocomo = mPref.getBoolean("isDocomo", false);

        	titleDays = getResources().getStringArray(R.array.TitleDayOfWeek);

        	// A record extra means editing an existing entry; without one a new record is built
        	// below.
        	mCurRecord = (AccRecord2) getIntent().getSerializableExtra("record");
        	isFixedCost = getIntent().getBooleanExtra("isFixedCost", false);
            
        	// Optional date extra, applied only to a new record.
        	Calendar c = (Calendar)getIntent().getSerializableExtra("date"); 
        	// New record: it goes into the default real book in that book's currency, in NORMAL
        	// mode. A fixed cost starts as monthly on day 1.
        	if (mCurRecord == null) {
        		dirty = false;
        		mIsNew = true;
        		mCurRecord = new AccRecords.AccRecord2();
        		if (c != null) {
        			mCurRecord.date = c;
        		}
        		mTargetBook = mAccData.getDefaultRealBook();
        		mPairBook = null;
        		mCurRecord.currency = mTargetBook.currencyCode;
        		mMode = TransactionMode.NORMAL;
        		if (isFixedCost) {
                	mCurRecord.occurrance = AccRecord2.OCCURRANCE_MONTHLY;
                	mCurRecord.occurranceDay = 1;
        		}
        	} else {
        		// An existing fixed cost starts dirty, so backing out always offers to save it.
        		if (isFixedCost) {
        			dirty = true;
        		} else {
	        		dirty = false;
        		}
        		mTargetBook = mAccData.getBook(mCurRecord.bookId);
        		mPairBook = null;
        		
        		mMode = TransactionMode.NORMAL;
        		// transMode 1 or 2 marks one side of a transfer. An income side on this book means
        		// money came in, so WIDTHDRAW; otherwise DEPOSIT.
        		if (mCurRecord.transMode == 1) {
        			mPairBook = mAccData.getBook(mCurRecord.transPairBook);
        			if (mCurRecord.isIncome) {
        				mMode = TransactionMode.WIDTHDRAW;
        			} else {
        				mMode = TransactionMode.DEPOSIT;
        			}
        		} else if (mCurRecord.transMode ==2) {
        			mTargetBook = mAccData.getBook(mCurRecord.bookId);
        			mPairBook = mAccData.getBook(mCurRecord.transPairBook);
        			// Remembered so a save can tell whether the auto-pay amount was edited.
        			mPrevAutoPayValue = mCurRecord.value;
        			if (mCurRecord.isIncome) {
        				mMode = TransactionMode.WIDTHDRAW;
        			} else {
        				mMode = TransactionMode.DEPOSIT;
        			}
        		}
        	}
        	
        	mIsShortcut = false;
        	// Shortcut launches carry an action ending in ".EditShortcut" together with the book
        	// id or name.
        	String action = getIntent().getAction();
        	if (action != null && action.endsWith(".EditShortcut")) {
        		// Must be set before getShortcutBook, which returns null unless this flag is true.
        		mIsShortcut = true;
        		mShortcutBook = getShortcutBook();
        		if (mShortcutBook == null) {
        			// The shortcut's book no longer exists, so editing falls back to a normal
        			// launch on the default real book.
        			mIsShortcut = false;
                	mTargetBook = mAccData.getDefaultRealBook();
                	Toast.makeText(this, R.string.NoBook, Toast.LENGTH_LONG).show();
        		}
        		else if (mShortcutBook.isGroup) {
        			mTargetBook = mAccData.getBook(mShortcutBook.aggrigateBooks.get(0));
        		} else {
        			mTargetBook = mShortcutBook;
        		}
        	}
        	
        	// Order matters. The views must exist before updateView fills them, and initCalc
        	// parses the amount text that updateView has just written.
        	initView();
            updateView();
            initCalc();
        	Log.i(TAG, "OUT onCreate");
        }
	}
	
	/**
	 * Resolves the shortcut's book by its id extra (default -1), then by its name extra when the
	 * id matches nothing. Returns null outside shortcut mode.
	 */
	private AccRecords.BookRecord getShortcutBook() {
		AccRecords.BookRecord book = null;
		if (mIsShortcut) {
			long bookId = getIntent().getLongExtra("bookid", -1);
			String bookName = getIntent().getStringExtra("bookname");
			book = mAccData.getBook(bookId);
			if (book == null) {
				book = mAccData.getBook(bookName);
			}
		}
		return book;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Shortcut launches re-authenticate unless the activity was stopped only briefly, also
		// when the shortcut's book is gone and the default book is used
        String action = getIntent().getAction();
        if (isDocomo && action != null && action.endsWith(".EditShortcut")) {
        	// mLastStop is 0 before the first stop, so a fresh launch always authenticates. The
        	// root layout stays invisible until the success callback reveals it, and a failure
        	// finishes the activity.
        	if (System.currentTimeMillis() - mLastStop > 5000) {
            	View layout = findViewById(R.id.rootLayout);
            	layout.setVisibility(View.INVISIBLE);
            	mDocomoAuth = new DocomoAuth(this, this);
            	mDocomoAuth.bind();
        	}
        }
	}

	@Override
	protected void onStop() {
		// The stop time is recorded before unbinding; an unbind failure is only logged, so
		// stopping always completes.
		mLastStop = System.currentTimeMillis();
        if (isDocomo && mDocomoAuth != null) {
        	try {
				mDocomoAuth.unbind();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
		super.onStop();
	}

	/**
	 * Rebuilds the category suggestions from the target book's categories and suggests after one
	 * typed character. The cursor is read fully and closed here.
	 */
	private void setAutoCompleteAdapter() {
    	Cursor c = mAccData.getCategoryCursor(mTargetBook);
        mAutoCompleteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
    	while (c.moveToNext()) {
    		CategoryRecord r = new CategoryRecord(c);
    		mAutoCompleteAdapter.add(r.name);
    	}
    	if (mViewCategoryText != null) {
    		mViewCategoryText.setThreshold(1);
    		mViewCategoryText.setAdapter(mAutoCompleteAdapter);
    	}
    	c.close();		
	}
	
    /**
     * Finds every widget, registers this activity as its listener, applies the theme colour, loads
     * photos and fills the fixed-cost spinners. Save-and-continue calls it again on the same
     * record; since mPhotoList is then already set, the photo list is kept rather than reloaded.
     */
    private void initView() {
    	mViewDatePickerLayout = (ViewGroup) findViewById(R.id.DatePickerLayout);
        mDatePickerFragment = (DatePickerFragment) getSupportFragmentManager()
    			.findFragmentById(R.id.DatePicker);
        mDatePickerFragment.setOnDateSelectedListener(this);
        
    	mViewDateText = (TextView)findViewById(R.id.REDateText);
    	
    	mViewDateText.setOnClickListener(this);
    	mViewDateText.setTypeface(AccFonts.robot_r);
        mNumpad = findViewById(R.id.LLCalc);
    	mViewValue = (TextView)findViewById(R.id.REValue);
    	mViewValue.setTypeface(AccFonts.robot_bk);
    	mViewValue.setOnFocusChangeListener(this);
    	mViewValue.setOnClickListener(this);

    	mViewValueDetail = (TextView)findViewById(R.id.REValueDetail);
    	mViewValueDetail.setTypeface(AccFonts.robot_l);
    	mViewMemo = (EditText) findViewById(R.id.REMemo);
    	mViewMemo.setOnFocusChangeListener(this);

    	mViewCatLabel = (ImageButton) findViewById(R.id.RECatLebel);
    	mViewCatLabel.setOnClickListener(this);
    	
    	mViewTagText = (TextView) findViewById(R.id.RETagText);
    	mViewTagText.setTypeface(AccFonts.robot_b);
    	
    	mViewCategoryText = (AutoCompleteTextView) findViewById(R.id.RECategoryText);
    	mViewCategoryText.setTypeface(AccFonts.robot_r);

    	// Every edit of the category text refreshes the tag label shown beside it.
    	mViewCategoryText.addTextChangedListener(new TextWatcher() {
    		public void onTextChanged(CharSequence s, int start, int before,
    				int count) {
    		}

    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    		}

    		public void afterTextChanged(Editable s) {
    			Log.v(TAG, "IN afterTextChanged");
				updateTagText();
    		}
    	});

    	setAutoCompleteAdapter();
    	mViewCategoryText.setOnFocusChangeListener(this);

    	mViewIncome = (Button)findViewById(R.id.REincome);
    	mViewIncome.setTypeface(AccFonts.robot_b);
    	mViewIncome.setOnClickListener(this);

    	mViewCredit = (Button) findViewById(R.id.RECredit);
    	mViewCredit.setTypeface(AccFonts.robot_b);
    	mViewCredit.setOnClickListener(this);

    	mViewDelete = (ImageButton) findViewById(R.id.REDelete);
    	mViewDelete.setOnClickListener(this);

        mViewCopy = (ImageButton) findViewById(R.id.REcopy);
    	mViewCopy.setOnClickListener(this);

        mViewCancel = (ImageButton) findViewById(R.id.REcancel);
    	mViewCancel.setOnClickListener(this);

    	mViewCommit = (ImageButton) findViewById(R.id.REcommit);
    	mViewCommit.setOnClickListener(this);

    	mViewCommitPlus = (ImageButton) findViewById(R.id.REcommitPlus);
    	mViewCommitPlus.setOnClickListener(this);

    	mViewPhoto = (ImageButton) findViewById(R.id.REphoto);
    	mViewPhoto.setOnClickListener(this);

    	mViewCurrency = (ImageButton) findViewById(R.id.RECurrency);
    	mViewCurrency.setOnClickListener(this);

    	mViewGallery = (Gallery) findViewById(R.id.REGallery);
    	mViewGallery.setOnItemClickListener(this);
    	mViewGallery.setOnItemLongClickListener(this);

    	mViewBookTransHint = (TextView) findViewById(R.id.REBookTransHint);

    	// Colour comes from the shortcut's book for shortcut launches, otherwise from the default
    	// book; the same choice sets the theme below.
    	int color = Util.getThemeColor2(
    			mIsShortcut ? mTargetBook.theme : mAccData.getDefaultBook().theme);
    	
    	findViewById(R.id.Frame0).setBackgroundColor(color);
    	findViewById(R.id.Frame00).setBackgroundColor(color);
    	findViewById(R.id.Frame01).setBackgroundColor(color);
    	findViewById(R.id.Frame02).setBackgroundColor(color);
    	findViewById(R.id.Frame03).setBackgroundColor(color);
    	findViewById(R.id.Frame04).setBackgroundColor(color);
    	findViewById(R.id.Frame05).setBackgroundColor(color);
    	findViewById(R.id.Frame06).setBackgroundColor(color);
    	findViewById(R.id.Frame07).setBackgroundColor(color);
    	findViewById(R.id.Frame08).setBackgroundColor(color);
    	findViewById(R.id.Frame09).setBackgroundColor(color);
    	findViewById(R.id.Frame0C).setBackgroundColor(color);

    	findViewById(R.id.FramePlus).setBackgroundColor(color);
    	findViewById(R.id.FrameMinus).setBackgroundColor(color);
    	findViewById(R.id.FrameEq).setBackgroundColor(color);
    	findViewById(R.id.FramePeriod).setBackgroundColor(color);
    	
    	// The keypad keys all share onClick, which passes the button label to calc. calc acts on
    	// the label's first character, so "00" reaches the '0' case.
    	findButtonById(R.id.Button0).setOnClickListener(this);
    	findButtonById(R.id.Button00).setOnClickListener(this);
    	findButtonById(R.id.Button01).setOnClickListener(this);
    	findButtonById(R.id.Button02).setOnClickListener(this);
    	findButtonById(R.id.Button03).setOnClickListener(this);
    	findButtonById(R.id.Button04).setOnClickListener(this);
    	findButtonById(R.id.Button05).setOnClickListener(this);
    	findButtonById(R.id.Button06).setOnClickListener(this);
    	findButtonById(R.id.Button07).setOnClickListener(this);
    	findButtonById(R.id.Button08).setOnClickListener(this);
    	findButtonById(R.id.Button09).setOnClickListener(this);
    	findButtonById(R.id.Button0C).setOnClickListener(this);
    	findButtonById(R.id.ButtonPlus).setOnClickListener(this);
    	findButtonById(R.id.ButtonMinus).setOnClickListener(this);
    	findButtonById(R.id.ButtonEq).setOnClickListener(this);
    	findButtonById(R.id.ButtonPeriod).setOnClickListener(this);

    	mViewReminder = (ImageButton) findViewById(R.id.Reminder);
    	mViewReminder.setOnClickListener(this);
    	mImgRemOn = getResources().getDrawable(R.drawable.btn_check_on);
    	mImgRemOff = getResources().getDrawable(R.drawable.btn_check_off);
    	
    	mViewAdjustHint = (TextView) findViewById(R.id.REValueHint);
    	
    	mViewCreditExclude = (CheckBox) findViewById(R.id.CreditExclude);
    	mViewCreditExclude.setChecked(mCurRecord.creditExclude);
    	
    	// Photo URIs that are null, the string "null", or that yield no cursor from the media
    	// query are dropped. Any exception is only logged, which can leave the gallery without an
    	// adapter.
    	try {
    		// Only the first initView call reads photos from the record.
    		if (mPhotoList == null) {
    			mPhotoList = new ArrayList<String>();
    			String[] photo = mCurRecord.photo;
    			if (photo != null) {
    				for (String p : photo) {
    					if (p == null || p.equals("null")) continue;
    					Cursor c = Images.Media.query(getContentResolver(), Uri.parse(p), new String[]{Images.Media._ID});
        				if (c != null) {
        					if (c.getCount() > 0 ) {
        					}
        					mPhotoList.add(p);
        					c.close();
        				}
    				}
    			}
    		}
        	mImageAdapter = new ImageAdapter(this);
        	mImageAdapter.setPhotoList(mPhotoList);
        	mViewGallery.setAdapter(mImageAdapter);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

        if (mIsShortcut) {
        	Util.setTheme(this, mTargetBook.theme);
        } else {
        	Util.setTheme(this, mAccData.getDefaultBook().theme);
        }

    	mViewTargetBook = (Spinner) findViewById(R.id.RETargetBook);
    	mViewFixedCostLayout = findViewById(R.id.FixedCostLayout);
    	
        mVIewOccr = (Spinner) findViewById(R.id.REOccurrance);
    	mVIewOccrMonth = (Spinner) findViewById(R.id.REOccurMonth);
    	mVIewOccrDate = (Spinner) findViewById(R.id.REOccrDate);
    	mVIewOccrAdjust = (Spinner)findViewById(R.id.REAdjust);
    	
    	// Fixed cost: the book spinner lists all real books with the target preselected. pos stays
    	// 0 if the target is not among them. Selecting an occurrence fires onItemSelected, which
    	// fills the month and day spinners.
    	if (isFixedCost) {
	    	Cursor c = mAccData.getRealBookCursor();
	    	int i = 0;
	    	int pos = 0;
	    	BookRecord[] books = new BookRecord[c.getCount()]; 
	    	while (c.moveToNext()) {
	    		BookRecord r = new BookRecord(c);
	    		books[i] = r;
	    		if (r.bookId == mTargetBook.bookId) {
	    			pos = i;
	    		}
	    		i++;
	    	}
	    	c.close();
	    	ArrayAdapter<BookRecord> bookAdapter2 = new ArrayAdapter<BookRecord>(this, android.R.layout.simple_spinner_item, books);
	        bookAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	mViewTargetBook.setAdapter(bookAdapter2);
	    	mViewTargetBook.setSelection(pos);
	    	mViewTargetBook.setOnItemSelectedListener(this);

	        ArrayAdapter<String> occrAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					getResources().getStringArray(R.array.FixedOccurrance));
	        occrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        mVIewOccr.setAdapter(occrAdapter);
	        mVIewOccr.setOnItemSelectedListener(this);
	        // The record's occurrance value is used directly as the spinner position, so its codes
	        // must match the order of the FixedOccurrance array.
	        mVIewOccr.setSelection(mCurRecord.occurrance);

	        ArrayAdapter<String> adjustAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					getResources().getStringArray(R.array.fixAdjustChoice));
	        adjustAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        mVIewOccrAdjust.setAdapter(adjustAdapter);
	        mVIewOccrAdjust.setSelection(mCurRecord.occurranceAdjust);
    	}
    	mDummy = findViewById(R.id.dummy);
    	
        // Initial focus goes to the dummy view so the amount field does not gain focus and open
        // the keypad on start.
        mDummy.requestFocus();        
    }
    
	/**
	 * Applies the keypad font to a key and returns it so the caller can chain the listener.
	 */
	private View findButtonById(int id) {
		TextView v = (TextView)findViewById(id);
		v.setTypeface(AccFonts.robot_bk);
		return v;
	}
	
    /**
     * Renders mCurRecord into the widgets for the current mode. It overwrites the memo and
     * category text from the record, so a caller must first copy any typed text into the record.
     */
    private void updateView() {
    	if (isFixedCost) {
    		mViewFixedCostLayout.setVisibility(View.VISIBLE);
    	} else {
    		mViewFixedCostLayout.setVisibility(View.GONE);
    	}
    	mViewDateText.setText(Util.formatMediumDate(mCurRecord.date) 
    			+ " " + titleDays[mCurRecord.date.get(Calendar.DAY_OF_WEEK)-1]);

    	// A detail line appears when the entry is in a foreign currency or uses a rate other than
    	// 1. For value 10 at rate 150.0, it shows the book-currency amount 1500 formatted, then
    	// "@150.00000 /" and the record's currency code.
    	if (!mCurRecord.currency.equals(mTargetBook.currencyCode)
				|| mCurRecord.rate != 1) {
    		String details = String.format(Locale.getDefault(), "%s @%.5f /%s",
        			Util.formatCurrencyString(mCurRecord.rate * mCurRecord.value,
        					mTargetBook.currencyCode),
       				mCurRecord.rate,
       				mCurRecord.currency);
    		mViewValueDetail.setText(details);
    		mViewValueDetail.setVisibility(View.VISIBLE);
    	} else {
    		mViewValueDetail.setText("");
    		mViewValueDetail.setVisibility(View.GONE);
    	}
    	mViewValue.setText(Util.formatCurrencyString(mCurRecord.value, mCurRecord.currency));

    	mViewMemo.setText(mCurRecord.memo);
       	mViewReminder.setImageDrawable(mCurRecord.reminder ? mImgRemOn : mImgRemOff);

    	// The adapter is detached while the text is set, so setting the text does not start
    	// filtering and pop up the suggestion list.
    	mViewCategoryText.setAdapter((ArrayAdapter<String>)null);
    	mViewCategoryText.setText(mCurRecord.categoryName);
    	mViewCategoryText.setAdapter(mAutoCompleteAdapter);
   	    
   	    // These start hidden; each mode below shows only the ones it uses.
   	    mViewCreditExclude.setVisibility(View.GONE);
    	mViewPhoto.setVisibility(View.GONE);
    	mViewCopy.setVisibility(View.GONE);
    	
    	// Every choice array is indexed the same way as in selectTransactionMode: 0 spend, 1
    	// income, 2 withdraw, 3 deposit, 4 adjust.
    	String[] choice;
    	if (mTargetBook.isCredit) {
    		choice = getResources().getStringArray(R.array.FromCreditTransactionModeChoices);
    	} else if (mPairBook != null && mPairBook.isCredit) {
    		choice = getResources().getStringArray(R.array.ToCreditTransactionModeChoices);
    	} else {
    		choice = getResources().getStringArray(R.array.TransactionModeChoices);
    	}
    	switch (mMode) {
    	case NORMAL:
    		// Showing a normal income resets the record's credit flag.
    		if (mCurRecord.isIncome) {
    			mViewIncome.setText(choice[1]);
    			mViewIncome.setTextColor(Color.parseColor("#008000"));
    			mCurRecord.isCredit = false;
    			if (isFixedCost) {
    				mViewCredit.setVisibility(View.GONE);
    			} else {
    				mViewCredit.setVisibility(View.VISIBLE);
    			}
    			// The payment button names the alternative payment book if one is chosen, else the
    			// target book.
    			if (mPayBook == null) {
    				mViewCredit.setText(mTargetBook.name);
    			} else {
    				mViewCredit.setText(mPayBook.name);
    			}
    			mViewCategoryText.setHint(R.string.HintIncomeCategory);
    		} else {
        		mViewIncome.setText(choice[0]);
        		mViewIncome.setTextColor(Color.RED);
    			if (isFixedCost) {
    				mViewCredit.setVisibility(View.GONE);
    			} else {
    				mViewCredit.setVisibility(View.VISIBLE);
    			}
    			if (mPayBook == null) {
    				mViewCredit.setText(mTargetBook.name);
    				// The credit-exclude box only applies to a credit book with automatic payment.
    				if (mTargetBook.isCredit && mTargetBook.autoPay)
    					mViewCreditExclude.setVisibility(View.VISIBLE);
    				else
    					mViewCreditExclude.setVisibility(View.GONE);
    			} else {
    				mViewCredit.setText(mPayBook.name);
    				if (mPayBook.isCredit && mPayBook.autoPay)
    					mViewCreditExclude.setVisibility(View.VISIBLE);
    				else
    					mViewCreditExclude.setVisibility(View.GONE);
    			}
    			mViewCategoryText.setHint(R.string.HintSpendCategory);
    		}
	    	mViewCategoryText.setEnabled(true);
	    	mViewCategoryText.setFocusable(true);
	    	mViewCategoryText.setFocusableInTouchMode(true);
	    	mViewCatLabel.setVisibility(View.VISIBLE);
	    	mViewReminder.setVisibility(View.VISIBLE);
	    	mViewCurrency.setVisibility(View.VISIBLE);
	    	// Photos and copying are not offered for fixed costs.
	    	if (!isFixedCost) {
	        	mViewPhoto.setVisibility(View.VISIBLE);
	    		mViewCopy.setVisibility(View.VISIBLE);
	    	}
	    	mViewAdjustHint.setVisibility(View.GONE);
	    	mViewBookTransHint.setVisibility(View.GONE);
    		break;
    	// Deposit: the category is fixed and cannot be edited. The hint names the target book and
    	// the pair book once a pair book is chosen.
    	case DEPOSIT:
			mViewIncome.setText(choice[3]);
			mViewIncome.setTextColor(Color.RED);
	    	mViewCategoryText.setHint("");
	    	mViewCategoryText.setEnabled(false);
	    	mViewCategoryText.setFocusable(false);
	    	mViewCategoryText.setFocusableInTouchMode(false);
	    	mViewCatLabel.setVisibility(View.GONE);
	        mViewReminder.setVisibility(View.GONE);
	        mViewCurrency.setVisibility(View.GONE);		
	        mViewAdjustHint.setVisibility(View.VISIBLE);
	    	mViewCredit.setVisibility(View.VISIBLE);
	    	if (mPairBook == null) {
	    		mViewCredit.setText(getString(R.string.selectBook));
	    		mViewAdjustHint.setText(getString(R.string.HintSelectDepositBook));
	    	} else {
	    		mViewCredit.setText(mPairBook.name);
	    		String hint = String.format(getString(R.string.HintDepositDetail),
	    				mTargetBook.name, mPairBook.name);
	    		mViewAdjustHint.setText(hint);
	    	}
	    	mViewBookTransHint.setVisibility(View.GONE);
	    	if (mCurRecord.creditAutoPay) {
	    		mViewBookTransHint.setVisibility(View.VISIBLE);
	    		mViewBookTransHint.setText(R.string.AutoPayHint);
	    	}
	    	// For a saved transfer, the mode and pair-book buttons are disabled, so its kind and
	    	// pair cannot change after saving.
	    	if (!mIsNew) {
	    		mViewBookTransHint.setVisibility(View.VISIBLE);
	    	    mViewIncome.setEnabled(false);
		    	mViewCredit.setEnabled(false);
	    	}
	    	if (mTargetBook.isCredit && mTargetBook.autoPay)
	    		mViewCreditExclude.setVisibility(View.VISIBLE);
	    	break;
    	case WIDTHDRAW:
			mViewIncome.setText(choice[2]);
			mViewIncome.setTextColor(Color.parseColor("#008000"));
	    	mViewCategoryText.setHint("");
	    	mViewCategoryText.setEnabled(false);
	    	mViewCategoryText.setFocusable(false);
	    	mViewCategoryText.setFocusableInTouchMode(false);
	    	mViewCatLabel.setVisibility(View.GONE);
	        mViewReminder.setVisibility(View.GONE);
	        mViewCurrency.setVisibility(View.GONE);
	    	mViewCredit.setVisibility(View.VISIBLE);
	        mViewAdjustHint.setVisibility(View.VISIBLE);
	    	if (mPairBook == null) {
	    		mViewCredit.setText(getString(R.string.selectBook));
	    		mViewAdjustHint.setText(getString(R.string.HintSelectWithdrawBook));
	    	} else {
	    		mViewCredit.setText(mPairBook.name);
	    		String hint = String.format(getString(R.string.HintWithdrawDetail),
	    				mPairBook.name, mTargetBook.name);
	    		mViewAdjustHint.setText(hint);
	    	}
	    	mViewBookTransHint.setVisibility(View.GONE);
	    	if (mCurRecord.creditAutoPay) {
	    		mViewBookTransHint.setVisibility(View.VISIBLE);
	    		mViewBookTransHint.setText(R.string.AutoPayHint);
	    	}
	    	if (!mIsNew) {
	    		mViewBookTransHint.setVisibility(View.VISIBLE);
	    	    mViewIncome.setEnabled(false);
		    	mViewCredit.setEnabled(false);
	    	}
    		break;
     	// Adjust: the detail line shows the entered balance, the computed total, their difference,
     	// and the month/day. Entered 5000 against a total of 4200 shows a difference of 800.
     	case ADJUST:
    		mViewIncome.setText(choice[4]);
			mViewIncome.setTextColor(Color.BLACK);
	    	mViewCategoryText.setHint("");
	    	mViewCategoryText.setEnabled(false);
	    	mViewCategoryText.setFocusable(false);
	    	mViewCategoryText.setFocusableInTouchMode(false);
	    	mViewCatLabel.setVisibility(View.GONE);
	    	mViewCredit.setVisibility(View.GONE);
	        mViewReminder.setVisibility(View.GONE);
	        mViewCurrency.setVisibility(View.GONE);		

    		mViewAdjustHint.setVisibility(View.VISIBLE);
    		if (adjustCash) {
        		mViewCredit.setText(R.string.AdjustCash);
        		mViewAdjustHint.setText(R.string.adjustHintCash);
    		} else {
        		mViewCredit.setText(R.string.AdjustBook);
        		mViewAdjustHint.setText(R.string.adjustHintBook);
    		}
	    	mViewBookTransHint.setVisibility(View.GONE);
	    	
	    	String details = String.format(
					getString(adjustCash ? R.string.adjustDetailCash : R.string.adjustDetailBook),
        			Util.formatCurrencyString(mCurRecord.value,
        					mTargetBook.currencyCode),
        			Util.formatCurrencyString(mTotal,
        					mTargetBook.currencyCode),
        			Util.formatCurrencyString(mCurRecord.value - mTotal,
        					mTargetBook.currencyCode),
					String.format("%s/%s",
							mCurRecord.date.get(Calendar.MONTH)+1,
							mCurRecord.date.get(Calendar.DAY_OF_MONTH)));
    		mViewValueDetail.setText(details);
	    	mViewValueDetail.setVisibility(View.VISIBLE);
	    	break;
    	// Auto-pay: the entry is read-only. Mode, payment, memo, amount and date cannot be
    	// changed, and delete is hidden.
    	case AUTOPAY:
    		if (mCurRecord.isIncome) {
    			mViewIncome.setText(getString(R.string.Withdraw));
    			mViewIncome.setTextColor(Color.parseColor("#008000"));
    		} else {
    			mViewIncome.setText(getString(R.string.Deposit));
    			mViewIncome.setTextColor(Color.RED);
    		}
    		mViewCategoryText.setHint("");
    		mViewCategoryText.setEnabled(false);
    		mViewCategoryText.setFocusable(false);
    		mViewCategoryText.setFocusableInTouchMode(false);
    		mViewCatLabel.setVisibility(View.GONE);
	        mViewReminder.setVisibility(View.GONE);
	        mViewCurrency.setVisibility(View.GONE);		

    		mViewCredit.setVisibility(View.VISIBLE);
    		mViewAdjustHint.setVisibility(View.VISIBLE);

    		if (mPairBook == null) {
    	    	mViewCredit.setVisibility(View.GONE);
    	    	mViewAdjustHint.setVisibility(View.GONE);
    	    	if (mPairBook.isCredit && mPairBook.autoPay)
    	    		mViewCreditExclude.setVisibility(View.VISIBLE);
	    		mViewCredit.setText(getString(R.string.selectBook));
	    		mViewAdjustHint.setText(getString(R.string.HintSelectWithdrawBook));
	    	} else {
	    		mViewCredit.setText(mPairBook.name);
	    		String hint = String.format(getString(R.string.HintWithdrawDetail),
	    				mPairBook.name, mTargetBook.name);
	    		mViewAdjustHint.setText(hint);
	    	}
	    	mViewBookTransHint.setVisibility(View.VISIBLE);
	    	mViewBookTransHint.setText(R.string.AutoPayHint);
	    	
    		mViewIncome.setEnabled(false);
    		mViewCredit.setEnabled(false);
    		mViewMemo.setEnabled(false);
    		mViewValue.setClickable(false);
    		mViewDateText.setClickable(false);
    		mViewDelete.setVisibility(View.GONE);
    		break;
    	default:
    		break;
    	}
    	// New records hide delete and copy and offer save-and-continue. This overrides the
    	// mode-specific visibility set above.
    	if (mIsNew) {
    		mViewDelete.setVisibility(View.GONE);
    		mViewCopy.setVisibility(View.GONE);
    		mViewCommitPlus.setVisibility(View.VISIBLE);
    	} else {
    		mViewDelete.setVisibility(View.VISIBLE);
    		mViewCopy.setVisibility(View.VISIBLE);
    		mViewCommitPlus.setVisibility(View.GONE);
    	}
    	// Runs last because the tag depends on the category text and pay book set above.
    	updateTagText();
    }
    
    /**
     * Finds the tag for the typed category in the payment book, or the target book if none. Only
     * NORMAL mode filters by income or spending; null direction means either. No match hides the
     * label.
     */
    private void updateTagText() {
        String catText = mViewCategoryText.getText().toString();
        BookRecord book = mPayBook == null ? mTargetBook: mPayBook; 
        Boolean isIncome = null;
        if (mMode == TransactionMode.NORMAL)
        	isIncome = mCurRecord.isIncome;
        TagRecord tag = mAccData.getTagByCategoryName(catText, book, isIncome);
        if (tag == null) {
        	mViewTagText.setVisibility(View.GONE);
        } else {
        	mViewTagText.setVisibility(View.VISIBLE);
        	mViewTagText.setText(tag.name);
        	mViewTagText.setBackgroundColor(tag.color);
        	// Dark text on tags with a bright green component, white otherwise
        	if ((tag.color & 0x0000ff00) >> 8 > 128) {
        		// For colour 0xFF40C040 the green byte is 0xC0 = 192, above 128, so the text is
        		// dark gray. For 0xFF2060A0 it is 0x60 = 96, so the text is white.
        		mViewTagText.setTextColor(Color.DKGRAY);
        	} else {
        		mViewTagText.setTextColor(Color.WHITE);
        	}
        }
    }
    
	/**
	 * Gallery adapter over the shared photo list. It builds a fresh 160x160 ImageView for every
	 * call rather than reusing convertView.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private List<String> mPhotoList;
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    /**
	     * setPhotoList must be called before the gallery asks for the count.
	     */
	    public int getCount() {
	        return mPhotoList.size();
	    }

	    /**
	     * Items and ids are just positions; getView reads the list directly.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Resolves the URI to a media id and loads its micro thumbnail. When the URI no longer
	     * resolves, a placeholder image is shown instead.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        ImageView imageView = new ImageView(mContext);
    	
	    	String uriStr = mPhotoList.get(position);
        	Uri uri = Uri.parse(uriStr);

        	String[] proj = { "_ID" };
        	Bitmap bm;
        	Cursor c = Images.Media.query(getContentResolver(), uri, proj);
        	if (c != null && c.moveToFirst()) {
        		long id = c.getLong(0);
        		bm = ThumbnailUtil.getThumbnailBitmap(getContentResolver(), 
        				id, 
        				Images.Thumbnails.MICRO_KIND, 
        				null, 
        				Images.Media.EXTERNAL_CONTENT_URI);
        	} else {
        		bm = BitmapFactory.decodeResource(getResources(), R.drawable.emptyphoto);	        		
        	}
        	if (c != null)
        		c.close();
	        imageView.setImageBitmap(bm);
	        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        imageView.setLayoutParams(new Gallery.LayoutParams(160, 160));
	        return imageView;
	    }
	    
	    public void setPhotoList(List<String> photoList) {
	    	mPhotoList = photoList;
	    }
	    
	    public List<String> getPhotoList() {
	    	return mPhotoList;
	    }
	}

	/**
	 * Tapping a photo opens it in whatever app handles viewing images.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	Uri uri = Uri.parse(mPhotoList.get(position));
    	Intent intent = new Intent();
    	intent.setAction(android.content.Intent.ACTION_VIEW);
    	intent.setDataAndType(uri, "image/*");
    	startActivity(intent);
	}

	/**
	 * A long press on a gallery photo asks to delete it. Only the gallery consumes the event; the
	 * final position is captured for the dialog callback.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			final int position, long id) {
		boolean consumed = false;
		int pid = parent.getId();
		if (pid == R.id.REGallery) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.REphotoDeleteMsg)
			.setCancelable(false)
			.setTitle(R.string.REphotoDeleteTitle)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mPhotoList.remove(position);
					ImageAdapter adapter = (ImageAdapter)mViewGallery.getAdapter();
					adapter.setPhotoList(mPhotoList);
					// Setting the adapter again makes the gallery rebuild its views from the
					// shortened list.
					mViewGallery.setAdapter(adapter);
					dialog.dismiss();
		        }
		    })
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	dialog.cancel();
		        }
			});
			builder.show();
			consumed = true;
		}
		return consumed;
	}
	
	/**
	 * The amount field gaining focus resets the calculator, hides the soft keyboard and shows the
	 * keypad. Losing focus evaluates "=" and hides the keypad. Focus on any other field except the
	 * dummy marks the form dirty.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
    	Log.i(TAG, "onFocusChange");
		if (v.getId() == R.id.REValue) {
			if (hasFocus) {
		    	initCalc();
			    hideIme();
			    showNumPad();
			} else {
		    	calc("=");
			    hideNumPad();
			}
		} else if (hasFocus && v.getId() != R.id.dummy) {
			dirty = true;
		}
	}
	
	/**
	 * Back goes through the same path as the cancel button: it closes the calendar first, then
	 * asks to save if dirty.
	 */
	@Override
	public void onBackPressed() {
		back();
	}
	
	
	@Override
	public void onClick(View v) {
    	Log.i(TAG, "IN onClick");
		int viewId = v.getId();
		if (viewId == R.id.REcancel) {
			back();
		} else if (viewId == R.id.REcommit) {
			// With nothing changed, commit just leaves. commit returning false keeps the screen
			// open, for example after a validation error.
			if (!dirty) {
				back();
				return;
			} else {
				if (commit()) {
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
			    	Log.i(TAG, "FINISH ACTIVITY w/ RESULT_OK");
					finish();
				}
			}
		} else if (viewId == R.id.REcommitPlus) {
			// Save-and-continue does nothing when nothing changed.
			if (!dirty) {
				return;
			} else {
				if (commit()) {
					hideIme();
					Toast.makeText(mContext, R.string.SaveAndCont, Toast.LENGTH_SHORT).show();
					// The same record object stays in use with the date kept and the amount and
					// memo cleared. The button only shows for new records, so mIsNew stays true
					// and the next save inserts again.
					Calendar date = mCurRecord.date;
	    			initView();
	    			mCurRecord.date = date;
	    			mCurRecord.value = 0;
	    			mCurRecord.memo = "";
	    			updateView();
	    		    initCalc();
				    dirty = false;
				}
			}
		} else if (viewId == R.id.REDelete) {
	    	dirty = true;
			delete();
		} else if (viewId == R.id.REcopy) {
	    	dirty = true;
			copy();
		} else if (viewId == R.id.REphoto) {
	    	dirty = true;
			photo();
		} else if (viewId == R.id.RECurrency) {
	    	dirty = true;
			currency();
		} else if (viewId == R.id.REDateText) {
	    	dirty = true;
			toggleCalendarView();
		} else if (viewId == R.id.RECatLebel) {
	    	dirty = true;
			showCategorySelector();
		} else if (viewId == R.id.REincome) {
	    	dirty = true;
	    	// A second tap within 1000 ms of the last accepted tap on either button is ignored,
	    	// but still marks the form dirty.
	    	if (System.currentTimeMillis() - lastTap > 1000) {
	    		lastTap = System.currentTimeMillis();
	    		selectTransactionMode();
	    	}
		} else if (viewId == R.id.RECredit) {
	    	dirty = true;
	    	if (System.currentTimeMillis() - lastTap > 1000) {
	    		lastTap = System.currentTimeMillis();
	    		selectTransactionMethod();
	    	}
		} else if (viewId == R.id.REValue) {
			toggleNumPad();
		} else if (viewId == R.id.Reminder) {
	    	dirty = true;
			// The reminder flag is toggled only in OnArarmStateChanged, after the receiver reports
			// the alarm state.
			AccReceiver.enableAlarmIfNot(this, this);			
		} else {
	    	// Remaining ids are keypad keys; '=' is sent as "=" and the others as their label.
	    	dirty = true;
	    	if (viewId == R.id.ButtonEq) {
	    		calc("=");
	    	} else {
	    		calc(((Button)v).getText().toString());
	    	}
		}
    	Log.i(TAG, "OUT onClick");
	}

	/**
	 * Enabled: the reminder flips and the user is told its new state. Disabled: the reminder is
	 * forced off without marking the form dirty.
	 */
	@Override
	public void OnArarmStateChanged(boolean enabled) {
		if (enabled) {
	    	dirty = true;
	    	mCurRecord.reminder = !mCurRecord.reminder;
	    	mViewReminder.setImageDrawable(mCurRecord.reminder ? mImgRemOn : mImgRemOff);
	    	Toast.makeText(mContext, mCurRecord.reminder ? R.string.ReminderOn : R.string.ReminderOff, Toast.LENGTH_SHORT).show();
		} else {
	    	mCurRecord.reminder = false;
	    	mViewReminder.setImageDrawable(mImgRemOff);
		}
	}
	
	/**
	 * Slides the date picker in or out by its own height over 400 ms. Before it is shown, the
	 * picker is set to the record's date if they differ.
	 */
	private void toggleCalendarView() {
		if (mViewDatePickerLayout.getVisibility() == View.VISIBLE) {
    		TranslateAnimation animation = new TranslateAnimation(
                    0, 0, 0, -mViewDatePickerLayout.getHeight());
    		animation.setDuration(400);
    		mViewDatePickerLayout.startAnimation(animation);
    		mViewDatePickerLayout.setVisibility(View.GONE);
    		mViewDatePickerLayout.bringToFront();
		} else {
			if (!mCurRecord.date.equals(
					mDatePickerFragment.getDate())) {
				mDatePickerFragment.setDate(mCurRecord.date);
			}
    		TranslateAnimation animation = new TranslateAnimation(
                    0, 0, -mViewDatePickerLayout.getHeight(), 0);
    		animation.setDuration(400);
    		mViewDatePickerLayout.startAnimation(animation);
			mViewDatePickerLayout.setVisibility(View.VISIBLE);
    		mViewDatePickerLayout.bringToFront();
		}
	}
	
	/**
	 * The dialog is removed first so onCreateDialog builds it again from the current record and
	 * preferences instead of reusing a cached one.
	 */
	private void currency() {
		removeDialog(DIALOG_CURRENCY);
		showDialog(DIALOG_CURRENCY);
	}

	/**
	 * Lets the user move the record to another book. pos counts rows until the target book, so it
	 * equals the row count if the target is missing. The cursor stays open for the dialog and is
	 * closed after a pick.
	 */
	protected void changeBook() {
    	final Cursor c = mAccData.getBookCursor();
    	int pos = 0;
    	while (c.moveToNext()) {
    		BookRecord r = new BookRecord(c);
    		if (mTargetBook.bookId == r.bookId) break;
    		pos++;
    	}
    	new AlertDialog.Builder(this)
    			.setTitle(R.string.ChangeEditBook)
    			.setSingleChoiceItems(c, pos, "bookName", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					if (c.moveToPosition(which)) {
    						BookRecord book = new BookRecord(c);
    						mTargetBook = book;
    						Util.setTheme(RecordEditor2.this, book.theme);
    						updateView();
    					}
    					c.close();
    					dialog.dismiss();
    				}})
    				.show();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_CURRENCY:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.currencydlg);
			dialog.setTitle(getString(R.string.RESelectCurrency));

			final EditText curRate = (EditText)dialog.findViewById(R.id.curRate);
			final Spinner curSpinner = (Spinner)dialog.findViewById(R.id.curSpinner);
			ArrayAdapter<String> adapter;

			adapter = new ArrayAdapter<String>(this, R.layout.curspin_itemview);
			String selected = null;
			String selectedCur = null;
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			// The last currency used, from preferences, defaults to the target book's currency.
			String lastSelectedCur = sharedPref.getString("lastSelectedCur", mTargetBook.currencyCode);
			Cursor c = mAccData.getCurrencyCursor();
			while (c.moveToNext()) {
				String curStr = c.getString(c.getColumnIndex("cur"));
				String countryStr = c.getString(c.getColumnIndex("country"));
				String itemStr = curStr + " " + countryStr;
				adapter.add(itemStr);
				// A new record preselects the last currency used; an existing record preselects
				// its own currency.
				if (mIsNew) {
					if (curStr.equals(lastSelectedCur)) {
						selected = itemStr;
						selectedCur = curStr;
					}
				} else {
					if (curStr.equals(mCurRecord.currency)) {
						selected = itemStr;
						selectedCur = curStr;
					}
				}
			}
			c.close();
			// Items are "XXX Country"; sort by the country part
			adapter.sort(new Comparator<Object>() {
				@Override
				public int compare(Object object1, Object object2) {
					String str1 = object1.toString().substring(4);
					String str2 = object2.toString().substring(4);
					return str1.compareToIgnoreCase(str2);
				}});
			curSpinner.setAdapter(adapter);
			if (selected != null) {
				curSpinner.setSelection(adapter.getPosition(selected));
			}
			if (mIsNew) {
				// Rates are stored in preferences under the currency code, defaulting to 1.0.
				double lastSelectedRate = sharedPref.getFloat(selectedCur, 1.0f);
				curRate.setText(String.format("%.5f", lastSelectedRate));
			} else {
				curRate.setText(String.format("%.5f", mCurRecord.rate));
			}
			curRate.setSelection(0, curRate.getText().length());
			curRate.setHint(getString(R.string.RECurrencyRateHint));
			curSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The first three characters of the item are the currency code used to look up
					// its last rate.
					String selectedCur = ((TextView)view).getText().toString().substring(0, 3);
					double rate = sharedPref.getFloat(selectedCur, 1.0f);
					curRate.setText(String.format("%.5f", rate));
					curRate.setSelection(0, curRate.getText().length());
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}});
			Button okButton = (Button) dialog.findViewById(R.id.OK);
			okButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					try {
						// An unparsable rate falls back to 1.0.
						mCurRecord.rate = Double.parseDouble(curRate.getText().toString());							
					} catch (NumberFormatException e) {
						mCurRecord.rate = 1.0d;							
					}
					String selected = ((TextView)curSpinner.getSelectedView()).getText().toString();
					// The amount is parsed with the old currency before the currency is replaced,
					// so the typed number survives the switch.
					mCurRecord.value = Util.parseCurrencyString(
							mViewValue.getText().toString(), mCurRecord.currency);
					mCurRecord.currency = selected.substring(0,3);
					SharedPreferences.Editor editor = sharedPref.edit();
        			// The chosen code and its rate are stored, so the next new record and the next
        			// selection of this code start from them.
        			editor.putString("lastSelectedCur", mCurRecord.currency);
        			editor.putFloat(mCurRecord.currency, (float) mCurRecord.rate);
        			editor.commit();
					// Typed category and memo are copied into the record so updateView does not
					// discard them.
					mCurRecord.categoryName = mViewCategoryText.getText().toString();
					mCurRecord.memo = mViewMemo.getText().toString();
					updateView();
					dialog.dismiss();
				}
			});
			// Opens a web search for converting the chosen code into the target book's currency.
			Button checkButton = (Button) dialog.findViewById(R.id.Check);
			checkButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					String curcode = ((TextView)curSpinner.getSelectedView()).getText().toString().substring(0,3);
					String uri = String.format(
							"http://www.google.com/m/search?q=%s+in+%s",
							curcode, mTargetBook.currencyCode);
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setData(android.net.Uri.parse(uri));
					startActivity(intent);
				}
			});
			break;
		case DIALOG_MORE:
			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.otherOperation)
						.setSingleChoiceItems(R.array.REMoreOptions, -1,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Option 0 deletes the record and option 1 moves it to another
								// book. The dialog is then removed so it is rebuilt next time.
								switch (which) {
								case 0:
									delete();
									break;
								case 1:
									changeBook();
									break;
								}
								removeDialog(DIALOG_MORE);
						}}).create();
			break;			
		case NO_DOCOMO_LMS_DLG:
			// Shown when binding the authentication helper fails; the helper supplies the install
			// dialog.
			dialog = mDocomoAuth.getDocomoInstallDialog(this);
			break;
		default: 
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle b = null;
        if (intent != null)
        	b = intent.getExtras();
        String uristr;
        switch (requestCode) {
        // A picked category is placed in the text box with the adapter detached, so no dropdown
        // appears. The suggestions are rebuilt whether or not a category was picked.
        case CATEGORYSELECTOR:
        	if (resultCode == Activity.RESULT_OK) {
        		mViewCategoryText.setAdapter((ArrayAdapter<String>)null);
        		mViewCategoryText.setText(b.getString("CategoryName"));
        		isSelectedFromList = true;
        	}
        	setAutoCompleteAdapter();
        	break;
        case CAMERA_PICK_ACTIVITY:
        	if (resultCode == Activity.RESULT_OK && intent != null) {
        		Uri uri = intent.getData();
        		if (uri != null) {
        			// A file URI is first inserted into the media store to get a content URI.
        			// Other URIs are stored as they are.
        			if (uri.getScheme().equals("file")) {
                		try {
        					File file = new File(uri.getPath());
        					uristr = Images.Media.insertImage(getContentResolver(), uri.getEncodedPath(), file.getName(), "");
        				} catch (FileNotFoundException e) {
        					uristr = null;
        					e.printStackTrace();
        				}
                	} else {
                		uristr = uri.toString();
                	}			        
                	if (uristr == null || uristr.equals("")) {                	
                		Toast.makeText(this, "Photo Not Found", Toast.LENGTH_LONG).show();
                	} else {                	
                		Log.i(TAG, "CAMERAACTIVITY: Uri= " + uristr);
                		mPhotoList.add(uristr);
                		ImageAdapter adapter = (ImageAdapter)mViewGallery.getAdapter();
                		adapter.setPhotoList(mPhotoList);
                		mViewGallery.setAdapter(adapter);
                	}
        		}
        	}
        	break;
        case CAMERA_TAKE_ACTIVITY:
        	if (resultCode == Activity.RESULT_OK) {
        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        		// PhotoMethod 0 starts the camera without an output file and expects a URI in the
        		// result. Method 1 passes photoFile as the output file.
        		int method = pref.getInt("PhotoMethod", 0);
        		if (intent == null) {
        			// Camera returned no data: switch to the output-file method next time
        			if (method == 0) {
                		Toast.makeText(this, R.string.PhotoError, Toast.LENGTH_LONG).show();
                		pref.edit().putInt("PhotoMethod", 1).commit();
                		if (photoFile != null)
                			photoFile.delete();
                		break;
        			}
	            	// Method 1 with no result data: the picture is in photoFile and is registered
	            	// here.
	            	uristr = insertPhoto();
        		} else {        		
	        		Uri uri = intent.getData();
	        		if (uri == null) {
	        			if (method == 0) {
	                		Toast.makeText(this, R.string.PhotoError, Toast.LENGTH_LONG).show();
	                		pref.edit().putInt("PhotoMethod", 1).commit();
	                		if (photoFile != null)
	                			photoFile.delete();
		        			break;
	        			}
	        			// Method 1 wrote to photoFile, as above.
	        			uristr = insertPhoto();
	        		} else if (uri.getScheme().equals("file")) {
	        			// A file URI from the camera is handled by registering photoFile, not the
	        			// returned path.
	        			uristr = insertPhoto();
	                } else {
	        			uristr = uri.toString();
	        		}
        		}
            	// A null or empty URI means nothing was added to the photo list.
            	if (uristr == null || uristr.equals("")) {                	
            		Toast.makeText(this, "Photo Not Found", Toast.LENGTH_LONG).show();
            	} else {                	
            		Log.i(TAG, "CAMERAACTIVITY: Uri= " + uristr);
            		mPhotoList.add(uristr);
            		ImageAdapter adapter = (ImageAdapter)mViewGallery.getAdapter();
            		adapter.setPhotoList(mPhotoList);
            		mViewGallery.setAdapter(adapter);
            	}
        	}
        	break;
        }
	}

	/**
	 * Registers photoFile with the media store as a JPEG, using its file name as title and display
	 * name and the current time as date taken. Returns the new content URI string, or null when
	 * the file is missing or the insert throws.
	 */
	private String insertPhoto() {
		String uristr;
		if (photoFile != null && photoFile.exists()) {
			Uri uri = Uri.fromFile(photoFile);
			ContentValues values = new ContentValues();
			values.put(Images.Media.TITLE, uri.getLastPathSegment());
			values.put(Images.Media.DISPLAY_NAME, uri.getLastPathSegment());
			values.put(Images.Media.MIME_TYPE, "image/jpeg");
			values.put(Images.Media.DATA, uri.getPath());
			values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
			uristr = null;
			try {
				uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
				uristr = uri.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			uristr = null;
		}
		return uristr;
	}
	
	/**
	 * Offers taking a photo (0) or picking one from the gallery (1).
	 */
	private void photo() {
		new AlertDialog.Builder(mContext)
		.setSingleChoiceItems(R.array.PhotoChoices, -1, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
					int method = pref.getInt("PhotoMethod", -1);
					// With no stored method, the first use picks method 1 and saves that choice.
					if (method == -1) {
						method = 1;
						pref.edit().putInt("PhotoMethod", 1).commit();
					}
					if (method == 0) {
						Log.i(TAG, "Take Photo Method 0");
		    			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    			startActivityForResult(cameraIntent, CAMERA_TAKE_ACTIVITY);
					} else {
		                Log.i(TAG, "Take Photo Method 1");
						String photoDir = AccData.getPhotoDir(mContext);
						File dir = new File(photoDir);
                        int num = pref.getInt("photoNum", 0);
                        // Numbering continues from the stored counter and skips taken names. If
                        // the stored photoNum is 5 and SPN_0006.JPG exists, SPN_0007.JPG is used
                        // and 7 is stored.
                        photoFile = new File(dir, String.format("SPN_%04d.JPG", ++num));
                        while (photoFile.exists()) {
                        	photoFile = new File(dir, String.format("SPN_%04d.JPG", ++num));
                        }
                        pref.edit().putInt("photoNum", num).commit();
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		    			startActivityForResult(cameraIntent, CAMERA_TAKE_ACTIVITY);
					}
					break;
				case 1:
	    			Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
	    			Intent intent = new Intent(Intent.ACTION_PICK, uri);
	    			startActivityForResult(intent, CAMERA_PICK_ACTIVITY);
					break;
				}
				dialog.dismiss();
			}}).show();
	}
	
	/**
	 * Saves the form and returns whether the screen may close. AUTOPAY saves nothing and returns
	 * true. Transfer and adjust modes go through commitBookTransaction. A normal record is written
	 * here from the current text fields.
	 */
	private boolean commit() {

		if (mMode == TransactionMode.AUTOPAY) {
		} else if (mMode != TransactionMode.NORMAL) {
			if (!commitBookTransaction()) return false;
		} else {
	    	Log.i(TAG, "IN commit");
	    	// A normal record keeps no transfer link.
	    	mCurRecord.transMode = AccRecord2.MODE_NORMAL;
	    	mCurRecord.transPairBook = 0;
	    	mCurRecord.transPairId = 0;
			mCurRecord.memo = mViewMemo.getText().toString();
			String s = mViewValue.getText().toString();
			mCurRecord.value = Util.parseCurrencyString(s, mCurRecord.currency);
			String category = mViewCategoryText.getText().toString();
			// An empty category is saved as the placeholder category, with a warning, instead of
			// blocking the save.
			if (category == null || category.equals("")) {
				category = getString(R.string.EmptyCategory);
				Toast.makeText(this, getString(R.string.CategoryNotSpecified), Toast.LENGTH_LONG).show();
			}
			mCurRecord.categoryName = category;
			// An empty photo list still gives a one-element array holding null; initView skips
			// null entries when reading photos back.
			mCurRecord.photo = mPhotoList.toArray(new String[1]);
			// The record is saved into the chosen payment book when there is one, taking its
			// credit flag.
			BookRecord book = mPayBook == null ? mTargetBook: mPayBook; 
			mCurRecord.bookId = book.bookId;
			mCurRecord.isCredit = book.isCredit;
			mCurRecord.creditExclude = mViewCreditExclude.isChecked();
			if (isFixedCost) {
	        	mCurRecord.occurrance = mVIewOccr.getSelectedItemPosition();
	        	mCurRecord.occurranceAdjust = mVIewOccrAdjust.getSelectedItemPosition();
	        	// Spinner positions are zero-based, so adding 1 gives months 1–12 and days 1–31.
	        	// Case 0 keeps month and day, case 1 only the day, case 2 neither.
	        	switch (mCurRecord.occurrance) {
	        	case 0:
	        		mCurRecord.occurranceMonth = mVIewOccrMonth.getSelectedItemPosition() + 1;
	        		mCurRecord.occurranceDay = mVIewOccrDate.getSelectedItemPosition() + 1;
	        		break;
	        	case 1:
	        		mCurRecord.occurranceMonth = 0;
	        		mCurRecord.occurranceDay = mVIewOccrDate.getSelectedItemPosition() + 1;
	        		break;
	        	case 2:
	        		mCurRecord.occurranceMonth = 0;
	        		mCurRecord.occurranceDay = 0;
	        		break;
	        	}
	        	mAccData.newOrUpdateFixedCostRecord(mCurRecord, mIsNew, mCurRecord.id);
			} else 
			if (-1 == mAccData.newOrUpdateRecord(mCurRecord, mIsNew, mCurRecord.id)) {
				Toast.makeText(this, getString(R.string.validationError), Toast.LENGTH_LONG).show();
		    	Log.i(TAG, "OUT onClick w/ Validation Error");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Writes a transfer as two linked records: this side in mTargetBook and its pair in mPairBook,
	 * both carrying the same amount and transPairId. An adjustment is written as a single normal
	 * record. Returns false, with a message, when no pair book is chosen or the two books use
	 * different currencies.
	 */
	private boolean commitBookTransaction() {
		AccRecord2 selRecord;
		// The current time serves as the pair id that links the two records. It is applied only to
		// new records and to records without one, so edited pairs keep the id they already have.
		long pairId = System.currentTimeMillis();
		switch (mMode) {
		case DEPOSIT:
			if (mPairBook == null) {
				Toast.makeText(mContext, R.string.selectBookMsg, Toast.LENGTH_LONG).show();
				return false;							
			}
			if (!mPairBook.currencyCode.equals(mTargetBook.currencyCode)) {
				Toast.makeText(mContext, R.string.currencyNotEqual, Toast.LENGTH_LONG).show();
				return false;							
			}
			mCurRecord.bookId = mTargetBook.bookId;
			if (mIsNew || mCurRecord.transPairId == 0)
				mCurRecord.transPairId = pairId;
			
			String category = getString(R.string.DepositCategory);
			String pairCategory = getString(R.string.PassiveDepositCategory);
			// Transfer type 2 marks a transfer involving a credit book's automatic payment; here
			// that is a deposit into a credit pair book.
			int transType = 1;
			if (mTargetBook.isCredit) {
				category = getString(R.string.CreditDepositCategory);
				pairCategory = getString(R.string.PassiveCreditDepositCategory);
			} else if (mPairBook.isCredit) {
				category = getString(R.string.PassiveCreditWithdrawCategory);
				pairCategory = getString(R.string.CreditWithdrawCategory);
				transType = 2;
			}
			mCurRecord.categoryName = category;
			mCurRecord.isCredit = mTargetBook.isCredit;
			mCurRecord.currency = mTargetBook.currencyCode;
			// A deposit leaves the target book as spending; the pair side below is income in the
			// pair book.
			mCurRecord.isIncome = false;
			mCurRecord.memo = mViewMemo.getText().toString();
			String s = mViewValue.getText().toString();
			double val = Util.parseCurrencyString(s, mCurRecord.currency); 
			mCurRecord.value = val;
			mCurRecord.rate = 1;
			mCurRecord.transMode = transType;
			mCurRecord.transPairBook = mPairBook.bookId;
			mCurRecord.creditExclude = mViewCreditExclude.isChecked();
			// Editing the amount of an auto-pay transfer drops its auto-pay flag, and the pair
			// record copies the result.
			if (mCurRecord.creditAutoPay && mPrevAutoPayValue != mCurRecord.value) {
				mCurRecord.creditAutoPay = false;
			}
			if (isFixedCost) {
	        	mCurRecord.occurrance = mVIewOccr.getSelectedItemPosition();
	        	mCurRecord.occurranceAdjust = mVIewOccrAdjust.getSelectedItemPosition();
	        	switch (mCurRecord.occurrance) {
	        	case 0:
	        		mCurRecord.occurranceMonth = mVIewOccrMonth.getSelectedItemPosition() + 1;
	        		mCurRecord.occurranceDay = mVIewOccrDate.getSelectedItemPosition() + 1;
	        		break;
	        	case 1:
	        		mCurRecord.occurranceMonth = 0;
	        		mCurRecord.occurranceDay = mVIewOccrDate.getSelectedItemPosition() + 1;
	        		break;
	        	case 2:
	        		mCurRecord.occurranceMonth = 0;
	        		mCurRecord.occurranceDay = 0;
	        		break;
	        	}
	        	mAccData.newOrUpdateFixedCostRecord(mCurRecord, mIsNew, mCurRecord.id);
	        } else {
				mAccData.newOrUpdateRecord(mCurRecord, mIsNew, mCurRecord.id);
			}
			// Fixed costs store only this side; the pair record is written only for ordinary
			// transfers.
			if (!isFixedCost) {
				if (mIsNew) {
					selRecord = new AccRecord2();
					selRecord.transPairId = pairId;
				} else {
					// For an edit, the existing pair record is looked up. If it is gone, a new one
					// is made under the same pair id.
					selRecord = mAccData.getPairRecord(mCurRecord);
					if (selRecord == null) {
						selRecord = new AccRecord2();
						selRecord.transPairId = mCurRecord.transPairId;
					}
				}
				selRecord.categoryName = pairCategory;
				selRecord.currency = mPairBook.currencyCode;
				selRecord.date = mCurRecord.date;
				selRecord.isIncome = true;
				selRecord.isCredit = false;
				selRecord.memo = mCurRecord.memo;
				selRecord.value = val;
				selRecord.rate = 1;
				selRecord.transMode = transType;
				selRecord.transPairBook = mCurRecord.bookId;
				selRecord.bookId = mPairBook.bookId;
				selRecord.creditAutoPay = mCurRecord.creditAutoPay;
				// A pair record made here (id 0) is inserted; an existing pair is updated by its
				// own id.
				mAccData.newOrUpdateRecord(selRecord, mIsNew || selRecord.id == 0, selRecord.id);
			}
			break;
		case WIDTHDRAW:
			if (mPairBook == null) {
				Toast.makeText(mContext, R.string.selectBookMsg, Toast.LENGTH_LONG).show();
				return false;							
			}
			if (!mPairBook.currencyCode.equals(mTargetBook.currencyCode)) {
				Toast.makeText(mContext, R.string.currencyNotEqual, Toast.LENGTH_LONG).show();
				return false;							
			}
			mCurRecord.bookId = mTargetBook.bookId;
			if (mIsNew || mCurRecord.transPairId == 0)
				mCurRecord.transPairId = pairId;

			category = getString(R.string.WithdrawCategory);
			pairCategory = getString(R.string.PassiveWithdrawCategory);
			// A withdrawal from a credit target book is type 2; a withdrawal into a credit pair
			// book stays type 1.
			transType = 1;
			if (mTargetBook.isCredit) {
				category = getString(R.string.CreditWithdrawCategory);
				pairCategory = getString(R.string.PassiveCreditWithdrawCategory);
				transType = 2;
			} else if (mPairBook.isCredit) {
				category = getString(R.string.PassiveCreditDepositCategory);
				pairCategory = getString(R.string.CreditDepositCategory);
			}
				mCurRecord.categoryName = category;
			mCurRecord.currency = mTargetBook.currencyCode;
			// A withdrawal arrives in the target book as income; the pair side below is spending
			// in the pair book.
			mCurRecord.isIncome = true;
			mCurRecord.isCredit = false;
			mCurRecord.memo = mViewMemo.getText().toString();
			s = mViewValue.getText().toString();
			val = Util.parseCurrencyString(s, mCurRecord.currency); 
			mCurRecord.value = val;
			mCurRecord.rate = 1;
			mCurRecord.transMode = transType;
			mCurRecord.transPairBook = mPairBook.bookId;
			mCurRecord.creditExclude = mViewCreditExclude.isChecked();
			if (mCurRecord.creditAutoPay && mPrevAutoPayValue != mCurRecord.value) {
				mCurRecord.creditAutoPay = false;
			}
			if (isFixedCost) {
	        	mCurRecord.occurrance = mVIewOccr.getSelectedItemPosition();
	        	mCurRecord.occurranceAdjust = mVIewOccrAdjust.getSelectedItemPosition();
	        	// As in the deposit case: month only for yearly (0), no day for daily (2).
	        	mCurRecord.occurranceMonth = mCurRecord.occurrance == AccRecord2.OCCURRANCE_YEARLY ? mVIewOccrMonth.getSelectedItemPosition() + 1 : 0;
	        	mCurRecord.occurranceDay = mCurRecord.occurrance == AccRecord2.OCCURRANCE_DAYLY ? 0 : mVIewOccrDate.getSelectedItemPosition() + 1;
	        	mAccData.newOrUpdateFixedCostRecord(mCurRecord, mIsNew, mCurRecord.id);
			} else {
				mAccData.newOrUpdateRecord(mCurRecord, mIsNew, mCurRecord.id);
			}
			if (!isFixedCost) {
				if (mIsNew) {
					selRecord = new AccRecord2();
					selRecord.transPairId = pairId;
				} else {
					selRecord = mAccData.getPairRecord(mCurRecord);
					if (selRecord == null) {
						selRecord = new AccRecord2();
						selRecord.transPairId = mCurRecord.transPairId;
					}
				}
				selRecord.categoryName = pairCategory;
				selRecord.currency = mPairBook.currencyCode;
				selRecord.date = mCurRecord.date;
				selRecord.isIncome = false;
				selRecord.isCredit = mPairBook.isCredit;
				selRecord.memo = mCurRecord.memo;
				selRecord.value = val;
				selRecord.rate = 1;
				selRecord.transMode = transType;
				selRecord.transPairBook = mCurRecord.bookId;
				selRecord.bookId = mPairBook.bookId;
				selRecord.creditAutoPay = mCurRecord.creditAutoPay;
				mAccData.newOrUpdateRecord(selRecord, mIsNew || selRecord.id == 0, selRecord.id);
			}
			break;			
		case ADJUST:
			s = mViewValue.getText().toString();
			val = Util.parseCurrencyString(s, mCurRecord.currency);
			boolean isIncome;
			// The difference between the entered balance and the computed total is saved as a
			// positive amount. Entered 3000 against a total of 3500 gives -500, saved as a 500
			// spending under the minus category; zero or more is saved as income.
			double diffVal = val - mTotal;
			if (diffVal < 0) {
				isIncome = false;
			} else {
				isIncome = true;
			}
			if (isIncome) {
				mCurRecord.categoryName = getString(R.string.AdjustPlus);
			} else {
				mCurRecord.categoryName = getString(R.string.AdjustMinus);
				diffVal = -diffVal;
			}
			mCurRecord.isIncome = isIncome;
			mCurRecord.isCredit = mTargetBook.isCredit;
			mCurRecord.value = diffVal;
			mCurRecord.currency = mTargetBook.currencyCode;
			String memo = mViewMemo.getText().toString();
			if (!memo.equals("")) {
				memo += "\n"; 
			}
			// The detail line with balance, total and difference is appended to the memo, on a new
			// line if a memo exists.
			memo += mViewValueDetail.getText().toString();
			mCurRecord.memo = memo;
			mCurRecord.rate = 1;
			mCurRecord.transMode = AccRecord2.MODE_NORMAL;
			mCurRecord.bookId = mTargetBook.bookId;
			// An adjustment is always inserted as a new record with id 0, whatever mIsNew says.
			mAccData.newOrUpdateRecord(mCurRecord, true, 0);
			break;
		}
		return true;
	}

	/**
	 * Turns the open record into a new one dated now, so the next save inserts a copy and leaves
	 * the original untouched.
	 */
	private void copy() {
		mIsNew = true;
    	mViewCopy.setVisibility(View.GONE);
		mCurRecord.date = Calendar.getInstance();
    	mViewDateText.setText(Util.formatMediumDate(mCurRecord.date) 
    			+ " " + titleDays[mCurRecord.date.get(Calendar.DAY_OF_WEEK)-1]);
		Toast.makeText(this, getString(R.string.CopyComplete), Toast.LENGTH_SHORT).show();
	}

	/**
	 * New records cannot be deleted. Otherwise, after confirmation, the stored record is reloaded
	 * and, for a transfer (mode 1 or 2), its pair is deleted with it. Fixed costs are deleted from
	 * the fixed-cost store. The screen then closes with RESULT_OK.
	 */
	private void delete() {
		if (mIsNew) {
			Toast.makeText(this, R.string.cannotDelete, Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.deleteConfirmation))
			.setCancelable(false)
			.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (!isFixedCost) {
						AccRecord2 record = mAccData.getRecord(mCurRecord.id);
						if (record != null) {
							if (record.transMode == 1 || record.transMode == 2) {
								AccRecord2 pairRecord = mAccData.getPairRecord(record);
								if (pairRecord != null)
									mAccData.deleteRecord(pairRecord);
							}
							mAccData.deleteRecord(record);
						}
					} else {
						AccRecord2 record = mAccData.getFixedRecord(mCurRecord.id);
						mAccData.deleteFixedRecord(record);
					}
			    	Intent intent = new Intent();
					setResult(RESULT_OK, intent);
			    	Log.i(TAG, "FINISH ACTIVITY w/ RESULT_OK");
					finish();
		        }
		    })
			.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	dialog.cancel();
		        }
			});
			builder.show();	
		}
	}
	
	/**
	 * Opens the category selector for the current direction. If the default book is a group and
	 * the payment book shares its tags, the group book's categories are offered instead, except
	 * for shortcut launches.
	 */
	private void showCategorySelector() {
       	Intent intent = new Intent(this, CategorySelector2.class);
       	intent.putExtra("IncomeMode", mCurRecord.isIncome);
       	BookRecord book = mPayBook == null ? mTargetBook: mPayBook;
       	if (mAccData.getDefaultBook().isGroup && book.commonTag && !mIsShortcut) {
       		book = mAccData.getDefaultBook();
       	}
       	intent.putExtra("BookId", book.bookId);
     	startActivityForResult(intent, CATEGORYSELECTOR);
		
	}

	/**
	 * Any failure, such as no focused view, is only logged.
	 */
	private void hideIme() {
		try {
			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			final View vf = getCurrentFocus();
			final IBinder binder = vf.getWindowToken();
			manager.hideSoftInputFromWindow(binder, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Seeds the calculator from the shown amount. Compose mode starts off, so the first digit
	 * typed replaces the amount instead of appending to it.
	 */
	private void initCalc() {
		double value = Util.parseCurrencyString(
				mViewValue.getText().toString(), mCurRecord.currency);
    	mCalcValue = Util.getCurrencyDigitsString(value);
    	mPrevValue = "0";
    	mOperator = CalcOperators.NONE;
    	mFractionMode = false;
    	mFractionDigits = 0;
    	mComposeMode = false;
    	mDotPushed = false;
	}
	
	/**
	 * Applies one keypad key to the calculator state. It then stores the parsed operand in
	 * mCurRecord.value and shows it formatted. Typing "1", "2", "+", "3", "=" gives operands "12"
	 * and "3" and the result "15.0", which has 0 fraction digits.
	 */
	private void calc(CharSequence text) {
		char key = text.charAt(0);
		switch (key) {
		case '+':
    		// A pending + or - with a typed right operand is folded into the running value first,
    		// so a chain such as 5+3-2 evaluates left to right.
    		if (mComposeMode && mOperator == CalcOperators.PLUS) {
    			mCalcValue = String.valueOf(Double.parseDouble(mPrevValue) + Double.parseDouble(mCalcValue));
    			mFractionDigits = countFractionDigits(mCalcValue);
    		} else if (mComposeMode && mOperator == CalcOperators.MINUS) {
    			mCalcValue = String.valueOf(Double.parseDouble(mPrevValue) - Double.parseDouble(mCalcValue));
    			mFractionDigits = countFractionDigits(mCalcValue);
    		}
			mPrevValue = mCalcValue;
			mOperator = CalcOperators.PLUS;
			mFractionMode = false;
			mDotPushed = false;
			mComposeMode = false;
			break;
		case '-':
    		if (mComposeMode && mOperator == CalcOperators.PLUS) {
    			mCalcValue = String.valueOf(Double.parseDouble(mPrevValue) + Double.parseDouble(mCalcValue));
    			mFractionDigits = countFractionDigits(mCalcValue);
    		} else if (mComposeMode && mOperator == CalcOperators.MINUS) {
    			mCalcValue = String.valueOf(Double.parseDouble(mPrevValue) - Double.parseDouble(mCalcValue));
    			mFractionDigits = countFractionDigits(mCalcValue);
    		}
			mPrevValue = mCalcValue;
			mOperator = CalcOperators.MINUS;
			mFractionMode = false;
			mDotPushed = false;
			mComposeMode = false;
			break;
		case '.':
			// The first '.' of an operand either starts a new operand "0." or appends a dot to the
			// typed one. Further dots are ignored.
			if (!mDotPushed) {
				if (!mFractionMode) {
					mDotPushed = true;
				}
				if (!mComposeMode) {
					mPrevValue = mCalcValue;
					mCalcValue = "0.";
					mFractionDigits = 0;
					mComposeMode = true;
				} else if (!mFractionMode) {
					mCalcValue += ".";
				}
			}
			break;
		// Zeros are only appended while an operand is being typed, so a leading zero on a fresh
		// operand does nothing.
		case '0':
			// Covers both the "0" and "00" keys
			if (mComposeMode) {
				if (mDotPushed) {
					mFractionMode = true;
				}
				mCalcValue += key;
				if (mFractionMode) {
					mFractionDigits++;
				}
				// The "00" key appends a second zero and counts it as a second fraction digit when
				// it falls after the point.
				if (text.length() == 2 && text.charAt(1) == '0') {
					mCalcValue += key;
					if (mFractionMode) {
						mFractionDigits++;
					}
				}				
			}
			break;
		case 'C':
	    	mCalcValue = "0";
	    	mPrevValue = "0";
	    	mOperator = CalcOperators.NONE;
	    	mFractionMode = false;
	    	mFractionDigits = 0;
			mComposeMode = false;
			mDotPushed = false;
			break;
		case '=':
    		// '=' folds any pending operation, saves the amount, hides the keypad, moves focus
    		// away and re-renders through updateView. It returns early because updateView already
    		// formats the amount.
    		if (mComposeMode && mOperator == CalcOperators.PLUS) {
    			mCalcValue = String.valueOf(Double.parseDouble(mPrevValue) + Double.parseDouble(mCalcValue));
    			mFractionDigits = countFractionDigits(mCalcValue);
    		} else if (mComposeMode && mOperator == CalcOperators.MINUS) {
    			mCalcValue = String.valueOf(Double.parseDouble(mPrevValue) - Double.parseDouble(mCalcValue));
    			mFractionDigits = countFractionDigits(mCalcValue);
    		}
	    	mPrevValue = "0";
	    	mOperator = CalcOperators.NONE;
			mComposeMode = false;
	    	try {
				mCurRecord.value = Double.parseDouble(mCalcValue);
			} catch (NumberFormatException e) {
				mCalcValue = "0";
				mCurRecord.value = 0;
			}
			mDotPushed = false;
	    	hideNumPad();
	    	mDummy.requestFocus();
			mCurRecord.categoryName = mViewCategoryText.getText().toString();
			mCurRecord.memo = mViewMemo.getText().toString();
	    	updateView();
	    	return;
		default:
			// The first digit after an operator or a reset starts a new operand, keeping the old
			// one as the left operand.
			if (!mComposeMode) {
				mPrevValue = mCalcValue;
				mCalcValue = "";
				mFractionMode = false;
				mFractionDigits = 0;
				mComposeMode = true;
			}
			if (mDotPushed) {
				mFractionMode = true;
			}
			mCalcValue += key;
			if (mFractionMode) {
				mFractionDigits++;
			}			
			break;
		}
		try {
			// An operand that does not parse resets to 0.
			mCurRecord.value = Double.parseDouble(mCalcValue);
		} catch (NumberFormatException e) {
			mCalcValue = "0";
			mCurRecord.value = 0;
		}
		String convert = Util.convertToCurrencyString(mCalcValue, mFractionDigits, mCurRecord.currency);
		// A trailing '.' is kept on screen so "12." does not appear to lose the dot the user just
		// typed.
		if (mCalcValue.substring(mCalcValue.length()-1).equals(".")) {
			convert += ".";
		}
		mViewValue.setText(convert);
		// A visible detail line is refreshed as the user types: the converted amount in NORMAL
		// mode, the difference from the total in ADJUST mode.
		if (mViewValueDetail.getVisibility() == View.VISIBLE) {
			if (mMode == TransactionMode.NORMAL) {
				double d = Util.parseCurrencyString(convert, mCurRecord.currency);				
				String details = String.format(Locale.getDefault(), "%s @%.5f /%s",
						Util.formatCurrencyString(mCurRecord.rate * d,
								mTargetBook.currencyCode),
						mCurRecord.rate,
						mCurRecord.currency);
					mViewValueDetail.setText(details);
			} else if (mMode == TransactionMode.ADJUST) {
		    	String details = String.format(
						getString(adjustCash ? R.string.adjustDetailCash : R.string.adjustDetailBook),
	        			Util.formatCurrencyString(mCurRecord.value,
	        					mTargetBook.currencyCode),
	        			Util.formatCurrencyString(mTotal,
	        					mTargetBook.currencyCode),
	        			Util.formatCurrencyString(mCurRecord.value - mTotal,
	        					mTargetBook.currencyCode),
						String.format("%s/%s",
								mCurRecord.date.get(Calendar.MONTH)+1,
								mCurRecord.date.get(Calendar.DAY_OF_MONTH)));
	    		mViewValueDetail.setText(details);
			}
		}
	}
	
	// Number of significant digits after the decimal point, ignoring trailing zeros
	private int countFractionDigits(String src) {
		int d = 0;
		if (src != null) {
			// "3.50" gives fraction part "50", which trims to "5", so 1. "15.0" trims to nothing,
			// so 0, and a string without a point gives 0.
			String[] subs = src.split("\\.");
			if (subs != null && subs.length >= 2 && subs[1] != null) { 
				String[] trim = subs[1].split("0*$");
				if (trim != null && trim.length != 0 && trim[0] != null) {
					d = trim[0].length();
				}
			}
		}
		return d;
	}
	
	private void showNumPad()
	{
		mNumpad.setVisibility(View.VISIBLE);
	}
	
	private void toggleNumPad()
	{
		// Flips the keypad between shown and hidden when the amount is tapped.
		if (mNumpad.getVisibility() == View.GONE) {
			showNumPad();
		} else {
			hideNumPad();
		}
	}
	
	private void hideNumPad()
	{
		mNumpad.setVisibility(View.GONE);			
	}
	
	/**
	 * Book spinner used only for fixed costs; it is given an adapter only when isFixedCost is set.
	 */
	private Spinner mViewTargetBook;

	/**
	 * Offers the modes as spend, income, withdraw, deposit and adjust by position. Switching
	 * direction or mode clears the category. Transfer and adjust modes are refused for saved
	 * records; the message shows and the dialog stays open. Adjust computes the balance at once.
	 */
	private void selectTransactionMode() {
    	if (!isSelectedFromList) {
    		mCurRecord.categoryName = mViewCategoryText.getText().toString();
    	}
    	mCurRecord.memo = mViewMemo.getText().toString();
    	String[] choice;
		if (isFixedCost) {
			choice = getResources().getStringArray(R.array.FixedCostTransactionModeChoices);
		} else if (mTargetBook.isCredit) {
			choice = getResources().getStringArray(R.array.FromCreditTransactionModeChoices);
		} else if (mPairBook != null && mPairBook.isCredit) {
			choice = getResources().getStringArray(R.array.ToCreditTransactionModeChoices);
    	} else {
    		choice = getResources().getStringArray(R.array.TransactionModeChoices);
    	}
		// Mode and direction before the choice are captured so the callback can tell whether the
		// kind of entry changed.
		final TransactionMode prev = mMode;
		final boolean isIncomePrev = mCurRecord.isIncome;
		new AlertDialog.Builder(this)
						.setSingleChoiceItems(choice, -1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									mMode = TransactionMode.NORMAL;
									mCurRecord.isIncome = false;
									if (mMode != prev || mCurRecord.isIncome != isIncomePrev)
										mCurRecord.categoryName = "";
									mCurRecord.isCredit = false;
									mPairBook = null;
									break;
								case 1:
									mMode = TransactionMode.NORMAL;
									mCurRecord.isIncome = true;
									if (mMode != prev || mCurRecord.isIncome != isIncomePrev)
										mCurRecord.categoryName = "";
									mCurRecord.isCredit = mCurRecord.isCredit;
									mPairBook = null;
									break;
								case 2:
									if (!mIsNew) {
										Toast.makeText(mContext,
												R.string.CannotChangeMode,
												Toast.LENGTH_LONG).show();
										return;
									}
									mCurRecord.isIncome = false;
									mMode = TransactionMode.WIDTHDRAW;
									mCurRecord.isCredit = false;
									mCurRecord.categoryName = getString(R.string.WithdrawCategory);
									break;
								case 3:
									if (!mIsNew) {
										Toast.makeText(mContext,
												R.string.CannotChangeMode,
												Toast.LENGTH_LONG).show();
										return;
									}
									mCurRecord.isIncome = false;
									mMode = TransactionMode.DEPOSIT;
									mCurRecord.isCredit = false;
									mCurRecord.categoryName = getString(R.string.DepositCategory);
									break;
								case 4:
									if (!mIsNew) {
										Toast.makeText(mContext,
												R.string.CannotChangeMode,
												Toast.LENGTH_LONG).show();
										return;
									}
									mCurRecord.isIncome = false;
									mMode = TransactionMode.ADJUST;
									mCurRecord.isCredit = false;
									mPairBook = null;
									mCurRecord.categoryName = getString(R.string.Adjust);
									// The total must exist before updateView draws the adjust
									// detail line.
									updateTotal();									
									break;
								}
    	    			    	updateView();
								dialog.dismiss();
							}})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		})
		.show();
	}

	/**
	 * Sums income minus spending in the default real book from the epoch to the end of the
	 * record's day. It replaces AccData's current filter, which execQuery and the totals then
	 * read.
	 */
	private void updateTotal() {
		FilterRecord filter = new AccRecords.FilterRecord();
		filter.dateFilterMode = FilterRecord.DATEFILTER_CUSTOM;
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(0);
		// The end date is the record's own Calendar, so the record's time of day also becomes
		// 23:59:59.999.
		Calendar end = mCurRecord.date;
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);
		filter.startDate = start;
		filter.endDate = end;
		filter.bookFilter = new ArrayList<>();
		filter.bookFilter.add(mAccData.getDefaultRealBook());
		filter.excludeFutureItems = false;
		// Cash adjustment counts only non-credit records; null means no credit filter at all.
		if (adjustCash) {
			filter.isCredit = false;
		} else {
			filter.isCredit = null;
		}
		mAccData.setCurFilter(filter);
		mAccData.execQuery();
		mTotal = mAccData.getTotalIncome() - mAccData.getTotalSpend();		
	}
	
	/**
	 * NORMAL mode picks the payment book, listing the target book first and the other real books
	 * after. ADJUST mode toggles the cash or book basis and recomputes the total. Transfer modes
	 * pick the pair book from the other real books.
	 */
	private void selectTransactionMethod() {
		if (mMode == TransactionMode.NORMAL) {
	    	final Cursor c = mAccData.getOtherRealBookCursor(mTargetBook);
	    	String[] payMethods = new String[c.getCount()+1];
	    	payMethods[0] = mTargetBook.name;
	    	int i = 1;
	    	while (c.moveToNext()) {
	    		BookRecord r = new BookRecord(c);
	    		payMethods[i++] = r.name;
	    	}
		    new AlertDialog.Builder(mContext)
				    	.setSingleChoiceItems(payMethods, -1, new DialogInterface.OnClickListener() { 
				    		public void onClick(DialogInterface dialog, int which) {
				    			if (which == 0) {
				    				mCurRecord.isCredit = false; 
				    				mViewCredit.setText(mTargetBook.name);
				    				mPayBook = null;
				    			} else {
				    				// Dialog row n maps to cursor row n-1, because row 0 is the
				    				// target book, which the cursor does not contain.
				    				if (c.moveToPosition(which-1)) {
				    					mPayBook = new BookRecord(c);
				    					mCurRecord.isCredit = false; 
				    					mViewCredit.setText(mPayBook.name);				    					
				    				}					    				
				    			}
								// The cursor is closed on a pick or a cancel, whichever comes
								// first.
								if (c != null && !c.isClosed())
									c.close();
								mCurRecord.memo = mViewMemo.getText().toString();
								mCurRecord.categoryName = mViewCategoryText.getText().toString();
								updateView();
				    			dialog.dismiss();
				    		}})
					    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
					    		public void onCancel(DialogInterface dialog) {
									if (c != null && !c.isClosed())
										c.close();	    			    			
				    	        }})
						.show();
		} else if (mMode == TransactionMode.ADJUST) {
			adjustCash = !adjustCash;
			updateTotal();
			updateView();
		} else {
	    	final Cursor c = mAccData.getOtherRealBookCursor(mTargetBook);
		    new AlertDialog.Builder(mContext)
				    	.setSingleChoiceItems(c, -1, "bookName", new DialogInterface.OnClickListener() { 
				    		public void onClick(DialogInterface dialog, int which) {
				    			// The cursor is closed right after the chosen row is read into the
				    			// pair book.
				    			c.moveToPosition(which);
				    			mPairBook = new BookRecord(c);
				    			c.close();
								updateView();
				    			dialog.dismiss();
				    		}})
				    	.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int whichButton) {
				    			c.close();
				    		}
				    	})
				    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    		public void onCancel(DialogInterface dialog) {
				    			c.close();
				    		}})
				    	.show();
		}
	}
	
	/**
	 * Back first closes an open calendar. An unchanged form closes with RESULT_CANCELED. Otherwise
	 * the user picks discard (0), save and close (1), or save and continue (2).
	 */
	private void back() {
		if (mViewDatePickerLayout.getVisibility() == View.VISIBLE) {
			toggleCalendarView();
			return;
		}
		if (!dirty) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
	    	Log.i(TAG, "FINISH ACTIVITY w/ RESULT_CANCELED");
			finish();
		} else {
        	final String choices[] = getResources().getStringArray(R.array.saveChoices);
    		new AlertDialog.Builder(mContext)
    		.setTitle(R.string.saveTitle)
    		.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				switch (which) {
    				case 0:
    					Intent intent = new Intent();
    					setResult(RESULT_CANCELED, intent);
				    	Log.i(TAG, "FINISH ACTIVITY w/ RESULT_CANCELED");
    					finish();
    					break;
    				case 1:
    					// The screen stays open when commit fails.
    					if (commit()) {
    						intent = new Intent();
    						setResult(RESULT_OK, intent);
    				    	Log.i(TAG, "FINISH ACTIVITY w/ RESULT_OK");
    						finish();
    					}
    					break;
    				case 2:
    					if (commit()) {
    						// The form goes on as a new record, so the saved one is not overwritten.
    						mIsNew = true;
        					hideIme();
        					Toast.makeText(mContext, R.string.SaveAndCont, Toast.LENGTH_SHORT).show();
        	    			Calendar date = mCurRecord.date;
        	    			initView();
        	    			mCurRecord.date = date;
        	    			mCurRecord.value = 0;
        	    			mCurRecord.memo = "";
        	    			updateView();
        	    		    initCalc();
    					    dirty = false;
    					}
    					break;
    				}
					dialog.dismiss();
    			}})
            	.show();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> l, View v, int pos, long id) {
		
		// Target-book spinner: the record moves to the chosen book and the view is redrawn.
		// Occurrence spinner: 0 shows month and day, 1 shows day only, 2 hides both and disables
		// the adjust choice.
		int rid = l.getId();
		if (rid == R.id.RETargetBook) {
			mTargetBook = (BookRecord)l.getSelectedItem();
			mCurRecord.categoryName = mViewCategoryText.getText().toString();
			mCurRecord.memo = mViewMemo.getText().toString();
    		updateView();
		} else if (rid == R.id.REOccurrance) {
			switch (pos) {
			case 0:
				mVIewOccrMonth.setVisibility(View.VISIBLE);
	        	mVIewOccrDate.setVisibility(View.VISIBLE);
	        	mVIewOccrDate.setOnItemSelectedListener(this);
	        	mVIewOccrAdjust.setEnabled(true);
	        	// Selecting a month fires this method again for REOccurMonth, which builds the day
	        	// list for that month.
	        	mVIewOccrMonth.setOnItemSelectedListener(this);
		        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.Months));
		        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	mVIewOccrMonth.setAdapter(monthAdapter);
	        	mVIewOccrMonth.setSelection(mCurRecord.occurranceMonth-1);
				break;
			case 1:
				mVIewOccrMonth.setVisibility(View.GONE);
	        	mVIewOccrDate.setVisibility(View.VISIBLE);
	        	mVIewOccrDate.setOnItemSelectedListener(this);
	        	mVIewOccrAdjust.setEnabled(true);
				String[] dateChoice = getResources().getStringArray(R.array.StartDayOfMonthEntries);
		        ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dateChoice);
		        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	// Monthly: the full day list, with the record's day preselected.
	        	mVIewOccrDate.setAdapter(dateAdapter);
	        	mVIewOccrDate.setSelection(mCurRecord.occurranceDay-1);
				break;
			case 2:
				mVIewOccrMonth.setVisibility(View.GONE);
	        	mVIewOccrDate.setVisibility(View.GONE);
				// Daily: the adjust choice is reset to its first entry and locked, since there is
				// no day to shift.
				mVIewOccrAdjust.setSelection(0);
				mVIewOccrAdjust.setEnabled(false);
				break;
			}
		} else if (rid == R.id.REOccurMonth) {
			// Days in the chosen month, with February fixed at 28. The labels are the first that
			// many entries of StartDayOfMonthEntries.
			int dates = 31;
			int mon = pos + 1;
			if (mon == 2)
				dates = 28;
			else if (mon == 4 || mon == 6 || mon == 9 || mon == 11)
				dates = 30;
			String[] dateChoice = new String[dates];
			for (int i = 0; i < dates; i++) {
				dateChoice[i] = ""+(i+1);				
			}
			String[] strs = getResources().getStringArray(R.array.StartDayOfMonthEntries);
			ArrayList<String> dateStrs = new ArrayList<String>();
			for (int i = 0; i < dates; i++) {
				dateStrs.add(strs[i]);
			}
	        ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dateStrs);
	        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	mVIewOccrDate.setAdapter(dateAdapter);
        	// The first time, the remembered day comes from the record. It is then clamped to the
        	// month, so day 31 (index 30) becomes day 30 when April is chosen.
        	if (lastSelectedDate == -1) {
        		lastSelectedDate = mCurRecord.occurranceDay-1;
        	}
        	lastSelectedDate = Math.min(lastSelectedDate, dates-1);
        	mVIewOccrDate.setSelection(lastSelectedDate);
		} else if (rid == R.id.REOccrDate) {
			// Remembers the chosen day so changing the month can keep it.
			lastSelectedDate = mVIewOccrDate.getSelectedItemPosition();
		}
	}

	/**
	 * Zero-based day index last chosen; -1 until the first month list is built.
	 */
	private int lastSelectedDate = -1;
	
	@Override
	public void onNothingSelected(AdapterView<?> l) {
	}

	/**
	 * NORMAL is plain income or spending. DEPOSIT and WIDTHDRAW move money between mTargetBook and
	 * mPairBook. ADJUST records the difference from a computed balance. AUTOPAY is shown
	 * read-only.
	 */
	private static enum TransactionMode {
			NORMAL,
			DEPOSIT,
			WIDTHDRAW,
			ADJUST,
			AUTOPAY
	}
	
	/**
	 * Operator waiting for its right operand in the keypad calculator.
	 */
	private static enum CalcOperators {
		NONE,
		PLUS,
		MINUS
	}

	/**
	 * The start of the picked span becomes the record's date. In ADJUST mode the balance is
	 * recomputed for the new day before the picker closes.
	 */
	@Override
	public void onDateSelected(DateSpan span) {
		mCurRecord.date = span.start;
    	mViewDateText.setText(Util.formatMediumDate(mCurRecord.date) 
    			+ " " + titleDays[mCurRecord.date.get(Calendar.DAY_OF_WEEK)-1]);
		if (mMode == TransactionMode.ADJUST) {
			updateTotal();
			mCurRecord.categoryName = mViewCategoryText.getText().toString();
			mCurRecord.memo = mViewMemo.getText().toString();
			updateView();
		}
		toggleCalendarView();
	}
	
	/**
	 * Successful authentication reveals the layout that onStart hid.
	 */
	@Override
	public void onDocomoAuthSuccess() {
    	View layout = findViewById(R.id.rootLayout);
    	layout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDocomoAuthFail() {
		finish();
	}

	/**
	 * When the authentication service cannot be bound, the dialog from onCreateDialog is shown.
	 */
	@Override
	public void onDocomoBindFail() {
		showDialog(NO_DOCOMO_LMS_DLG);
	}

}
