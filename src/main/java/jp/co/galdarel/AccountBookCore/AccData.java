/*
 * Opens one SQLite account-book database on external storage and serves every read and write the
 * app makes on it. It covers books, dated income and expense records, fixed records, categories,
 * tags, currencies and saved filters. getInstance builds the single shared object; its constructor
 * opens the file, or creates and upgrades it, and getReadOnlyDB hands back the writable handle
 * whenever one is open. A filter stored with setCurFilter drives execQuery, updateTotal and the
 * by-tag, by-category and daily queries, which turn it into WHERE text and keep their cursors and
 * sums in fields until close. Saving a record in an auto-paying credit book recomputes a paired
 * repayment record, and static helpers copy the database file for backup and restore.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.pririlix.bugreport.Log;
import com.pririlix.dropbox.DropboxActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.CategoryRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.FilterRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.TagRecord;

public class AccData {
	private static final String TAG = "AccData";
	/**
	 * getDBPath picks this name or DBNAMEPRO from the "FreeMode" preference, so the free and paid
	 * modes keep separate files in the same directory.
	 */
	public static final String DBNAME = "AccBookFree.db";
	public static final String DBNAMEPRO = "AccBook.db";
	public static final String BOOK_TABLE = "booktb";
	public static final String ACC_TABLE = "acctable";
	public static final String FIXED_TABLE = "fixedtable";
	public static final String CAT_TABLE = "categorytb";
	public static final String TAG_TABLE = "tagtb";
	public static final String CURRENCY_TABLE = "currencytb";
	public static final String FILTER_TABLE = "filtertb";
	
	/**
	 * Written into a newly created file and used as the target of onUpgrade; raising it needs a
	 * matching step in onUpgrade and the column in the create methods.
	 */
	public static final int SQLITEVER = 7;

	/**
	 * Lives in the app's private files directory; BACKUP_LAST deletes and rewrites it, and
	 * getLastbackup returns its path only if it exists.
	 */
	public static final String LAST_BACKUP_NAME = "lastSuccessData.bak";
	
	/**
	 * Every table uses this name for its key, so joined "Select *" queries carry several _id
	 * columns and the queries qualify it with a table name wherever it matters.
	 */
	public static final String F_ID = "_id";
	public static final String F_VALUE = "value";
	public static final String F_CUR = "curid";
	public static final String F_CUR_RATE = "currate";
	/**
	 * Stored as the text from Util.formatDBDate; the range filters compare these strings directly
	 * with >= and <=.
	 */
	public static final String F_DATE = "date";
	/**
	 * Holds value times currency rate, computed in fillValues; every sum in this class adds this
	 * column, not the raw value.
	 */
	public static final String F_TOTAL = "totalvalue";
	public static final String F_IS_INCOME = "isIncome";
	/**
	 * Read as a boolean on records, but the credit filter also compares it with each listed
	 * payment id.
	 */
	public static final String F_IS_CREDIT = "isCredit";
	public static final String F_CATEGORY = "category";
	public static final String F_MEMO = "memo";
	public static final String F_PHOTO = "photo";
	public static final String F_LOCALE = "locale";
	public static final String F_CURNAME = "cur";
	public static final String F_COUNTRY = "country";
	public static final String F_PRIMARY = "isPrimary";
	public static final String F_CREATETIME = "createdtime";
	public static final String F_UPDATETIME = "updatedtime";
	public static final String F_REMINDER = "reminder";
	/**
	 * The code writes 0 for plain records, 1 for records linked to another book through
	 * F_TRANSPAIRID, and 2 for credit repayment pairs made by getOrCreateAutoPayRecord.
	 */
	public static final String F_TRANSMODE = "transmode";
	public static final String F_TRANSPAIRBOOK = "transpairbook";
	/**
	 * Both halves of a linked pair share this id; getPairRecord finds the other half by this id
	 * and a different book, and 0 means no pair.
	 */
	public static final String F_TRANSPAIRID = "transpairid";

	public static final String F_FIXEDID = "fixedId";
	public static final String F_OCCURRANCE = "occurrance";
	public static final String F_OCCURRANCE_MONTHVALUE = "occurranceMonthValue";
	public static final String F_OCCURRANCE_DAYVALUE = "occurranceDayValue";
	public static final String F_OCCURRANCE_ADJUST = "occurranceAdjust";
	public static final String F_FIXED_YEAR = "fixedYear";
	public static final String F_FIXED_MONTH = "fixedMonth";
	public static final String F_FIXED_DATE = "fixedDate";

	/**
	 * Modes for backupDB(Context, int): each selects a file name and a target directory.
	 */
	public static final int BACKUP_MANUAL = 0;
	public static final int BACKUP_AUTO = 1;
	public static final int BACKUP_LAST = 2;
    /**
     * Year and Calendar.MONTH value (0 based) of the billing period a repayment record covers; the
     * memo shows month plus one.
     */
    public static final String F_CREDIT_YEAR = "creditYear";
    public static final String F_CREDIT_MONTH = "creditMonth";
    /**
     * getTotal with excludeAutoPay keeps only rows where this is 0; migrateCredit sets it to 1 on
     * moved records.
     */
    public static final String F_CREDIT_EXCLUDE = "creditExclude";
    public static final String F_CREDIT_AUTOPAY = "creditAutopay";
	
    /**
     * Alias for the record table's book column, since the category and tag tables also have a
     * "book" column after the join.
     */
    public static final String F_ACC_BOOKID = "bookAlias";

	public static final String F_TAGNAME = "tagname";
	public static final String F_TAG = "tag";
	public static final String F_COLOR = "color";
	/**
	 * 1 marks a tag chosen by the current filter; the selection builders add "filter = 1" whenever
	 * any shared or default-book tag is marked.
	 */
	public static final String F_TAG_FILTER = "filter";
	public static final String F_IS_INCOME_TAG = "isIncomeTag";
	public static final String F_TAG_ORDER = "tagOrder";

	public static final String F_FAVORITE_CAT = "favCat";
	public static final String F_FAVORITE_TAG = "favTag";

	public static final String F_FILTER_NAME = "filterName";
	public static final String F_FILTER_SORT = "filterSort";
	public static final String F_FILTER_DATEMODE = "filterdmode";
    public static final String F_FILTER_START = "filterStart";
    public static final String F_FILTER_END = "filterEnd";
	public static final String F_FILTER_TAG = "filterTag";
    public static final String F_FILTER_BOOK = "filterBook";
	public static final String F_FILTER_CREDIT = "filterCredit";
    public static final String F_FILTER_SHOWHEADER = "showHeader";
    public static final String F_FILTER_EXCLUDEFUTUREITEMS = "excludeFutureItems";
	
	
    public static final String F_BOOK_ID = "bookId";
    public static final String F_BOOK_ORDER = "bookOrder";
	public static final String F_BOOK_ISDEFAULT = "bookisDefault";
	public static final String F_BOOK_AGGRIGATE = "bookAggrigate";
	/**
	 * createBook and updateBook derive this value from isCredit first, then isGroup, so a book
	 * flagged as both is stored as 1.
	 */
	public static final String F_BOOK_CREDIT = "bookCredit";   // integer 0=default book 1=credit book 2 = group book;
	public static final String F_BOOK_CR_CLOSE = "bookCreditClose";
	public static final String F_BOOK_CR_PAYMONTH = "bookCreditPayMonth";  // 0 this month 1 next month
	public static final String F_BOOK_CR_PAYDATE = "bookCreditPayDate";
	public static final String F_BOOK_CR_AUTO = "bookCreditAuto";  // integer boolean
	public static final String F_BOOK_CR_AUTOBOOK = "bookCreditAutoBook";  // integer bookId
	public static final String F_BOOK_LIGHTCOLOR = "bookLightColor";  // boolean
	public static final String F_BOOK_COMMONTAG = "bookCommonTag";  // boolean
	public static final String F_BOOK_SIMPLECREDIT = "bookSimpleCredit";  // boolean
    
    public static final String F_NAME = "name";
    public static final String F_BOOK = "book";
    public static final String F_BOOKCUR = "bookCurrency";
	public static final String F_BOOKNAME = "bookName";
	public static final String F_BOOKTHEME = "bookTheme";
	public static final String F_BOOK_PAYMENT = "bookPayment";
    
	/**
	 * Preferred handle; getReadOnlyDB returns it whenever it is open, and getWritableDB closes the
	 * read-only handle before returning it.
	 */
	private SQLiteDatabase writableDB;
	private SQLiteDatabase readOnlyDB;
	
	private boolean mReminderMode;
	/**
	 * While true, close() returns at once and leaves every cursor and handle open.
	 */
	public boolean lock = false;
	
	private Context mAppContext;
	private String mPath = null;
	/**
	 * Set only by setCurFilter; execQuery, the total and daily queries and getHasRecordMap all
	 * dereference it, so it must be set before they run.
	 */
	private FilterRecord mCurFilter;

	/**
	 * Filled by updateTotal for the current filter and returned by the plain getters further down.
	 */
	private double mTotalIncome;
	private double mTotalSpend;
	private double mTotalCreditSpend;
	
	private double mTotalCreditRepayments;
	private double mTotalCreditRepaymentsIncome;
	
	/**
	 * Income minus spending from the epoch up to the day before the filter's start; stays 0 when
	 * the filter has no date range.
	 */
	private double mPrevBalance;
    private double mPrevRepayments;
    private double mPrevRepaymentsIncome;
	/**
	 * Read from the "ExcludeCredit" preference only in execQuery; getTotal and getSelectionStr use
	 * whatever value the last execQuery left, false before the first one.
	 */
	private boolean excludeCredit;

	public static final boolean isSD = true;
	/**
	 * Result of the last execQuery, owned by this object and closed in close().
	 */
	private Cursor mRecordCursor;
	private Cursor mTotalByTagsCursor;
	private Cursor mTotalByCategoryCursor;

	private static AccData mInstance = null;
	private Cursor mDailyExpenseCursor;
	private Cursor mDailyIncomeCursor;
	/**
	 * The prev* fields hold the cursor a query just replaced, so a view still reading it can
	 * finish; closePrevCursors closes them.
	 */
	private Cursor prevTotalByTagsCursor;
	private Cursor prevTotalByCategoryCursor;
	private Cursor prevDailyExpenseCursor;
	private Cursor prevDailyIncomeCursor;
	/**
	 * Daily sums keyed by the DB date string over a range one month wider on each side than the
	 * filter, filled by execDailyTotalQuery.
	 */
	private Map<String, Double> mDailyExpenseMap;
	private Map<String, Double> mDailyIncomeMap;
	
	/**
	 * Keeps the application context so the shared instance does not hold a caller's context; the
	 * path is fixed here, so a change of free or paid mode only takes effect after close() and a
	 * new getInstance.
	 */
	private AccData(Context context) {
		mAppContext = context.getApplicationContext();
		mPath = getDBPath(mAppContext);
		writableDB = getWritableDB();
		Log.v(TAG, "DB Version = " + writableDB.getVersion());
	}
	
	/**
	 * Not synchronized; the first caller's context builds the instance, and close() clears it so
	 * the next call reopens the database.
	 */
	public static AccData getInstance(Context context) {
		if (mInstance == null) {
			Log.i(TAG, "IN: newInstance");
			mInstance = new AccData(context);
		}else{
			Log.i(TAG, "IN: newInstance - reuse instance");
		}
		return mInstance;
	}
	
	public static boolean hasInstance(){
		return mInstance != null;
	}
	
	/**
	 * Returns the cached writable handle when open; otherwise opens the file, creating it with the
	 * current version and full schema when it is missing, then runs onUpgrade for older files.
	 */
	private SQLiteDatabase getWritableDB() {
		// Close a read-only handle before using the writable one.
		if(readOnlyDB != null && readOnlyDB.isOpen()){
			readOnlyDB.close();
		}
		if (writableDB != null && writableDB.isOpen()) {
			return writableDB;
		} else {
			File dbFile = new File(mPath);
			if (dbFile.exists()) {
				// OPEN_READWRITE opens the existing file without creating it.
				writableDB = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);
			} else {
				// The database does not exist yet: create it.
				writableDB = SQLiteDatabase.openDatabase(mPath, null,
						SQLiteDatabase.CREATE_IF_NECESSARY);
				// The version is set before onCreate, so the check below sees SQLITEVER and a new
				// file skips onUpgrade.
				writableDB.setVersion(SQLITEVER);
				// The field is already assigned here, so the helpers onCreate calls reach this
				// same handle through getWritableDB; onCreate opens a nested transaction inside
				// this one.
				writableDB.beginTransaction();
				onCreate(writableDB);
				writableDB.setTransactionSuccessful();
				writableDB.endTransaction();
			}
			int ver = writableDB.getVersion();
			if(ver < SQLITEVER){
				onUpgrade(writableDB, ver, SQLITEVER);
			}
            // Reopens the handle if the create or upgrade steps left it closed, so callers always
            // receive an open database.
            if(!writableDB.isOpen()){
                writableDB = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);
            }
			return writableDB;
		}
	}
	/**
	 * False when no writable handle is open, so getReadOnlyDB then falls through to its other
	 * cases.
	 */
	private boolean inTransaction(){
		boolean res = false;
		if (writableDB != null && writableDB.isOpen()) {
			res = writableDB.inTransaction();
		} 
		return res;
	}

	public SQLiteDatabase getReadOnlyDB() {
		// Return WritableDb if one exists.  This will allow to query from 
		// a writable DB even if we are transaction mode.
		if (inTransaction()) {
			return getWritableDB();
		}
		// The constructor opens the writable handle, so this branch serves almost every call; the
		// read-only handle below is used only after that handle has been closed.
		if(writableDB != null && writableDB.isOpen()){
			return writableDB;
		} 
		if (readOnlyDB != null && readOnlyDB.isOpen()) {
			return readOnlyDB;
		}
		// Opened only when no writable handle is open; the next getWritableDB call closes it
		// again.
		readOnlyDB = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY);
		return readOnlyDB;
	}
	
	public void closeReadOnlyDB(){
		if(readOnlyDB != null && readOnlyDB.isOpen()){
			readOnlyDB.close();
		}
	}
	
	/**
	 * Version the file had at the start of the last onUpgrade, kept for callers.
	 */
	public int oldVersion;

	/**
	 * Each step moves the local oldVersion forward so the next step runs too: a version 3 file
	 * runs the 3, 4, 5 and 6 steps in that order and ends at SQLITEVER. All ALTERs share one
	 * transaction, so an exception rolls them all back and leaves the old version for the next
	 * open. The data fix-ups flagged by exec3 and exec4 run after the transaction ends, each
	 * inside its own try.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql;
		Log.i(TAG,"onUpgrade: from "+ oldVersion +" to "+ newVersion);
		
		this.oldVersion = oldVersion;
		boolean exec3 = false;
		boolean exec4 = false;
		db.beginTransaction();
		try{
			if (oldVersion == 1) {
				sql = "alter table " + FILTER_TABLE + " ADD " + F_FILTER_SHOWHEADER
						+ " Integer not null default 1";
				db.execSQL(sql);
				oldVersion = 2;
			}
			if (oldVersion == 2) {
				sql = "alter table " + FILTER_TABLE + " ADD " + F_FILTER_EXCLUDEFUTUREITEMS
						+ " Integer not null default 1";
				db.execSQL(sql);
				sql = "alter table " + TAG_TABLE + " ADD " + F_FAVORITE_TAG
						+ " Integer not null default 1";
				db.execSQL(sql);
				sql = "alter table " + CAT_TABLE + " ADD " + F_FAVORITE_CAT
						+ " Integer not null default 1";
				db.execSQL(sql);
				oldVersion = 3;
			}
			if (oldVersion == 3) {
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_ORDER
						+ " Integer not null default 0";
				db.execSQL(sql);
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_PAYMENT
						+ " Integer not null default 0";
				db.execSQL(sql);
				oldVersion = 4;
				// Book order values can only be filled in once the column exists, so
				// setInitialBookOrder runs after commit.
				exec3 = true;
			}
			if (oldVersion == 4) {
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_CREDIT
						+ " Integer not null default 0";
				db.execSQL(sql);
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_CR_CLOSE + " Integer";
				db.execSQL(sql);
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_CR_PAYMONTH + " Integer";
				db.execSQL(sql);
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_CR_PAYDATE + " Integer";
				db.execSQL(sql);
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_CR_AUTO + " Integer";
				db.execSQL(sql);
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_CR_AUTOBOOK + " Integer";
				db.execSQL(sql);
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_LIGHTCOLOR + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_CREDIT_YEAR + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_CREDIT_MONTH + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_CREDIT_EXCLUDE + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_CREDIT_AUTOPAY + " Integer";
				db.execSQL(sql);
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_COMMONTAG + " Integer";
				db.execSQL(sql);
				sql = "alter table " + BOOK_TABLE + " ADD " + F_BOOK_SIMPLECREDIT + " Integer";
				db.execSQL(sql);
				oldVersion = 5;
				exec4 = true;
			}
			if (oldVersion == 5) {
				// Set first so this step hands on to the 6 step below in the same call.
				oldVersion = 6;
				sql = "alter table " + ACC_TABLE + " ADD " + F_FIXEDID + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_OCCURRANCE + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_OCCURRANCE_MONTHVALUE + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_OCCURRANCE_DAYVALUE + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_OCCURRANCE_ADJUST + " Integer";
				db.execSQL(sql);
				
				sql = "alter table " + ACC_TABLE + " ADD " + F_FIXED_YEAR + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_FIXED_MONTH + " Integer";
				db.execSQL(sql);
				sql = "alter table " + ACC_TABLE + " ADD " + F_FIXED_DATE + " Integer";
				db.execSQL(sql);
				
				// Creates the fixed table with the full current column set, so no later ALTER has
				// to touch it.
				createFixedTable(db);
			}
			if (oldVersion == 6) {
				oldVersion = 7;
				Log.i(TAG,"upgrading DB: 6 to 7");
				sql = "alter table " + CAT_TABLE + " ADD " + F_CAT_ORDER
						+ " Integer not null default 0";
				db.execSQL(sql);
			}
			// Written only if every statement succeeded; on an exception the catch skips it and
			// the rollback discards it.
			db.setVersion(SQLITEVER);
			db.setTransactionSuccessful();
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			db.endTransaction();
		}
		// Numbers the existing books 0, 1, 2 in cursor order.
		if(exec3) {
			try{
				setInitialBookOrder();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		// Light theme, pair-book links, the shared tag and category set and the credit categories
		// are filled in for data created before the 4 step.
		if(exec4) {
			try{
				setInitialTheme();
				setInitialPairBook();
				initCommonTags();
				setInitialCreditTags();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

    public static final String F_CAT_ORDER = "catOrder";
    public static final String F_IS_INCOME_CAT = "isIncomeCat";

	/**
	 * Credit books get the credit withdraw and deposit categories; all other books get the passive
	 * pair that marks them as the paying side.
	 */
	private void setInitialCreditTags() {
		Cursor c = getBookCursor();
		while(c.moveToNext()){
			BookRecord book = new BookRecord(c);
			if(book.isCredit){
				createCreditTags(book, false);
			} else {
				createCreditTags(book, true);
			}
		}
		c.close();
	}

	/**
	 * Book id 0 holds the shared set used by every book with commonTag; tags come first because
	 * initCategory looks up each category's tag by name.
	 */
	private void initCommonTags() {
		initTag(null);
		initCategory(null);
	}

	/**
	 * Tables are created before the filters and the shared tags and categories are written; when
	 * called from getWritableDB this transaction nests inside the one opened there.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try{
			createBookTable(db);
			createAccRecordTable(db);
			createFixedTable(db);
			createCategoryTable(db);
			createTagTable(db);
			createCurrencyTable(db);
			createFilterTable(db);
			initFilterset();
			initCommonTags();
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * Records point at F_BOOK_ID (from Util.generateLongId), not at _id; the unique name makes a
	 * duplicate name fail the insert in createBook.
	 */
	private void createBookTable(SQLiteDatabase db) {
		String sql = "create table " + BOOK_TABLE + " ("
			+ F_ID + " integer primary key, "
			+ F_BOOK_ID + " integer not null unique, "
			+ F_BOOKNAME + " text not null unique, "
			+ F_BOOKCUR + " text not null, "
			+ F_BOOKTHEME + " text, "
			+ F_BOOK_ISDEFAULT + " integer not null, "
			+ F_BOOK_AGGRIGATE + " text, "
			+ F_BOOK_ORDER + " integer not null, "
			+ F_BOOK_PAYMENT + " integer not null, "
			+ F_BOOK_CREDIT + " integer not null, "
			+ F_BOOK_CR_CLOSE + " integer, "
			+ F_BOOK_CR_PAYMONTH + " integer, "
			+ F_BOOK_CR_PAYDATE + " integer, "
			+ F_BOOK_CR_AUTO + " integer, "  
			+ F_BOOK_CR_AUTOBOOK + " integer, "
			+ F_BOOK_LIGHTCOLOR + " integer, "
			+ F_BOOK_COMMONTAG + " integer, "
			+ F_BOOK_SIMPLECREDIT + " integer"
			+ ");";
		Log.d(TAG, "Creating PREFERENCE_TABLE: " + sql);
		db.execSQL(sql);
	}

	private void createAccRecordTable(SQLiteDatabase db) {
		createAccRecordTable(db, ACC_TABLE);
	}

	private void createFixedTable(SQLiteDatabase db) {
		createAccRecordTable(db, FIXED_TABLE);
	}

	/**
	 * The record table and the fixed table share this layout, so AccRecord2 and fillValues serve
	 * both.
	 */
	private void createAccRecordTable(SQLiteDatabase db, String tabletype) {
		String sql = "create table " + tabletype + " ("
                	+ F_ID + " integer primary key, "
					+ F_BOOK + " integer not null, "
					+ F_CATEGORY + " integer not null, "
                	+ F_IS_INCOME + " integer not null, " 
                	+ F_IS_CREDIT + " integer not null, "
                	+ F_CUR + " text not null, "
                	+ F_CUR_RATE + " NUMERIC not null, "
                	+ F_VALUE + " NUMERIC not null, "
                	+ F_TOTAL + " NUMERIC not null, "
                	+ F_DATE + " text not null, "
                	+ F_MEMO + " text, "
                	+ F_PHOTO + " text, "
                	+ F_CREATETIME + " text not null, "
                	+ F_UPDATETIME + " text not null, "
                	+ F_REMINDER + " integer not null, "
                	+ F_TRANSMODE + " integer not null, "
                	+ F_TRANSPAIRBOOK + " text, "
					+ F_TRANSPAIRID + " integer, "
					+ F_CREDIT_YEAR + " integer, "
					+ F_CREDIT_MONTH + " integer, "
					+ F_CREDIT_EXCLUDE + " integer, "
					+ F_CREDIT_AUTOPAY + " integer, "
					
					+ F_FIXEDID + " integer, "
					+ F_OCCURRANCE + " integer, "
					+ F_OCCURRANCE_MONTHVALUE + " integer, "
					+ F_OCCURRANCE_DAYVALUE + " integer, "
					+ F_OCCURRANCE_ADJUST + " integer, "
					
					+ F_FIXED_YEAR + " integer, "
					+ F_FIXED_MONTH + " integer, "
					+ F_FIXED_DATE + " integer "
					 
					+ ");";
		Log.d(TAG, "Creating ACCTable: " + sql);
		db.execSQL(sql);
	}

	/**
	 * Categories with book 0 form the shared set; F_TAG holds a tag _id.
	 */
	private void createCategoryTable(SQLiteDatabase db) {
		String sql = "create table " + CAT_TABLE + " ("
                	+ F_ID + " integer primary key, "
                	+ F_NAME + " text not null, "
                	+ F_IS_INCOME_CAT + " integer not null, "
                	+ F_BOOK + " integer not null, "
                	+ F_TAG + " integer not null, "
                	+ F_FAVORITE_CAT + " integer not null, "
                	+ F_CAT_ORDER + " integer not null"
                	+ ");";
		Log.d(TAG, "Creating CATTable: " + sql);
		db.execSQL(sql);
	}

	private void createTagTable(SQLiteDatabase db) {
		String sql = "create table " + TAG_TABLE + " ("
                	+ F_ID + " integer primary key, "
                	+ F_TAGNAME + " text not null, "
                	+ F_COLOR + " text not null, "
                	+ F_TAG_FILTER + " integer not null, "
                	+ F_IS_INCOME_TAG + " integer not null, "
                	+ F_BOOK + " integer not null, "
                	+ F_TAG_ORDER + " integer, "
                	+ F_FAVORITE_TAG + " integer not null"
                	+ ");";
		Log.d(TAG, "Creating TAGTable: " + sql);
		db.execSQL(sql);
	}

	/**
	 * Locale and country are both unique, and updateCurrency writes the country name into both.
	 */
	private void createCurrencyTable(SQLiteDatabase db) {
		String sql = "create table " + CURRENCY_TABLE + " ("
				+ F_ID + " integer primary key, "
				+ F_CURNAME + " text not null, "
				+ F_LOCALE + " text not null unique, "
				+ F_COUNTRY + " text not null unique, "
				+ F_PRIMARY + " integer not null"
				+ " );";
		db.execSQL(sql);

	}
	/**
	 * Start, end, tag, book and credit lists are stored as text in the formats written by
	 * createFilter and updateFilter.
	 */
	private void createFilterTable(SQLiteDatabase db) {
		String sql = "create table " + FILTER_TABLE + " ("
					+ F_ID + " integer primary key, "
					+ F_FILTER_NAME + " text not null, "
					+ F_FILTER_SORT + " integer not null, "
					+ F_FILTER_DATEMODE + " integer not null, "
					+ F_FILTER_START + " text, "
					+ F_FILTER_END + " text, "
					+ F_FILTER_TAG + " text, "
					+ F_FILTER_BOOK + " text, "
					+ F_FILTER_CREDIT + " text, "
					+ F_FILTER_SHOWHEADER + " integer not null, "
					+ F_FILTER_EXCLUDEFUTUREITEMS + " integer not null "
					+ ");";
		Log.d(TAG, "Creating Filter Table: " + sql);
		db.execSQL(sql);
	}

	/**
	 * Returns the cursor from the last execQuery, or null before the first one.
	 */
	public Cursor getRecordCursor(){
		return mRecordCursor;
	}

	/**
	 * Inner join with the category table, so a record whose category row is missing comes back as
	 * null, the same as a missing id.
	 */
	public AccRecord2 getRecord(int id){
		String sql = String.format(
				"Select *," +
                " %s from %s" +
				" INNER JOIN %s on %s = %s" +
				" where %s = '%s'",
				
				ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				ACC_TABLE, 
				CAT_TABLE,
                ACC_TABLE + "." + F_CATEGORY, 
                CAT_TABLE + "." + F_ID,
				ACC_TABLE + "." + F_ID,
				id
				);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		AccRecord2 record = null;
		if (c.moveToFirst()){
			record = new AccRecord2(c);
		}
		c.close();
		return record;
	}
	
	/**
	 * Same lookup as getRecord against the fixed table.
	 */
	public AccRecord2 getFixedRecord(int id){
		String sql = String.format(
				"Select *," +
                " %s from %s" +
				" INNER JOIN %s on %s = %s" +
				" where %s = '%s'",
				
				FIXED_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				FIXED_TABLE, 
				CAT_TABLE,
                FIXED_TABLE + "." + F_CATEGORY, 
                CAT_TABLE + "." + F_ID,
				FIXED_TABLE + "." + F_ID,
				id
				);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		AccRecord2 record = null;
		if (c.moveToFirst()){
			record = new AccRecord2(c);
		}
		c.close();
		return record;
	}


	/**
	 * In an auto-paying credit book a credit record is first saved with value 0 and the repayment
	 * recomputed, so the period total no longer includes it, and only then is the row deleted.
	 */
	public void deleteRecord(AccRecord2 record) {
		BookRecord book = getBook(record.bookId);
		if(book.isCredit && book.autoPay && record.isCredit){
			record.value = 0;
			record.rate = 1;
			newOrUpdateRecord(record, false, record.id);
			updateCreditAutoPay(record);
		}
		getWritableDB().delete(ACC_TABLE, 
				F_ID + " = ?", 
				new String[] { record.id + "" });
	}

	/**
	 * A null record is ignored.
	 */
	public void deleteFixedRecord(AccRecord2 record) {
		if(record != null){
			getWritableDB().delete(FIXED_TABLE, 
					F_ID + " = ?", 
					new String[] { record.id + "" });
		}
	}

	/**
	 * Reloads mRecordCursor for mCurFilter by joining records to category, tag and book, then
	 * recomputes every total through updateTotal.
	 */
	public void execQuery() {
		Log.v(TAG, "IN execQuery");
		long start = System.currentTimeMillis();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		excludeCredit = pref.getBoolean("ExcludeCredit", false);
		String sqlBase = String.format(
				"Select *," +
                " %s from %s" +
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" INNER JOIN %s ON  %s = %s ",
				ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				ACC_TABLE, 
				CAT_TABLE, 
                F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				F_CATEGORY, 
                CAT_TABLE + "." + F_ID,
				BOOK_TABLE,
				ACC_TABLE + "." + F_BOOK,
				F_BOOK_ID
				);
        String orderBy;
        // 0 and 1 sort by date and id up or down; 2 groups by income flag, tag order and category
        // name with larger amounts first; 3 sorts by income flag then amount descending.
        switch(mCurFilter.sortOrder){
        case FilterRecord.SORTBY_DATE_ASC:
            orderBy = String.format("ORDER BY %s, %s ", F_DATE, ACC_TABLE + "." + F_ID);
            break;
        case FilterRecord.SORTBY_DATE_DESC:
            orderBy = String.format("ORDER BY %s desc, %s desc ", F_DATE, ACC_TABLE + "." + F_ID);
            break;
        case FilterRecord.SORTBY_CATEGOTY:
            orderBy = String.format("ORDER BY %s, %s , %s COLLATE LOCALIZED, %s desc", 
                    F_IS_INCOME, F_TAG_ORDER, F_NAME, F_TOTAL);
            break;
        case FilterRecord.SORTBY_VALUE:
            orderBy = String.format("ORDER BY %s, %s desc ", F_IS_INCOME, F_TOTAL);
            break;
        default:
            orderBy = "";
            break;
        }
        // Plain mode: no cut at today and no month widening, so the list shows the filter's full
        // date range.
        String selectionStr = getSelectionStr(false, false);
        if(mCurFilter.isReminderMode){
        	selectionStr += String.format("AND %s = 1 ", F_REMINDER);
        }
        String sql = sqlBase + selectionStr + orderBy;
		Log.v(TAG, "Query: " + sql);
		mRecordCursor = getReadOnlyDB().rawQuery(sql, null);
		Log.i(TAG, "execQuery rawquery: " + (System.currentTimeMillis() - start)+" mils.");
		start = System.currentTimeMillis();
		updateTotal();
		Log.i(TAG, "execQuery updateTotal: " + (System.currentTimeMillis() - start)+" mils.");
		Log.v(TAG, "OUT execQuery");
	}
	
	
	/**
	 * Sums F_TOTAL over the rows selected by the given filter; SQLite's total() gives 0.0 on no
	 * rows, so an empty selection returns 0. Each clause is joined with "WHERE " the first time
	 * and "AND " afterwards.
	 */
	public double getTotal(FilterRecord filter){
		Log.v(TAG, "IN getTotal");
		String sqlBase = String.format(
				"Select total(%s) from %s" +
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s ",
				F_TOTAL,
				ACC_TABLE, 
				CAT_TABLE, 
				F_TAG,
				TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				F_CATEGORY, 
				CAT_TABLE + "." + F_ID
				);
		double total = 0;
		String conn = "WHERE ";
		String selectionStr = "";
		// The tag-flag clause is added only when some tag of the default book's set (the shared
		// set if it uses common tags) is marked.
		if(getTagFilterCount(getDefaultBook()) > 0){
			selectionStr += String.format(conn + "%s = 1 ", F_TAG_FILTER);
			conn = "AND ";
		}

		if(filter.bookFilter != null && !filter.bookFilter.isEmpty()){
			selectionStr += conn + "(";
			String sep = "";
			for(BookRecord book : filter.bookFilter){
				selectionStr += String.format("%s %s.%s = %s ", 
						sep,
						ACC_TABLE, 
						F_BOOK, 
						book.bookId);
				sep = "OR ";
			}
			selectionStr += ") ";
			conn = "AND ";
		}
		// With two or more books shown, rows of type 1 (and type 2 unless credit is excluded)
		// whose pair book is also shown are dropped, so both halves of a move between shown books
		// leave the sum.
		if(filter.excludePairRecords 
				&& filter.bookFilter != null && filter.bookFilter.size() > 1 	
				){
			selectionStr += String.format("%s not((%s = %s ", 
                    conn,
                    F_TRANSMODE, 
					1
					);
			if(!excludeCredit){
				selectionStr += String.format("or %s = %s ", 
						F_TRANSMODE, 
						2);
			}
			selectionStr += ") AND (";
			String sep = "";
			for(BookRecord book : filter.bookFilter){
				selectionStr += String.format("%s %s = %s ", 
						sep,
						F_TRANSPAIRBOOK, 
						book.bookId);
				sep = "OR ";
			}
			selectionStr += ")) ";
			conn = "AND ";
		}
		// With credit excluded and several books shown, income-side repayment rows are dropped as
		// well.
		if(excludeCredit 
				&& filter.bookFilter != null && filter.bookFilter.size() > 1
				){
			selectionStr += String.format("%s not(%s = %s and %s = 1) ", 
					conn,
					F_TRANSMODE, 
					2,
					F_IS_INCOME
			);
			conn = "AND ";
		}
		// Mode 4 applies no date range; updateTotal turns it into mode 5 when future items are
		// cut.
		if(filter.dateFilterMode != FilterRecord.DATEFILTER_ALL){
			String startStr = Util.formatDBDate(filter.startDate);
			String endStr = Util.formatDBDate(filter.endDate);
			
			selectionStr += String.format(conn + "%s >= '%s' AND %s <= '%s' ", 
					F_DATE,
					startStr,
					F_DATE,
					endStr);
			
			conn = "AND ";
		}
		if(filter.isReminderMode){
			selectionStr += String.format(conn + "%s = 1 ", 
					F_REMINDER);
			conn = "AND ";
		}
		if(filter.isIncome != null){
			selectionStr += String.format(conn + "%s = %s ", 
					F_IS_INCOME,
					filter.isIncome ? 1 : 0);
			conn = "AND ";
		}
		if(filter.isCredit != null){
			selectionStr += String.format(conn + "%s = %s ", 
					F_IS_CREDIT,
					filter.isCredit ? 1 : 0);
			conn = "AND ";
		}
		if(filter.excludeAutoPay){
			selectionStr += String.format(conn + "%s = %s ", 
					F_CREDIT_EXCLUDE,
					0);
			conn = "AND ";
		}
		
		// Limits the sum to expense rows whose credit value equals one of the listed payment ids.
		if(filter.creditFilter != null && !filter.creditFilter.isEmpty()){
			selectionStr += String.format(conn + "%s = 0 ", 
					F_IS_INCOME);
			selectionStr += "AND (";
			String orConn = "";
			for(int payId: filter.creditFilter){
				selectionStr += String.format(orConn + "%s = %s ", 
						F_IS_CREDIT,
						payId);
				orConn = "OR ";
			}
			selectionStr += ") ";
			conn = "AND ";
		}
		
		// Last clause, so conn is not advanced.
		if(filter.isCreditRepayments){
			selectionStr += String.format(conn + "%s = %s", 
					F_TRANSMODE,
					2);
			
		}
		String sql = sqlBase + selectionStr;
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		if(c.moveToFirst()){
			// The column is found by the literal expression text "total(totalvalue)".
			total = c.getDouble(c.getColumnIndex("total("+F_TOTAL+")"));
		}
		c.close();
		Log.v(TAG, "OUT getTotal");
		return total;
	}

	/**
	 * Works on a FilterRecord built from mCurFilter and sets isIncome, isCredit and
	 * isCreditRepayments on it in turn, so each getTotal call picks a different slice of the same
	 * rows.
	 */
	private void updateTotal() {
		Log.v(TAG, "IN updateTotal");
		FilterRecord filter = new FilterRecord(mCurFilter);
		if(filter.excludeFutureItems){
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 23);
			today.set(Calendar.MINUTE, 59);
			today.set(Calendar.SECOND, 59);
			today.set(Calendar.MILLISECOND, 999);
			// With no date range and future items cut, the range becomes the epoch to today
			// 23:59:59.999 under mode 5 so the date clause is applied.
			if(filter.dateFilterMode == FilterRecord.DATEFILTER_ALL){
				filter.dateFilterMode = FilterRecord.DATEFILTER_CUSTOM;
				filter.startDate = Calendar.getInstance();
				filter.startDate.setTimeInMillis(0);
				filter.endDate = today;
			} else {
				if(filter.endDate.after(today))
					filter.endDate = today;
			}
		}
		filter.isIncome = true;
		mTotalIncome = getTotal(filter);
		filter.isIncome = false; 
		// Spend keeps whatever isCredit the view set; the credit spend just below forces it to
		// true.
		mTotalSpend = getTotal(filter);
		filter.isCredit = true;
		mTotalCreditSpend = getTotal(filter);
		
		
		filter.isCredit = false;
        filter.isIncome = false;
		// Repayment sums: type 2 rows on the expense side, then on the income side.
		filter.isCreditRepayments = true;
		mTotalCreditRepayments = getTotal(filter);
		
		filter.isIncome = true;
		mTotalCreditRepaymentsIncome = getTotal(filter);

		// isCredit goes back to the view's setting before the earlier-period sums.
		filter.isCredit = mCurFilter.isCredit;
		filter.isCreditRepayments = false;

		mPrevBalance = mPrevRepayments = mPrevRepaymentsIncome = 0;
		if(filter.dateFilterMode != FilterRecord.DATEFILTER_ALL){
			filter.isIncome = true;
			// endDate must take startDate's value before startDate is reset; for a 1 to 31 March
			// filter the earlier period runs from the epoch to the last day of February.
			filter.endDate.setTimeInMillis(filter.startDate.getTimeInMillis());
			filter.endDate.add(Calendar.DATE, -1);
			filter.startDate.setTimeInMillis(0);
			double prevIncome = getTotal(filter);
			filter.isIncome = false; 
			double prevSpend = getTotal(filter);
			
			filter.isCredit = false;
			filter.isIncome = false;
			filter.isCreditRepayments = true;
			mPrevRepayments = getTotal(filter);
			
			filter.isIncome = true;
			mPrevRepaymentsIncome = getTotal(filter);
			
			// The earlier balance leaves repayments out; callers read them separately through
			// getPrevRepayments and getPrevRepaymentsIncome.
			mPrevBalance = prevIncome - prevSpend;
		}

		Log.v(TAG, "OUT updateTotal");
	}

	/**
	 * Sums each tag's rows under the current filter in total mode, so future items are cut when
	 * the filter asks, grouped by tag name with the largest sum first.
	 */
	public void execTotalByTagQuery(){
		Log.v(TAG, "IN execTotalByTagQuery");
		String sqlBase = String.format(
				"Select %s, %s, %s, %s, %s," +
				" total(%s)" +
				" from %s" +  		
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s ",
				
				F_NAME,
				F_TAGNAME,
				F_COLOR,
				F_IS_INCOME,
				F_IS_CREDIT,
				
				F_TOTAL,
				
				ACC_TABLE, 
				CAT_TABLE, 
                CAT_TABLE + "." + F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				ACC_TABLE + "." + F_CATEGORY, 
                CAT_TABLE + "." + F_ID
				);
				
		String selectionStr = getSelectionStr(true, false);
		if(mCurFilter.isCredit != null){
            selectionStr += String.format("AND %s = %s ",
                    F_IS_CREDIT,
                    mCurFilter.isCredit ? 1 : 0
                    );
		}
		
		String orderAndGroup = String.format("Group by %s Order by total(%s) desc, %s", 
                F_TAGNAME,
                F_TOTAL,
                F_IS_INCOME
                );
        String sql = sqlBase + selectionStr + orderAndGroup;
		Log.v(TAG, "Query: " + sql);
		// The replaced cursor is kept in prevTotalByTagsCursor until closePrevCursors runs.
		prevTotalByTagsCursor = mTotalByTagsCursor;
		mTotalByTagsCursor = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT execTotalByTagQuery");
	}

	/**
	 * Rewinds to before the first row so each caller can loop with moveToNext from the start.
	 */
	public Cursor getTotalByTagCursor(){
		if(mTotalByTagsCursor != null){
			mTotalByTagsCursor.moveToPosition(-1);
		}
		return mTotalByTagsCursor;
	}
	
	/**
	 * Same as the tag totals but grouped by category name and income flag, so one name used for
	 * both income and expense gives two rows.
	 */
	public void execTotalByCategoryQuery(){
		Log.v(TAG, "IN execTotalByTagQuery");
		String sqlBase = String.format(
				"Select %s, %s, %s, %s, %s," +
				" total(%s)" +
				" from %s" +  		
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s ",

				F_NAME,
				F_TAGNAME,
				F_COLOR,
				F_IS_INCOME,
				F_IS_CREDIT,
  
				F_TOTAL,        
				ACC_TABLE, 
				CAT_TABLE, 
                                                
                CAT_TABLE + "." + F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				ACC_TABLE + "." + F_CATEGORY, 
                CAT_TABLE + "." + F_ID
				);
				
		String selectionStr = getSelectionStr(true, false);
		if(mCurFilter.isCredit != null){
            selectionStr += String.format("AND %s = %s ",
                    F_IS_CREDIT,
                    mCurFilter.isCredit ? 1 : 0
                    );
		}
		
		String orderAndGroup = String.format("Group by %s, %s Order by total(%s) desc, %s", 
				F_NAME, 
				F_IS_INCOME,
				F_TOTAL,
				F_IS_INCOME
				);
		
        String sql = sqlBase + selectionStr + orderAndGroup;
		Log.v(TAG, "Query: " + sql);
		prevTotalByCategoryCursor = mTotalByCategoryCursor;
		mTotalByCategoryCursor = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT execTotalByCategoryQuery");

	}
	
	/**
	 * Works on clones, so mCurFilter's own dates never change. Total mode cuts the end at today
	 * 23:59:59.999 when future items are excluded; map mode widens by a month each way, so 1 to 31
	 * March becomes 1 February to 30 April.
	 */
	private String getSelectionStr(boolean totalMode, boolean mapMode){
		Calendar startDate = (Calendar) mCurFilter.startDate.clone();
		Calendar endDate = (Calendar) mCurFilter.endDate.clone();
		if(mCurFilter.dateFilterMode != FilterRecord.DATEFILTER_ALL ){
			if(totalMode && mCurFilter.excludeFutureItems){
				Calendar today = Calendar.getInstance();
				today.set(Calendar.HOUR_OF_DAY, 23);
				today.set(Calendar.MINUTE, 59);
				today.set(Calendar.SECOND, 59);
				today.set(Calendar.MILLISECOND, 999);
					
				if(endDate.after(today))
						endDate = today;
			}
			if(mapMode){
				startDate.add(Calendar.MONTH, -1);
				endDate.add(Calendar.MONTH, 1);
			}
		}
		
		return getSelectionStr(totalMode, mapMode, startDate, endDate);
	}
	
	/**
	 * Builds the shared WHERE text from mCurFilter and the given dates: tag flags, books, pair
	 * exclusion, credit exclusion, date range and credit ids. It has no income, reminder or
	 * auto-pay clauses, and the result starts with "WHERE " when any clause applies.
	 */
	private String getSelectionStr(boolean totalMode, boolean mapMode
			, Calendar startDate, Calendar endDate) {
		String conn = "WHERE ";
		String selectionStr = "";
		if(getTagFilterCount(getDefaultBook()) > 0){
			selectionStr += String.format(conn + "%s = 1 ", F_TAG_FILTER);
			conn = "AND ";
		}

		if(mCurFilter.bookFilter != null && !mCurFilter.bookFilter.isEmpty()){
			selectionStr += conn + "(";
			String sep = "";
			for(BookRecord book : mCurFilter.bookFilter){
				selectionStr += String.format("%s %s.%s = %s ", 
						sep,
						ACC_TABLE, 
						F_BOOK, 
						book.bookId);
				sep = "OR ";
			}
			selectionStr += ") ";
			conn = "AND ";
		}
		if(mCurFilter.excludePairRecords 
				&& mCurFilter.bookFilter != null && mCurFilter.bookFilter.size() > 1 	
				){
			selectionStr += String.format("%s not((%s = %s ", 
                    conn,
                    F_TRANSMODE, 
					1
					);
			if(!excludeCredit){
				selectionStr += String.format("or %s = %s ", 
						F_TRANSMODE, 
						2);
			}
			selectionStr += ") AND (";
			String sep = "";
			for(BookRecord book : mCurFilter.bookFilter){
				selectionStr += String.format("%s %s = %s ", 
						sep,
						F_TRANSPAIRBOOK, 
						book.bookId);
				sep = "OR ";
			}
			selectionStr += ")) ";
			conn = "AND ";
		}
		if(excludeCredit 
				&& mCurFilter.bookFilter != null && mCurFilter.bookFilter.size() > 1
				){
			selectionStr += String.format("%s not(%s = %s and %s = 1) ", 
					conn,
					F_TRANSMODE, 
					2,
					F_IS_INCOME
			);
			conn = "AND ";
		}
		if(mCurFilter.dateFilterMode != FilterRecord.DATEFILTER_ALL){
			String startStr = Util.formatDBDate(startDate);
			String endStr = Util.formatDBDate(endDate);
			
			selectionStr += String.format(conn + "%s >= '%s' AND %s <= '%s' ", 
					F_DATE,
					startStr,
					F_DATE,
					endStr);
			
			conn = "AND ";
		}
		// Last clause, so conn is not advanced.
		if(mCurFilter.creditFilter != null && !mCurFilter.creditFilter.isEmpty()){
			selectionStr += String.format(conn + "%s = 0 ", 
					F_IS_INCOME);
			selectionStr += "AND (";
			String orConn = "";
			for(int payId: mCurFilter.creditFilter){
				selectionStr += String.format(orConn + "%s = %s ", 
						F_IS_CREDIT,
						payId);
				orConn = "OR ";
			}
			selectionStr += ") ";
		}
		return selectionStr;
	}
	
	/**
	 * Rewinds like getTotalByTagCursor before handing the cursor out.
	 */
	public Cursor getTotalByCategoryCursor(){
		if(mTotalByCategoryCursor != null){
			mTotalByCategoryCursor.moveToPosition(-1);
		}
		return mTotalByCategoryCursor;
	}

	public Cursor getDailyExpenseCursor() {
		return mDailyExpenseCursor;
	}

	public Cursor getDailyIncomeCursor() {
		return mDailyIncomeCursor;
	}

	
	public Map<String, Double> getDailyExpenseMap() {
		return mDailyExpenseMap;
	}

	public Map<String, Double> getDailyIncomeMap() {
		return mDailyIncomeMap;
	}

	/**
	 * The display cursors cover the filter's range; the two map cursors use map mode, are read
	 * into date-keyed maps and closed here, while the display cursors stay owned by this object.
	 */
	public void execDailyTotalQuery() {
		prevDailyExpenseCursor = mDailyExpenseCursor;
		prevDailyIncomeCursor = mDailyIncomeCursor;

		mDailyExpenseCursor = getDailyRecords(false, false);
		mDailyIncomeCursor = getDailyRecords(true, false);
		
		Cursor mapExpenseCursor = getDailyRecords(false, true);
		Cursor mapIncomeCursor = getDailyRecords(true, true);
		
		mDailyExpenseMap = new HashMap<String, Double>();
		while(mapExpenseCursor.moveToNext()){
			String date = mapExpenseCursor.getString(mapExpenseCursor.getColumnIndex(F_DATE));
			// One row per date because getDailyRecords groups by date, so put never overwrites a
			// value.
			double value= mapExpenseCursor.getDouble(mapExpenseCursor.getColumnIndex("SUM(" + F_TOTAL + ")"));
			mDailyExpenseMap.put(date, value);
		}
		mapExpenseCursor.close();

		mDailyIncomeMap = new HashMap<String, Double>();
		while(mapIncomeCursor.moveToNext()){
			String date = mapIncomeCursor.getString(mapIncomeCursor.getColumnIndex(F_DATE));
			double value= mapIncomeCursor.getDouble(mapIncomeCursor.getColumnIndex("SUM(" + F_TOTAL + ")"));
			mDailyIncomeMap.put(date, value);
		}
		mapIncomeCursor.close();
	}
	
	/**
	 * Sums F_TOTAL per date for income or expense; only the expense side honours the view's
	 * isCredit setting.
	 */
	private Cursor getDailyRecords(boolean isIncome, boolean mapMode) {
		Log.v(TAG, "IN getDailyRecords");
		String sqlBase = String.format(
				"Select *," +
				" SUM(%s)" +
				" from %s" +  		
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s ",

				F_TOTAL,
				
				ACC_TABLE, 
				CAT_TABLE, 
				F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				F_CATEGORY, 
                CAT_TABLE + "." + F_ID
				);
		
		String selectionStr = getSelectionStr(false, mapMode);
        String conn = "AND ";
		
        if(!isIncome){
            if(mCurFilter.isCredit != null){
                selectionStr += String.format(conn + "%s = %s ",
                        F_IS_CREDIT,
                        mCurFilter.isCredit ? 1 : 0
                        );
                conn = "AND ";
            }
        }

        selectionStr += String.format(conn + "%s = %s ",
                F_IS_INCOME,
                isIncome ? 1 : 0
                );
        String sql = sqlBase + selectionStr + "GROUP BY "+ F_DATE;
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getDailyRecords");
		return c;
	}

	/**
	 * The long argument is matched against the creation timestamp column, not _id; when no row has
	 * that timestamp the record is inserted as new. The literal 0 is an int, so those calls reach
	 * the int overload below.
	 */
	public long newOrUpdateRecord(AccRecord2 record, boolean isNew, long recordId) {
			if (isNew)
				return newOrUpdateRecord(record, true, 0);
			else{
				String sql = String.format(
						"Select *, %s from %s" +
						" INNER JOIN %s on %s = %s" +
						" where %s = %s",
						ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
						ACC_TABLE, 
						CAT_TABLE,
		                ACC_TABLE + "." + F_CATEGORY, 
		                CAT_TABLE + "." + F_ID,

						F_CREATETIME,
						recordId
						);
				Cursor c = getReadOnlyDB().rawQuery(sql, null);
				AccRecord2 existRecord = null;
				if (c.moveToFirst()){
					existRecord = new AccRecord2(c);
				}
				c.close();
				if (existRecord == null)
					return newOrUpdateRecord(record, true, 0);
				else
					return newOrUpdateRecord(record, false, existRecord.id);
			}
		}
	
	/**
	 * Inserts or updates a row in the record table, returning the new row id, -1 on a failed
	 * validation or insert, or the number of rows updated. After a successful write it recomputes
	 * the repayment for the record's credit book.
	 */
	public long newOrUpdateRecord(AccRecord2 record, boolean isNew, int id) {
		Log.v(TAG, "IN newOrUpdateRecord");
		long res;
		if (!validiate(record)) {
			res = -1;
		} else {
			ContentValues values = fillValues(record);
			Calendar now = Calendar.getInstance();
			if (isNew) {
				Log.v(TAG, "Insert New Recored");
				// A 1 ms pause keeps creation timestamps distinct between back-to-back inserts,
				// since the long overload and updateRecord use that timestamp to find a row.
				try{
					Thread.sleep(1);
				} catch (InterruptedException e){};
				values.put(F_CREATETIME, String.format("%d", now.getTimeInMillis()));
				values.put(F_UPDATETIME, String.format("%d", now.getTimeInMillis()));
				res = getWritableDB().insert(ACC_TABLE, "", values);
				Log.v(TAG, "accDB.insert returned id: " + res);
			} else {
				Log.v(TAG, "Update Recored id=" + id);
				values.put(F_UPDATETIME, String.format("%d", now.getTimeInMillis()));
				String whereClause = F_ID + " = ?";
				String[] whereArgs = { String.valueOf(id) };
				res = getWritableDB().update(ACC_TABLE, values, whereClause, whereArgs);

				Log.v(TAG, "accDB.update returned num of rows: " + res);
			}
			// Runs after both insert and update; updateCreditAutoPay returns at once for books
			// that are not auto-paying credit books and for type 2 records.
			updateCreditAutoPay(record);
			Log.v(TAG, "OUT newOrUpdateRecord");
		}
		return res;
	}

	/**
	 * Fixed-table counterpart of the int overload; a new row gets its creation time as F_FIXEDID,
	 * and the repayment is not recomputed.
	 */
	public long newOrUpdateFixedCostRecord(AccRecord2 record, boolean isNew, int id) {
			Log.v(TAG, "IN newOrUpdateFixedCostRecord");
			long res;
			if (!validiate(record)) {
				res = -1;
			} else {
				ContentValues values = fillValues(record);
				Calendar now = Calendar.getInstance();
				if (isNew) {
					Log.v(TAG, "Insert New Recored");
					try{
						Thread.sleep(1);
					} catch (InterruptedException e){};
					values.put(F_CREATETIME, String.format("%d", now.getTimeInMillis()));
					values.put(F_UPDATETIME, String.format("%d", now.getTimeInMillis()));
					// Replaces the record's own fixedId from fillValues on insert; an update keeps
					// the record's value.
					values.put(F_FIXEDID, String.format("%d", now.getTimeInMillis())); 
					res = getWritableDB().insert(FIXED_TABLE, "", values);
					Log.v(TAG, "accDB.insert returned id: " + res);
				} else {
					Log.v(TAG, "Update Recored id=" + id);
					values.put(F_UPDATETIME, String.format("%d", now.getTimeInMillis()));
					String whereClause = F_ID + " = ?";
					String[] whereArgs = { String.valueOf(id) };
					res = getWritableDB().update(FIXED_TABLE, values, whereClause, whereArgs);
	
					Log.v(TAG, "accDB.update returned num of rows: " + res);
				}
				Log.v(TAG, "OUT newOrUpdateFixedCostRecord");
			}
			return res;
	}


	/**
	 * Recomputes the repayment pair for the billing period holding record.date. Type 2 records are
	 * skipped, so writing the repayment rows below does not call this method again.
	 */
	private void updateCreditAutoPay(AccRecord2 record) {
		BookRecord book = getBook(record.bookId); 
		if(book == null 
				|| !book.isCredit 
				|| !book.autoPay 
				|| record.transMode == 2
				){
			return;
		}
		
		FilterRecord filter = new FilterRecord();
		filter.bookFilter = new ArrayList<BookRecord>();
		filter.bookFilter.add(book);
		filter.excludeFutureItems = false;
		filter.excludePairRecords = true;
		filter.isIncome = false;
		filter.isCredit = true;
		filter.isReminderMode = false;
		filter.dateFilterMode = FilterRecord.DATEFILTER_MONTH;
		filter.tagFilter = null;
		filter.excludeAutoPay = true;
		// A closing day of 14 gives 15 and passes 16 to Util.getPeriod; a closing day of 30 gives
		// 31, wraps to 0 and passes 1.
		int startDay = book.creditClose + 1;
		if(startDay == 31) startDay = 0;
		Util.getPeriod(mAppContext, filter, record.date, startDay + 1, false);
		
		// The period's start year and month key the repayment record through F_CREDIT_YEAR and
		// F_CREDIT_MONTH.
		int year = filter.startDate.get(Calendar.YEAR);
		int month = filter.startDate.get(Calendar.MONTH);
		AccRecord2 paymentRecord = getOrCreateAutoPayRecord(book, year, month, filter.endDate);
		if(paymentRecord.creditAutoPay){
			// This resets every tag's filter flag in the table, so the sums are not narrowed by
			// tags, and the view's tag selection stays cleared until setCurFilter runs again.
			clearAllTagFilters();
			double total = getTotal(filter);
			filter.isIncome = true;
			double totalIncome = getTotal(filter);
			// Credit expenses minus credit refunds in the period, both with excludeAutoPay set;
			// 12000 spent and 2000 refunded gives 10000.
			paymentRecord.value = total - totalIncome;
			// A period that sums to zero keeps no repayment: both halves are deleted.
			if(paymentRecord.value == 0){
				AccRecord2 pairRecord = getPairRecord(paymentRecord);
				if(pairRecord != null){
					deleteRecord(pairRecord);
				}
				deleteRecord(paymentRecord);
			} else {
				newOrUpdateRecord(paymentRecord, false, paymentRecord.id);
				AccRecord2 pairRecord = getPairRecord(paymentRecord);
				if(pairRecord!=null){
					pairRecord.value = total - totalIncome;
					newOrUpdateRecord(pairRecord, false, pairRecord.id);
				}
			}
		}
	}
	

	/**
	 * Returns the first type 2 record of the book for that year and month, or null when there is
	 * none.
	 */
	public AccRecord2 getAutoPayRecord(BookRecord book, int year, int month) {
		String sqlBase = String.format(
				"Select *," +
                " %s from %s" +
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" INNER JOIN %s ON  %s = %s ",
				ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				ACC_TABLE, 
				CAT_TABLE, 
                                                
                F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				F_CATEGORY, 
                CAT_TABLE + "." + F_ID,
				BOOK_TABLE,
				ACC_TABLE + "." + F_BOOK,
				F_BOOK_ID
				);
		String selString = 
				String.format(" Where %s = %s and %s = %s and %s = %s and %s = %s"
						, F_TRANSMODE
						, 2
						, F_BOOK_ID
						, book.bookId
						, F_CREDIT_YEAR
						, year
						, F_CREDIT_MONTH
						, month
						);
		Cursor c = getReadOnlyDB().rawQuery(sqlBase + selString, null);
		AccRecord2 record = null;
		if(c.moveToNext()){
			record = new AccRecord2(c);
		}
		c.close();
		return record;
	}

	/**
	 * Returns the book's repayment record for the year and month, creating it first when missing.
	 * A new repayment is two rows with value 0 that share a pair id from the current time: income
	 * in the credit book and expense in the auto-pay book.
	 */
	private AccRecord2 getOrCreateAutoPayRecord(BookRecord book, int year, int month, Calendar endDate) {
		String sqlBase = String.format(
				"Select *," +
                " %s from %s" +
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" INNER JOIN %s ON  %s = %s ",
				ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				ACC_TABLE, 
				CAT_TABLE, 
                                                
                F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				F_CATEGORY, 
                CAT_TABLE + "." + F_ID,
				BOOK_TABLE,
				ACC_TABLE + "." + F_BOOK,
				F_BOOK_ID
				);
		String selString = 
				String.format(" Where %s = %s and %s = %s and %s = %s and %s = %s"
						, F_TRANSMODE
						, 2
						, F_BOOK_ID
						, book.bookId
						, F_CREDIT_YEAR
						, year
						, F_CREDIT_MONTH
						, month
						);
		Cursor c = getReadOnlyDB().rawQuery(sqlBase + selString, null);
		boolean isNew = true;
		AccRecord2 record;
		if(c.moveToNext()){
			//自動引き落としレコード存在
			record = new AccRecord2(c);
			isNew = false;
		} else {
			//自動引き落としレコード不在・新規作成
			record = new AccRecord2();
			record.categoryName = mAppContext.getString(R.string.CreditWithdrawCategory);
			record.currency = book.currencyCode;
			Calendar date = Calendar.getInstance();
			date.setTime(endDate.getTime());
			// The pay date is endDate moved by creditPayMonth months, on day creditPayDate plus
			// one, lowered to the month's last day when that month is shorter, then moved by
			// Util.moveToNextBizDay.
			date.add(Calendar.MONTH, book.creditPayMonth);
			int payDay = book.creditPayDate + 1;
			int eom = Util.getEOM(date);
			if(eom < payDay){
				payDay = eom;
			}
			date.set(Calendar.DATE, payDay);
			Util.moveToNextBizDay(date);
			record.date = date;
			record.isIncome = true;
			// Calendar months are 0 based, so month plus one is shown.
			record.memo = String.format(mAppContext.getString(R.string.CreditPayMemo), month + 1, year);
			record.value = 0;
			record.rate = 1;
			record.transMode = 2;
			record.transPairBook = book.autoPayBookId;
			long pid = System.currentTimeMillis();
			record.transPairId = pid;
			record.bookId = book.bookId;
			record.creditYear = year;
			record.creditMonth = month;
			record.creditAutoPay = true;
			newOrUpdateRecord(record, true, 0);
			AccRecord2 pairRecord = new AccRecord2();
			pairRecord.categoryName = mAppContext.getString(R.string.PassiveCreditWithdrawCategory);
			pairRecord.currency = book.currencyCode; 
			// Both halves share one Calendar; fillValues only formats it, so they are stored with
			// the same date.
			pairRecord.date = date;
			pairRecord.isIncome = false;
			pairRecord.memo = String.format(mAppContext.getString(R.string.CreditPayMemo), month + 1, year);
			pairRecord.value = 0;
			pairRecord.rate = 1;
			pairRecord.transMode = 2;
			pairRecord.transPairBook = book.bookId;
			pairRecord.transPairId = pid;
			pairRecord.bookId = book.autoPayBookId;
			pairRecord.creditYear = year;
			pairRecord.creditMonth = month;
			pairRecord.creditAutoPay = true;
			newOrUpdateRecord(pairRecord, true, 0);
		}
		c.close();
		// A new record has no id until it is read back; the query filters on the credit book, so
		// the income half is returned.
		if(isNew){//先の新規作成した場合、もう一度取得する。
			c = getWritableDB().rawQuery(sqlBase + selString, null);
			record = null;
			if(c.moveToNext()){
				record = new AccRecord2(c);
			}
			c.close();
		}
		return record;
	}
	
	/**
	 * Matches the row by creation timestamp and skips validation and the repayment update; the
	 * update time is stored as a number here rather than formatted text.
	 */
	public long updateRecord(AccRecord2 record, long recordId) {
		Log.v(TAG, "IN updateRecord");
		long res;
		ContentValues values = fillValues(record);
		values.put(F_UPDATETIME, Calendar.getInstance().getTimeInMillis());
		String whereClause = F_CREATETIME + " = ?";
		String[] whereArgs = { String.valueOf(recordId) };
		res = getWritableDB().update(ACC_TABLE, values, whereClause, whereArgs);
		Log.v(TAG, "OUT updateRecord");
		return res;
	}
	
	/**
	 * Only an empty category name is rejected.
	 */
	private boolean validiate(AccRecord2 record) {
		Log.v(TAG, "IN validiate");
		if (record.categoryName.equals("")) {
			Log.e(TAG, "Validation Failed");
			return false;
		} else {
			Log.v(TAG, "OUT validiate");
			return true;
		}
	}


	/**
	 * Finds every type 1 record's other half and writes each half's book id into the other's
	 * pair-book column; a pair is reached twice, once from each half, and ends with the same
	 * values.
	 */
	public void setInitialPairBook() {
		String sql = String.format(
				"Select *," +
                " %s from %s" +
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" where %s = %s",
				ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				ACC_TABLE, 
				CAT_TABLE, 
                                                
                F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				F_CATEGORY, 
                CAT_TABLE + "." + F_ID,
				BOOK_TABLE,
				ACC_TABLE + "." + F_BOOK,
				F_BOOK_ID,
				F_TRANSMODE,
				1
				);
		Cursor c = getWritableDB().rawQuery(sql, null);
		while(c.moveToNext()){
			AccRecord2 record = new AccRecord2(c);
			AccRecord2 pair = getPairRecord(record);
			if(pair != null){
				record.transPairBook = pair.bookId;
				newOrUpdateRecord(record, false, record.id);
				pair.transPairBook = record.bookId;
				newOrUpdateRecord(pair, false, pair.id);
			}
		}
		c.close();
	}



	/**
	 * Maps a record onto table columns; F_TOTAL is value times rate, so 100 at rate 1.5 stores
	 * 150.
	 */
	private ContentValues fillValues(AccRecord2 record) {
		ContentValues values = new ContentValues();
		values.put(F_VALUE, record.value);
		values.put(F_CUR, record.currency);
		values.put(F_CUR_RATE, record.rate);
		values.put(F_TOTAL, record.value * record.rate);
		values.put(F_DATE, Util.formatDBDate(record.date));
		values.put(F_IS_INCOME, record.isIncome);
		values.put(F_IS_CREDIT, record.isCredit);
		// getCategoryId inserts the category when the name is new, so saving a record can create a
		// category.
		values.put(F_CATEGORY,
				getCategoryId(record.bookId, record.categoryName, record.isIncome).id);
		values.put(F_TRANSMODE, record.transMode);
		values.put(F_TRANSPAIRBOOK, record.transPairBook);
		values.put(F_TRANSPAIRID, record.transPairId);
		values.put(F_BOOK, record.bookId);
		
		values.put(F_CREDIT_YEAR, record.creditYear);
		values.put(F_CREDIT_MONTH, record.creditMonth);
		values.put(F_CREDIT_EXCLUDE, record.creditExclude);
		values.put(F_CREDIT_AUTOPAY, record.creditAutoPay);

		values.put(F_OCCURRANCE, record.occurrance);
		values.put(F_OCCURRANCE_MONTHVALUE, record.occurranceMonth);
		values.put(F_OCCURRANCE_DAYVALUE, record.occurranceDay);
		values.put(F_OCCURRANCE_ADJUST, record.occurranceAdjust);
		values.put(F_FIXEDID, Long.valueOf(record.fixedId));
		values.put(F_FIXED_YEAR, record.fixedYear);
		values.put(F_FIXED_MONTH, record.fixedMonth);
		values.put(F_FIXED_DATE, record.fixedDay);
		
		String memo = record.memo;
		// A null memo leaves the key out, so an update keeps the stored memo.
		if (memo != null)
			values.put(F_MEMO, memo);

		String photoStr = null;
		String[] photos = record.photo;
		// Photo paths are joined with commas, skipping null and "null"; when none remain the
		// column gets an empty string.
		if (photos != null) {
			String sepalator = "";
			for (String photo : photos) {
				if (photo == null || photo.equals("null")) {
					continue;
				}
				if (photoStr == null) {
					photoStr = "";
				}
				photoStr += sepalator + photo;
				sepalator = ",";
			}
			if (photoStr == null){
				values.put(F_PHOTO, "");
			} else {
				values.put(F_PHOTO, photoStr);
			}
		} else {
			values.put(F_PHOTO, "");
		}

		values.put(F_REMINDER, record.reminder);
		return values;
	}
	
	/**
	 * Finds the category by name, book and income flag, creating it with the book's default tag
	 * when absent. Books using common tags and unknown ids map to book 0, the shared set.
	 */
	public CategoryRecord getCategoryId(long bookId, String text, boolean isIncome) {
		Log.v(TAG, "IN getCategoryId");
		BookRecord book = getBook(bookId);
		if(book == null || book.commonTag){
			bookId = 0;
		}
		String sql = String.format("Select * from %s"
				+ " where %s = ?"
				+ " and %s = %s"
                + " and %s = %s",
				CAT_TABLE,
				F_NAME,
				F_BOOK,
				bookId,
                F_IS_INCOME_CAT,
                isIncome ? 1 : 0
				);
		Cursor c = getReadOnlyDB().rawQuery(sql, new String[] { text });
		//Create New Category
		if (c.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put(F_NAME, text);
			values.put(F_TAG, getDefaultTagId(bookId, isIncome));
			values.put(F_IS_INCOME_CAT, isIncome ? 1 : 0);
			values.put(F_BOOK, bookId);
			values.put(F_FAVORITE_CAT, true);
			values.put(F_CAT_ORDER, 0);
			getWritableDB().insert(CAT_TABLE, "", values);
			c.close();
			// Queried again after the insert so the returned record carries the new _id.
			c = getReadOnlyDB().rawQuery(sql, new String[] { text });
		}
		CategoryRecord record = null;
		if (c.moveToFirst()) {
			record = new CategoryRecord(c);
		}
		c.close();
		Log.v(TAG, "OUT getCategoryId");
		return record;
	}
	
	/**
	 * Finds the default tag by name in the book's set, creating it when missing, and returns
	 * column 0, the _id of the first match, or -1.
	 */
	public int getDefaultTagId(long bookId, boolean isIncome){
		Log.v(TAG, "IN getTagId");
		BookRecord book = getBook(bookId);
		if(book == null || book.commonTag){
			bookId = 0;
		}
		String defName = 
				mAppContext.getString( (isIncome) ? R.string.defaultIncomeTag : R.string.defaultTag);
		// The lookup matches name and book only, not the income flag.
		String sql = String.format("Select * from %s where %s = ? and %s = %s",
				TAG_TABLE, F_TAGNAME, F_BOOK, bookId);
		Cursor c = getReadOnlyDB().rawQuery(sql, new String[] { defName });
		if(c.getCount() == 0){//Create New Tag.
			TagRecord tag = new TagRecord();
			tag.bookId = bookId;
			tag.name = defName;
			tag.isIncome = isIncome;
			tag.isFiltered = false;
			tag.color = Color.rgb(33, 33, 33);
			tag.order = 0;
			createNewTag(tag);
			c.close();
			c = getReadOnlyDB().rawQuery(sql, new String[] { defName });
		}
		int id = -1;
		if (c.moveToFirst()) {
			id = (int) c.getLong(0);
		}
		c.close();
		Log.v(TAG, "OUT getCategoryId");
		return id;
	}
	
	/**
	 * Returns true when the tag already exists or was inserted, false on an exception. The new tag
	 * gets order 0 and the others of its book and kind are renumbered from 1, so A 0 and B 1
	 * become N 0, A 1, B 2.
	 */
	public boolean createNewTag(TagRecord tagRecord) {
		boolean res;
		Log.v(TAG, "OUT createNewTag");
		// getTagByName first runs upgradeBookTags, so old tag names are renamed before this check.
		if (getTagByName(getBook(tagRecord.bookId), tagRecord.name) != null) {
			Log.v(TAG, "OUT createNewTag with Already Exists");
			res = true;
		} else {
			long bookId = tagRecord.bookId;
			BookRecord book = getBook(tagRecord.bookId);
			if(book == null || book.commonTag){
				bookId = 0;
			}
			
			ContentValues values = new ContentValues();
			values.put(F_TAGNAME, tagRecord.name);
			values.put(F_COLOR, tagRecord.color);
			values.put(F_TAG_FILTER, tagRecord.isFiltered);
			values.put(F_IS_INCOME_TAG, tagRecord.isIncome );
			values.put(F_TAG_ORDER, 0);
			values.put(F_BOOK, bookId);
			values.put(F_FAVORITE_TAG, true);
			try{
				getWritableDB().insert(TAG_TABLE, "", values);
				Cursor c = getSortedTagCursor(tagRecord.bookId, tagRecord.isIncome, false);
				int pos = 1;
				while(c.moveToNext()){
					if(c.getString(c.getColumnIndex(F_TAGNAME)).equals(tagRecord.name))
						continue;
					ContentValues values1 = new ContentValues();
					values1.put(F_TAG_ORDER, pos);
					String whereClause = F_ID + " = ?";
					String[] whereArgs = { ""+ c.getInt(0) };
					getWritableDB().update(TAG_TABLE, values1, whereClause, whereArgs);
					pos++;
				}
				c.close();
				Log.v(TAG, "OUT createNewTag with Create New");
				res = true;
			} catch (Exception e){
				Log.e(TAG, "Exception while createNewTag");
				e.printStackTrace();
				Log.v(TAG, "OUT createNewTag");
				res = false;
			}
		}
		return res;
	}

	/**
	 * Writes every field of the tag by _id and returns true only when a row changed.
	 */
	public boolean updateTag(TagRecord tag) {
		Log.v(TAG, "IN updateTag");
		long bookId = tag.bookId;
		BookRecord book = getBook(tag.bookId);
		if(book == null || book.commonTag){
			bookId = 0;
		}
		ContentValues values = new ContentValues();
		values.put(F_TAGNAME, tag.name);
		values.put(F_COLOR, tag.color);
		values.put(F_TAG_FILTER, tag.isFiltered);
		values.put(F_IS_INCOME_TAG, tag.isIncome );
		values.put(F_BOOK, bookId);
		values.put(F_TAG_ORDER, tag.order);
		values.put(F_FAVORITE_TAG, tag.isFavorite);
		String whereClause = F_ID + " = ?";
		boolean res = false;
		try{
			int rc = getWritableDB().update(TAG_TABLE, values, whereClause,
					new String[] { "" + tag.id });
			Log.v(TAG, "OUT updateTag: " + rc);
			res = (rc > 0);
		
		} catch (Exception e){
			Log.e(TAG, "Exception while updateTag");
			e.printStackTrace();
			Log.v(TAG, "OUT updateTag");
			res = false;
		}
		return res;
	}

	/**
	 * Refuses while any category still uses the tag. After deleting it renumbers the rest of that
	 * book's tags of the same kind from 0, so orders 0, 1, 2 with 1 deleted become 0, 1.
	 */
	public boolean deleteTag(TagRecord tag) {
		Log.v(TAG, "IN deleteTag");
		String sql = String.format("select * from %s where %s = %s", CAT_TABLE, F_TAG, tag.id);
		Log.v(TAG, "Query(Check Categories): " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		int count = c.getCount();
		c.close();
		if(count > 0){
			Log.d(TAG, "OUT deleteTag with Not Empty");
			return false;
		}
		String whereClause = F_ID + " = ?";
		getWritableDB().delete(TAG_TABLE, whereClause, new String[] { "" + tag.id });
		c = getSortedTagCursor(tag.bookId, tag.isIncome, false);
		int pos = 0;
		while(c.moveToNext()){
			ContentValues values = new ContentValues();
			values.put(F_TAG_ORDER, pos);
			whereClause = F_ID + " = ?";
			getWritableDB().update(TAG_TABLE, values, whereClause, new String[]{"" + c.getInt(0)});
			pos++;
		}
		c.close();
		Log.v(TAG, "OUT deleteTag");
		return true;
	}
	
	/**
	 * Puts the tag at the given position and renumbers the others around it in one transaction.
	 * Moving D among A 0, B 1, C 2, D 3 to position 1 gives A 0, D 1, B 2, C 3.
	 */
	public void setTagOrder(TagRecord tag, int position, boolean incomeMode) {
		Log.v(TAG, "IN setTagOrder");
		Cursor c = null;
		beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(F_TAG_ORDER, position);
			String whereClause = F_ID + " = ?";
			getWritableDB().update(TAG_TABLE, values, whereClause,
					new String[] { "" + tag.id });
			c = getSortedTagCursor(tag.bookId, incomeMode, false);
			int pos = 0;
			while(c.moveToNext()){
				int id = c.getInt(c.getColumnIndex(F_ID));
				// The moved tag keeps its new position; when the running counter reaches that slot
				// it is skipped.
				if(id == tag.id) continue;
				if(pos == position) pos++;
				ContentValues values1 = new ContentValues();
				values1.put(F_TAG_ORDER, pos);
				whereClause = F_ID + " = ?";
				getWritableDB().update(TAG_TABLE, values1, whereClause, new String[]{"" + c.getInt(0)});
				pos++;
			}
			setTransactionSuccessful();
		} finally {
			if(c != null && !c.isClosed()){
				c.close();
			}
			endTransaction();
		}
		Log.v(TAG, "OUT setTagOrder");
	}
	


	/**
	 * Tags of the book's set, or of the shared set for common-tag and unknown books, with expense
	 * tags (flag 0) before income tags, then by order and localized name.
	 */
	public Cursor getSortedTagCursor(long bookId) {
		Log.v(TAG, "IN getSortedTagCursor(bookId)");
		BookRecord book = getBook(bookId);
		String sql = String
				.format("select * from %s where %s = %s order by %s, %s, %s COLLATE LOCALIZED",
						TAG_TABLE, F_BOOK, book == null || book.commonTag ? 0 : bookId, F_IS_INCOME_TAG,
						F_TAG_ORDER, F_TAGNAME);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getSortedTagCursor(bookId)");
		return c;
	}

	/**
	 * Same set limited to one kind, optionally to favourites only, ordered by tag order then
	 * localized name.
	 */
	public Cursor getSortedTagCursor(long bookId, boolean incomeMode, boolean favOnly) {
		Log.v(TAG, "IN getSortedTagCursor(bookId, incomeMode)");
		BookRecord book = getBook(bookId);
		String sql = String.format("select * from %s where %s = %s AND %s = %s ", 
				TAG_TABLE,
				F_BOOK,
				book == null || book.commonTag ? 0 : bookId,
				F_IS_INCOME_TAG,
				incomeMode ? "1" : "0");
		if(favOnly){
			sql += "AND " + F_FAVORITE_TAG + " = 1 ";
		}
		sql += String.format("order by %s, %s COLLATE LOCALIZED" ,
				F_TAG_ORDER, F_TAGNAME);

		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getSortedTagCursor(bookId, incomeMode)");
		return c;
	}

	/**
	 * Not limited by book, since a tag _id already belongs to one set; ordered by category order.
	 */
	public Cursor getCategoryCursorByTag(int tagID, boolean favOnly) {
		Log.v(TAG, "IN getCategoryCursorByTag");
		String sql = String.format("Select * from %s"
				+ " WHERE %s = '%s' ", 
				CAT_TABLE,
				F_TAG,
				tagID
				);
		if(favOnly){
			sql += "AND " + F_FAVORITE_CAT + " = 1 ";
		}
		sql += "ORDER BY "+ F_CAT_ORDER;
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getCategoryCursorByTag");
		return c;
	}
	/**
	 * Common-tag books and a null book read the shared set under book 0.
	 */
	public Cursor getCategoryCursor(BookRecord book) {
		Log.v(TAG, "IN getCategoryCursor");
		long bookId = book == null ? 0 : book.bookId;
		if(book == null || book.commonTag){
			bookId = 0;
		}
		String sql = String.format("Select * from %s"
				+ " WHERE %s = %s", 
				CAT_TABLE,
				F_BOOK, bookId);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getCategoryCursor");
		return c;
	}

	/**
	 * Uses the book's own id even when it uses common tags, so it reads the categories stored
	 * under that id.
	 */
	public Cursor getBookCategoryCursor(BookRecord book) {
		Log.v(TAG, "IN getCategoryCursor");
		long bookId;
		if(book == null){
			bookId = 0;
		} else {
			bookId = book.bookId;
		}
		String sql = String.format("Select * from %s"
				+ " WHERE %s = %s", 
				CAT_TABLE,
				F_BOOK, bookId);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getCategoryCursor");
		return c;
	}
	
	/**
	 * Returns null at once for a null or empty name.
	 */
	public CategoryRecord getCategoryByName(long bookId, 
			String name, boolean isIncome) {
		Log.v(TAG, "IN getCategoryByName");
		BookRecord book = getBook(bookId);
		if(book == null || book.commonTag){
			bookId = 0;
		}
		CategoryRecord record = null;

		if (name == null || name.equals("")) {
			Log.e(TAG, "Name param is empty");
			return record;
		}

		String sql = String.format("select * from %s where %s = %s and %s = %s and %s = ?",
                CAT_TABLE,
                F_BOOK,
                bookId,
                F_IS_INCOME_CAT,
                isIncome ? 1 : 0,
                F_NAME
                );
		Cursor c = getReadOnlyDB().rawQuery(sql, new String[] { name });
		if (c.moveToFirst()) {
			record = new CategoryRecord(c);
		}
		c.close();
		Log.v(TAG, "OUT getCategoryByName");
		return record;
	}

	/**
	 * Returns true when inserted or already present and false on an insert exception; a new
	 * category is always marked favourite.
	 */
	public boolean createNewCategory(CategoryRecord record) {
		boolean res = true;
		Log.v(TAG, "IN createNewCategory");
		long bookId = record.bookId;
		BookRecord book = getBook(record.bookId);
		if(book == null || book.commonTag){
			bookId = 0;
		}
		if (getCategoryByName(bookId, record.name, record.isIncome)
				== null) {
			ContentValues values = new ContentValues();
			values.put(F_NAME, record.name);
			values.put(F_TAG, record.tagId);
			values.put(F_IS_INCOME_CAT, record.isIncome );
			values.put(F_BOOK, bookId);
			values.put(F_FAVORITE_CAT, true);
			values.put(F_CAT_ORDER, record.order);
			try{
				getWritableDB().insert(CAT_TABLE, "", values);
				Log.v(TAG, "OUT createNewCategory with Create New");
			} catch (Exception e){
				Log.e(TAG, "Exception while createNewCategory");
				e.printStackTrace();
				Log.v(TAG, "OUT createNewCategory");
				res = false;
			}
		} else {
			Log.v(TAG, "OUT createNewCategory with Already Exists");
		}
		return res;
	}

	public boolean updateCategory(CategoryRecord record) {
		boolean res = true;
		Log.v(TAG, "IN updateCategory");
		long bookId = record.bookId;
		BookRecord book = getBook(record.bookId);
		if(book == null || book.commonTag){
			bookId = 0;
		}

		ContentValues values = new ContentValues();
		values.put(F_NAME, record.name);
		values.put(F_TAG, record.tagId);
		values.put(F_IS_INCOME_CAT, record.isIncome );
		values.put(F_BOOK, bookId);
		values.put(F_FAVORITE_CAT, record.isFavorite);
		values.put(F_CAT_ORDER, record.order);

		String whereClause = F_ID + " = ?";
		String[] whereArgs = { "" + record.id };
		try{
			getWritableDB().update(CAT_TABLE, values, whereClause, whereArgs);
			Log.v(TAG, "OUT updateCategory");
		} catch (Exception e) {
			Log.e(TAG, "Exception while updateCategory");
			e.printStackTrace();
			Log.v(TAG, "OUT updateCategory");
			res = false;
		}
		return res;
	}

	/**
	 * Refuses and returns false while any record in the record table uses the category.
	 */
	public boolean deleteCategory(CategoryRecord record) {
		boolean res = false;
		Log.v(TAG, "IN deleteCategory");
		String sql = String.format("select * from %s where %s = ?",
				ACC_TABLE, F_CATEGORY);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, new String[] { ""+record.id });
		int count = c.getCount();
		c.close();
		if (count > 0) {
			Log.e(TAG, "OUT deleteCategory with Not Empty");
		} else {
			String whereClause = F_ID + " = ?";
			getWritableDB().delete(CAT_TABLE, whereClause, new String[] { ""
					+ record.id });
			Log.v(TAG, "OUT deleteCategory");
			res = true;
		}
		return res;
	}

	/**
	 * Counts flagged tags in the book's set; the query builders call it with the default book to
	 * decide whether to add the tag-flag clause.
	 */
	public int getTagFilterCount(BookRecord book) {
		Log.v(TAG, "IN getTagFilterCount");
		long bookId = book == null ? 0 : book.bookId;
		if(book == null || book.commonTag){
			bookId = 0;
		}
		String sql = String.format("select * from %s where %s = 1 AND %s = %s", 
				TAG_TABLE,
				F_TAG_FILTER,
				F_BOOK,
				bookId
				);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		int count = c.getCount();
		c.close();
		Log.v(TAG, "OUT getTagFilterCount: " + count);
		return count;

	}
	
	/**
	 * Rebuilds the currency table from two resource arrays paired by index, inside one
	 * transaction.
	 */
	public void  updateCurrency(){
		Log.v(TAG, "IN updateCurrency");
		beginTransaction();
		try {
			// A failed delete is only printed, and the inserts below still run.
			getWritableDB().delete(CURRENCY_TABLE, null, null);
		} catch(Exception e){
			e.printStackTrace();
		}
		
		String[] curCodes = mAppContext.getResources().getStringArray(R.array.CurrecyCode);
		String[] countryName = mAppContext.getResources().getStringArray(R.array.CountryName);
		
		try{
			for(int i = 0; i<curCodes.length; i++){
				try{
					Currency cur = Currency.getInstance(curCodes[i]);
					ContentValues values = new ContentValues();
					values.put(F_LOCALE, countryName[i]);
					values.put(F_CURNAME, curCodes[i]);
					values.put(F_COUNTRY, countryName[i]);
					// Marked primary when it is the currency of Util.getDefaultLocale.
					if (cur.equals(Currency.getInstance(Util.getDefaultLocale()))) {
						values.put(F_PRIMARY, 1);
					} else {
						values.put(F_PRIMARY, 0);
					}
		
					getWritableDB().insert(CURRENCY_TABLE, "", values);
				}catch(IllegalArgumentException e){
					Log.d(TAG, "Ignore Invalid Currency Code: " + curCodes[i]);
				}
			}
			setTransactionSuccessful();
		}finally{
			endTransaction();
		}
		Log.v(TAG, "OUT updateCurrency");
	}
	
	/**
	 * Returns the dates, as DB date strings, that have at least one record in the current filter's
	 * books from start through start plus durationDays, both ends included; a start of the 1st
	 * with 6 days covers the 1st to the 7th.
	 */
	public Map<String, Boolean> getHasRecordMap(Calendar start, int durationDays) {
		Log.v(TAG, "IN getHasRecordMap");
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(start.getTime());
		String startStr = Util.formatDBDate(startCal);
		Log.v(TAG, "Start Date: " + startStr);
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(startCal.getTime());
		endCal.add(Calendar.DATE, durationDays);
		String endStr = Util.formatDBDate(endCal);
		Log.v(TAG, "  End Date: " + endStr);
		
		String booklist = "(";
		String sep = "";
		for (BookRecord book : mCurFilter.bookFilter) {
			booklist = booklist + sep + F_BOOK + " = " + book.bookId;
			sep = " OR ";
		}
		booklist = booklist + ")";

		String sql = String
				.format("select %s from %s WHERE %s >= '%s' AND %s <= '%s' AND %s GROUP BY %s",
						F_DATE, ACC_TABLE, F_DATE, startStr, F_DATE, endStr, booklist, F_DATE);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		while(c.moveToNext()){
			String dateStr = c.getString(c.getColumnIndex(F_DATE));
			map.put(dateStr, true);
		}
		
		c.close();
		
		Log.v(TAG, "OUT getHasRecordMap");
		return map;
	}
	
	/**
	 * Closes and clears the cursors that the last by-tag, by-category and daily queries replaced.
	 */
	public void closePrevCursors(){
		if(prevTotalByTagsCursor != null && !prevTotalByTagsCursor.isClosed())
			prevTotalByTagsCursor.close();
		prevTotalByTagsCursor = null;
		if(prevTotalByCategoryCursor != null && !prevTotalByCategoryCursor.isClosed())
			prevTotalByCategoryCursor.close();
		prevTotalByCategoryCursor = null;
		if(prevDailyExpenseCursor != null && !prevDailyExpenseCursor.isClosed())
			prevDailyExpenseCursor.close();
		prevDailyExpenseCursor = null;
		if(prevDailyIncomeCursor != null && !prevDailyIncomeCursor.isClosed())
			prevDailyIncomeCursor.close();
		prevDailyIncomeCursor = null;
		
	}

	
	/**
	 * Closes every cursor and both handles and clears the shared instance, so the next getInstance
	 * reopens the file; the daily maps stay in place.
	 */
	public void close() {
		Log.i(TAG,"IN: close()");
		if(lock) {
			Log.i(TAG,"Skipped close: locked");
			return;
		}
		closePrevCursors();
		if(mTotalByTagsCursor != null && !mTotalByTagsCursor.isClosed())
			mTotalByTagsCursor.close();
		if(mTotalByCategoryCursor != null && !mTotalByCategoryCursor.isClosed())
			mTotalByCategoryCursor.close();
		if(mRecordCursor != null && !mRecordCursor.isClosed())
			mRecordCursor.close();

		if (mDailyIncomeCursor != null && !mDailyIncomeCursor.isClosed())
			mDailyIncomeCursor.close();

		if (mDailyExpenseCursor != null && !mDailyExpenseCursor.isClosed())
			mDailyExpenseCursor.close();
		if (writableDB != null && writableDB.isOpen()) {
			writableDB.close();
		}
		if (readOnlyDB != null && readOnlyDB.isOpen()) {
			readOnlyDB.close();
		}
		mInstance = null;
	}
	
	public Cursor getCurrencyCursor() {
		Log.v(TAG, "IN getCurrencyCursor");
		String sql = String.format("select * from %s order by %s", CURRENCY_TABLE, F_CURNAME);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getCurrencyCursor");
		return c;
	}
	
	/**
	 * createBook uses this count as the order of a new book, so it is appended last.
	 */
	private int getBookCount(){
		Cursor c = getBookCursor();
		int count = c.getCount();
		c.close();
		return count;
	}
	
	/**
	 * Counts books stored with F_BOOK_CREDIT 1.
	 */
	public int getCreditBookCount(){
		Log.v(TAG, "IN getCreditBookCount");
		String sql = String.format("select * from %s where %s = %s", 
				BOOK_TABLE,
				F_BOOK_CREDIT,
				1);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		int count = c.getCount();
		c.close();
		Log.v(TAG, "OUT getCreditBookCount");
		return count;
	}
	
	
	/**
	 * updateBook also ensures the credit categories, so this also adds them to every book.
	 */
	private void setInitialBookOrder() {
		Cursor c = getBookCursor();
		int order = 0;
		while(c.moveToNext()){
			BookRecord rec = new BookRecord(c);
			rec.order = order;
			updateBook(rec);
			order++;
		}
		c.close();
	}
	private void setInitialTheme() {
		Cursor c = getBookCursor();
		try {
			while(c.moveToNext()){
				BookRecord rec = new BookRecord(c);
				rec.lightColor = true;
				updateBook(rec);
			}
		} finally {
			c.close();
		}
	}


	/**
	 * Returns the generated book id, or 0 for a null book, a failed insert such as a duplicate
	 * name, or a book that cannot be read back. A new book gets its own tags and categories,
	 * transaction tags and credit categories, and becomes the default when flagged.
	 */
	public long createBook(BookRecord book) {
		Log.v(TAG, "IN createBook");
		long bookId;
		if(book == null){ 
			bookId = 0;
		} else {
			ContentValues values = new ContentValues();
			bookId = Util.generateLongId();
			values.put(F_BOOK_ID, bookId);
			values.put(F_BOOKNAME, book.name);
			values.put(F_BOOKCUR, book.currencyCode);
			values.put(F_BOOKTHEME, book.theme);
			values.put(F_BOOK_ISDEFAULT, book.isDefault);
			values.put(F_BOOK_PAYMENT, book.isPayment);
			values.put(F_BOOK_ORDER, getBookCount());
			if(book.aggrigateBooks != null){
				values.put(F_BOOK_AGGRIGATE,getAggArray(book.aggrigateBooks));
			}
			int cValue = 0;
			if(book.isCredit){
				cValue = 1;
			} else if(book.isGroup){
				cValue = 2;
			}
			values.put(F_BOOK_CREDIT, cValue);
			values.put(F_BOOK_CR_CLOSE, book.creditClose);
			values.put(F_BOOK_CR_PAYMONTH, book.creditPayMonth);
			values.put(F_BOOK_CR_PAYDATE, book.creditPayDate);
			values.put(F_BOOK_CR_AUTO, book.autoPay);
			values.put(F_BOOK_CR_AUTOBOOK, book.autoPayBookId);
			values.put(F_BOOK_LIGHTCOLOR, book.lightColor);
			values.put(F_BOOK_COMMONTAG, book.commonTag);
			values.put(F_BOOK_SIMPLECREDIT, book.isSimpleCredit);
			
			long res = getWritableDB().insert(BOOK_TABLE, "", values);
			if (res == -1) {
				bookId = 0;
			} else {
				try{
				Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Pauses 10 ms, then reads the book back by its id.
				BookRecord createdBook = getBook(bookId);
				if(createdBook == null){
					bookId = 0;
				} else {
					if (createdBook.isDefault)
						setDefaultBook(createdBook);
					// initTag and initCategory write under the new book's own id even when it uses
					// common tags; lookups for such books read book 0.
					initTag(createdBook);
					initCategory(createdBook);
					createTransactionTags(createdBook);
					if(createdBook.isCredit){
						createCreditTags(createdBook, false);
					} else {
						createCreditTags(createdBook, true);
					}
					Log.v(TAG, "OUT createBook");
				}
			}
		}
		return bookId;
	}
	
	/**
	 * The resource arrays alternate category name and tag name, so entries 0 and 1 give the first
	 * category and its tag. The tag is looked up under the raw book id, so initTag must run first
	 * for the same id.
	 */
	private void initCategory(BookRecord book) {
		Log.v(TAG, "IN initCategory");
		long bookId;
		if(book == null){
			bookId = 0;
		} else {
			bookId = book.bookId;
		}
		String[] Categoryies = mAppContext.getResources().getStringArray(
				R.array.spendingCategoryies);
		beginTransaction();
		try {
			for (int i = 0; i < Categoryies.length; i += 2) {
				ContentValues values = new ContentValues();
				values.put(F_NAME, Categoryies[i]);
				values.put(F_IS_INCOME_CAT, 0);
				values.put(F_TAG, getTagByNameReal(bookId, Categoryies[i + 1]).id);
				values.put(F_BOOK, bookId);
				values.put(F_FAVORITE_CAT, true);
				values.put(F_CAT_ORDER, 0);
				getWritableDB().insert(CAT_TABLE, "", values);
			}
			String[] incomeCategoryies = mAppContext.getResources().getStringArray(
					R.array.incomeCategoryies);
	
			for (int i = 0; i < incomeCategoryies.length; i += 2) {
				ContentValues values = new ContentValues();
				values.put(F_NAME, incomeCategoryies[i]);
				values.put(F_IS_INCOME_CAT, 1);
				values.put(F_TAG, getTagByNameReal(bookId, incomeCategoryies[i+1]).id);
				values.put(F_BOOK, bookId);
				values.put(F_FAVORITE_CAT, true);
				values.put(F_CAT_ORDER, 0);
				getWritableDB().insert(CAT_TABLE, "", values);
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}		
	}

	/**
	 * Ensures the transfer-in and transfer-out tags exist for the book, placing a newly made tag
	 * last, then adds the withdraw, deposit and adjust categories under them; createNewCategory
	 * skips names already present.
	 */
	private void createTransactionTags(BookRecord book) {
		Log.v(TAG, "IN createTransactionTags");
		TagRecord tag = getTagByName(book, 
				mAppContext.getString(R.string.TransactionInTag));
		if(tag == null){
			TagRecord tagRecord = new TagRecord();
			tagRecord.name = mAppContext.getString(R.string.TransactionInTag);
			tagRecord.color = Color.rgb(0, 255, 0);
			tagRecord.isIncome = true;
			tagRecord.bookId = book.bookId;
			createNewTag(tagRecord);
			Cursor c = getSortedTagCursor(book.bookId, true, false);
			tag = getTagByName(book, mAppContext.getString(R.string.TransactionInTag));
			// After createNewTag the new tag is at order 0, and this moves it to the last
			// position, count minus one.
			setTagOrder(tag, c.getCount()-1, true);
			c.close();
		}
		createNewCategory(new CategoryRecord(book.bookId, tag.id, 
				mAppContext.getString(R.string.WithdrawCategory),
				true, false));
		createNewCategory(new CategoryRecord(book.bookId, tag.id, 
				mAppContext.getString(R.string.PassiveDepositCategory),
				true, false));
		createNewCategory(new CategoryRecord(book.bookId, tag.id, 
				mAppContext.getString(R.string.AdjustPlus),
				true, false));

		tag = getTagByName(book, 
				mAppContext.getString(R.string.TransactionOutTag));
		tag = getTagByName(book, 
				mAppContext.getString(R.string.TransactionOutTag));
		if(tag == null){
			TagRecord tagRecord = new TagRecord();
			tagRecord.name = mAppContext.getString(R.string.TransactionOutTag);
			tagRecord.color = Color.rgb(255, 0, 0);
			tagRecord.isIncome = false;
			tagRecord.bookId = book.bookId;
			createNewTag(tagRecord);
			Cursor c = getSortedTagCursor(book.bookId, false, false);
			tag = getTagByName(book, mAppContext.getString(R.string.TransactionOutTag));
			setTagOrder(tag, c.getCount()-1, false);
			c.close();
		}
		createNewCategory(new CategoryRecord(book.bookId, tag.id, 
				mAppContext.getString(R.string.DepositCategory),
				false, false));
		createNewCategory(new CategoryRecord(book.bookId, tag.id, 
				mAppContext.getString(R.string.PassiveWithdrawCategory),
				false, false));
		createNewCategory(new CategoryRecord(book.bookId, tag.id, 
				mAppContext.getString(R.string.AdjustMinus),
				false, false));
	}

	/**
	 * Credit books get the credit withdraw (income) and credit deposit (expense) categories;
	 * paying books get the passive pair. Repeated calls add nothing, since existing tags and
	 * categories are kept.
	 */
	public void createCreditTags(BookRecord book, boolean isPayBook) {
		Log.v(TAG, "IN createTransactionTags");
		TagRecord inTag = getTagByName(book, 
				mAppContext.getString(R.string.TransactionInTag));
		if(inTag == null){
			TagRecord tagRecord = new TagRecord();
			tagRecord.name = mAppContext.getString(R.string.TransactionInTag);
			tagRecord.color = Color.rgb(0, 255, 0);
			tagRecord.isIncome = true;
			tagRecord.bookId = book.bookId;
			createNewTag(tagRecord);
			Cursor c = getSortedTagCursor(book.bookId, true, false);
			inTag = getTagByName(book, mAppContext.getString(R.string.TransactionInTag));
			setTagOrder(inTag, c.getCount()-1, true);
			c.close();
		}
		
		TagRecord outTag = getTagByName(book, 
				mAppContext.getString(R.string.TransactionOutTag));
		if(outTag == null){
			TagRecord tagRecord = new TagRecord();
			tagRecord.name = mAppContext.getString(R.string.TransactionOutTag);
			tagRecord.color = Color.rgb(255, 0, 0);
			tagRecord.isIncome = false;
			tagRecord.bookId = book.bookId;
			createNewTag(tagRecord);
			Cursor c = getSortedTagCursor(book.bookId, false, false);
			outTag = getTagByName(book, mAppContext.getString(R.string.TransactionOutTag));
			setTagOrder(outTag, c.getCount()-1, false);
			c.close();
		}
		if(!isPayBook) {
			createNewCategory(new CategoryRecord(book.bookId, inTag.id, 
					mAppContext.getString(R.string.CreditWithdrawCategory),
					true, false));
			createNewCategory(new CategoryRecord(book.bookId, outTag.id, 
					mAppContext.getString(R.string.CreditDepositCategory),
					false, false));
		} else {
			createNewCategory(new CategoryRecord(book.bookId, outTag.id, 
					mAppContext.getString(R.string.PassiveCreditWithdrawCategory),
					false, false));
			createNewCategory(new CategoryRecord(book.bookId, inTag.id, 
					mAppContext.getString(R.string.PassiveCreditDepositCategory),
					true, false));
		}
	}

	
	/**
	 * Inserts the expense tags, then the income tags, from parallel name and colour arrays, then
	 * orders them by name. Color.parseColor throws on a colour string it cannot parse.
	 */
	private void initTag(BookRecord book) {
		Log.v(TAG, "IN initTag");
		long bookId;
		if(book == null){
			bookId = 0;
		} else {
			bookId = book.bookId;
		}
		String[] tags = mAppContext.getResources().getStringArray(R.array.CategoryTags);
		String[] colors = mAppContext.getResources().getStringArray(R.array.CategoryColors);
		beginTransaction();
		try {

			for (int i = 0; i < tags.length; i++) {
				ContentValues values = new ContentValues();
				values.put(F_TAGNAME, tags[i]);
				values.put(F_COLOR, Color.parseColor(colors[i]));
				values.put(F_TAG_FILTER, 0);
				values.put(F_IS_INCOME_TAG, 0);
				values.put(F_TAG_ORDER, 0);
				values.put(F_BOOK, bookId);
				values.put(F_FAVORITE_TAG, true);
				getWritableDB().insert(TAG_TABLE, "", values);
			}
			String[] incomeTags = mAppContext.getResources().getStringArray(R.array.IncomeCategoryTags);
			String[] incomeColors = mAppContext.getResources().getStringArray(R.array.IncomeCategoryColors);
			for (int i = 0; i < incomeTags.length; i++) {
				ContentValues values = new ContentValues();
				values.put(F_TAGNAME, incomeTags[i]);
				values.put(F_COLOR, Color.parseColor(incomeColors[i]));
				values.put(F_TAG_FILTER, 0);
				values.put(F_IS_INCOME_TAG, 1);
				values.put(F_TAG_ORDER, 0);
				values.put(F_BOOK, bookId);
				values.put(F_FAVORITE_TAG, true);
				getWritableDB().insert(TAG_TABLE, "", values);
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
		setInitialTagOrder(bookId);
	}
	/**
	 * Orders tags alphabetically with separate counters per kind: expense B, A and income C become
	 * A 0, B 1, C 0.
	 */
	private void setInitialTagOrder(long bookId) {
		Log.v(TAG, "IN setInitialTagOrder");
		String sql = String.format(
                    "select * from %s where %s = %s order by %s, %s COLLATE LOCALIZED",
                    TAG_TABLE,
                    F_BOOK,
                    bookId,
                    F_IS_INCOME_TAG,
                    F_TAGNAME
                    );
		Log.v(TAG, "Query: " + sql);
		Cursor c = null;
		beginTransaction();
		try{
			// Inside the transaction getReadOnlyDB returns the writable handle, so the query sees
			// the uncommitted tags.
			c = getReadOnlyDB().rawQuery(sql, null);
			Log.v(TAG,"rawQuery end: " + c.getCount());
			int i = 0;
			int j = 0;
			while(c.moveToNext()){
				ContentValues values = new ContentValues();
				if(c.getInt(c.getColumnIndex(F_IS_INCOME_TAG)) == 0){
					values.put(F_TAG_ORDER, i++);
				} else {
					values.put(F_TAG_ORDER, j++);
				}
				String whereClause = F_ID + " = ?";
				String[] whereArgs = { ""+ c.getInt(0) };
				getWritableDB().update(TAG_TABLE, values, whereClause, whereArgs);
				Log.v(TAG,i +", "+ j);
			}
			setTransactionSuccessful();
		}finally{
			c.close();
			endTransaction();
		}
	}
	
	
	
	/**
	 * Clears the default flag on every book; setDefaultBook calls it first so at most one book
	 * stays flagged.
	 */
	private void resetDefaultBook() {
		Log.v(TAG, "IN resetDefaultBook");
		ContentValues values = new ContentValues();
		values.put(F_BOOK_ISDEFAULT, 0);
		String whereClause = F_BOOK_ISDEFAULT + " = 1";
		getWritableDB().update(BOOK_TABLE, values, whereClause, null);
	}

	/**
	 * Clears the flag on every tag of every book.
	 */
	public void clearAllTagFilters() {
		Log.v(TAG, "IN clearAllTagFilters");
		ContentValues values = new ContentValues();
		values.put(F_TAG_FILTER, 0);
		String whereClause = F_TAG_FILTER + " = 1";
		getWritableDB().update(TAG_TABLE, values, whereClause, null);
	}

	/**
	 * Reads flagged tags stored under the book's own id, without the common-tag mapping.
	 */
	public Cursor getTagFilter(BookRecord book) {
		Log.v(TAG, "IN getTagFilter");
		String sql = String
				.format("select * from %s where %s = %s AND %s = 1 order by %s, %s COLLATE LOCALIZED",
						TAG_TABLE, F_BOOK, book.bookId, F_TAG_FILTER,
						F_IS_INCOME_TAG, F_TAGNAME);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getTagFilter");
		return c;
	}

	/**
	 * Matches by name and kind across every book, so the same tag name in other sets changes too.
	 */
	public void setTagFilter(TagRecord tag) {
		Log.v(TAG, "IN setTagFilter");
		ContentValues values = new ContentValues();
		values.put(F_TAG_FILTER, tag.isFiltered);
		String whereClause = F_TAGNAME + " = ? and " + F_IS_INCOME_TAG + " = "
				+ (tag.isIncome ? 1 : 0);
		getWritableDB().update(TAG_TABLE, values, whereClause, new String[] { tag.name });
	}

	/**
	 * Runs upgradeBookTags on every call, so old tag names are renamed before the lookup;
	 * common-tag books and null map to book 0.
	 */
	public TagRecord getTagByName(BookRecord book, String tagname) {
		upgradeBookTags();
		long bookId = 0;
		if(book != null && !book.commonTag){
			bookId = book.bookId;
		}
		return getTagByNameReal(bookId, tagname);
	}

	/**
	 * Returns null for a null or empty name without querying.
	 */
	public TagRecord getTagByNameReal(long realBookId, String tagname) {
		TagRecord record = null;
		if (tagname == null || tagname.equals("")) {
			return record;
		}
		Log.v(TAG, "IN getTagByName");
		String sql;
		sql = String
				.format("select * from %s where %s = ? AND %s = %s", 
						TAG_TABLE, F_TAGNAME, F_BOOK, realBookId);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, new String[] { tagname });
		if (c.moveToFirst()) {
			record = new TagRecord(c);
		}
		c.close();
		Log.v(TAG, "OUT getTagByName");
		return record;
	}


	public void setReminderMode(boolean mReminderMode) {
		this.mReminderMode = mReminderMode;
	}

	public boolean isReminderMode() {
		return mReminderMode;
	}

	public void setPrevBalance(double mPrevBalance) {
		this.mPrevBalance = mPrevBalance;
	}

	public double getPrevBalance() {
		return mPrevBalance;
	}
	public double getPrevRepayments() {
		return mPrevRepayments;
	}
	public double getPrevRepaymentsIncome() {
		return mPrevRepaymentsIncome;
	}

	/**
	 * Reads the "FreeMode" preference, true when it was never set.
	 */
	public static boolean isFreeMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("FreeMode", true);
	}
	
	public double getTotalSpend(){
		return mTotalSpend;
	}
	
	public double getTotalCreditSpend() {
		return mTotalCreditSpend;
	}
	
	public double getTotalCreditRepayments() {
		return mTotalCreditRepayments;
	}
	
	public double getTotalCreditRepaymentsIncome() {
		return mTotalCreditRepaymentsIncome;
	}

	public double getTotalIncome(){
		return mTotalIncome;
	}

	/**
	 * All books, groups included, in their display order.
	 */
	public Cursor getBookCursor() {
		Log.v(TAG, "IN getBookCursor");
		String sql = String.format("select * from %s order by %s", BOOK_TABLE, F_BOOK_ORDER);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getBookCursor");
		return c;
	}

	/**
	 * Leaves out group books, those stored with F_BOOK_CREDIT 2.
	 */
	public Cursor getRealBookCursor() {
		Log.v(TAG, "IN getBookCursor");
		String sql = String.format("select * from %s where %s != %s order by %s",
				BOOK_TABLE, F_BOOK_CREDIT, 2, F_BOOK_ORDER);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getBookCursor");
		return c;
	}

	public Cursor getBookCursor(String currencyCode) {
		Log.v(TAG, "IN getBookCursor");
		String sql = String.format("select * from %s where %s = '%s' order by %s", 
			BOOK_TABLE, F_BOOKCUR, currencyCode, F_BOOK_ORDER);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getBookCursor");
		return c;
	}

	public Cursor getRealBookCursor(String currencyCode) {
		Log.v(TAG, "IN getBookCursor");
		String sql = String.format("select * from %s where %s = '%s' AND %s != %s order by %s", 
			BOOK_TABLE, F_BOOKCUR, currencyCode, F_BOOK_CREDIT, 2, F_BOOK_ORDER);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getBookCursor");
		return c;
	}

	/**
	 * Books with the same currency as the given one, excluding it.
	 */
	public Cursor getOtherBookCursor(BookRecord record) {
		Log.v(TAG, "IN getOtherBookCursor");
		String sql = String.format("select * from %s where %s != %s AND %s = '%s' order by %s", 
			BOOK_TABLE, F_BOOK_ID, record.bookId, F_BOOKCUR, record.currencyCode, F_BOOK_ORDER);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getOtherBookCursor");
		return c;
	}

	public Cursor getOtherRealBookCursor(BookRecord record) {
		Log.v(TAG, "IN getOtherBookCursor");
		String sql = String.format("select * from %s where %s != %s AND %s = '%s' AND %s != %s order by %s", 
			BOOK_TABLE, F_BOOK_ID, record.bookId, F_BOOKCUR, record.currencyCode, F_BOOK_CREDIT, 2, F_BOOK_ORDER);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getOtherBookCursor");
		return c;
	}

	/**
	 * Lists payment books other than the given book, with an extra id list in front for groups.
	 */
	public Cursor getPaymentBookCursor(BookRecord record) {
		String agg = "";
		if(record.isGroup){
			agg = F_BOOK_ID + " IN (";
			String sep = "";
			int i = 0;
			for(long id : record.aggrigateBooks){
				// Group member ids are deliberately left out of the list.
				if(i++ == 0) break;
				agg += sep + id;
				sep = " ,";
			}
			agg += " ) OR ";
		}
		Log.v(TAG, "IN getBookCursor");
		String sql = String.format("select * from %s where %s (%s = 1 AND %s != %s) order by %s", 
			BOOK_TABLE,
			agg,
			F_BOOK_PAYMENT,
			F_BOOK_ID, 
			record.bookId,
			F_BOOK_ORDER);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getBookCursor");
		return c;
	}

	/**
	 * Renumbers F_BOOK_ORDER from 0 in the current order inside one transaction, closing any gaps
	 * left by deleted books.
	 */
	public void fixBookOrder() {
		Log.v(TAG, "IN: fixBookOrder");
		Cursor c = null;
		beginTransaction();
		try{
			c = getBookCursor();
			while(c.moveToNext()){
				BookRecord b = new BookRecord(c);
				b.order = c.getPosition();
				updateBook(b);
			}
			setTransactionSuccessful();
		} finally {
			c.close();
			endTransaction();
		}
		Log.v(TAG, "OUT: fixBookOrder");
	}

	/**
	 * Fixed items with category, tag and book, ordered by occurrence kind, month and day.
	 */
	public Cursor getFixedItemCursor() {
		Log.v(TAG, "IN getFixedItemCursor");
        String sql = String.format(
				"Select *," +
                " %s from %s" +
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" INNER JOIN %s ON  %s = %s order by %s, %s, %s",
				FIXED_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				FIXED_TABLE, 
				CAT_TABLE, 
                F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				F_CATEGORY, 
                CAT_TABLE + "." + F_ID,
				BOOK_TABLE,
				FIXED_TABLE + "." + F_BOOK,
				F_BOOK_ID,
				F_OCCURRANCE,
				F_OCCURRANCE_MONTHVALUE,
				F_OCCURRANCE_DAYVALUE);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getFixedItemCursor");
		return c;
	}

	
	/**
	 * Writes every stored field keyed by F_BOOK_ID; a null member list is written as null. It then
	 * ensures the credit or paying categories for the book's current type.
	 */
	public void updateBook(BookRecord book) {
		Log.v(TAG, "IN updateBook");
		ContentValues values = new ContentValues();
		values.put(F_BOOKNAME, book.name);
		values.put(F_BOOKTHEME, book.theme);
		values.put(F_BOOKCUR, book.currencyCode);
		values.put(F_BOOK_ISDEFAULT, book.isDefault);
		values.put(F_BOOK_ORDER, book.order);
		values.put(F_BOOK_PAYMENT, book.isPayment);
		values.put(F_BOOK_AGGRIGATE, getAggArray(book.aggrigateBooks));
		int cValue = 0;
		if(book.isCredit){
			cValue = 1;
		} else if(book.isGroup){
			cValue = 2;
		}
		values.put(F_BOOK_CREDIT, cValue);
		values.put(F_BOOK_CR_CLOSE, book.creditClose);
		values.put(F_BOOK_CR_PAYMONTH, book.creditPayMonth);
		values.put(F_BOOK_CR_PAYDATE, book.creditPayDate);
		values.put(F_BOOK_CR_AUTO, book.autoPay);
		values.put(F_BOOK_CR_AUTOBOOK, book.autoPayBookId);
		values.put(F_BOOK_LIGHTCOLOR, book.lightColor);
		values.put(F_BOOK_COMMONTAG, book.commonTag);
		values.put(F_BOOK_SIMPLECREDIT, book.isSimpleCredit);
		
		String whereClause = F_BOOK_ID + " = ?";
		String[] whereArgs = { "" + book.bookId };
		int res = getWritableDB().update(BOOK_TABLE, values, whereClause, whereArgs);
		if (book.isCredit){
			createCreditTags(book, false);
		} else {
			createCreditTags(book, true);
		}
		Log.v(TAG, "OUT updateBook: " + res);
	}

	/**
	 * Deletes the book's records and fixed records outside the transaction, then its own
	 * categories, tags and row inside it; the shared book 0 set stays. It then removes the book's
	 * id from every group, and a group left empty gets a null list.
	 */
	public void deleteBook(BookRecord record){
		Log.v(TAG, "IN deleteBook");
		clearAllRecords(record);
		int res = clearAllFixedRecords(record);
		Log.v(TAG, "Deleted records " + res);
		String whereClause = F_BOOK + " = ?";
		Cursor c = null;
		beginTransaction();
		try{
			c = getBookCursor();
			res = getWritableDB().delete(CAT_TABLE, whereClause, 
					new String[]{"" + record.bookId});
			Log.v(TAG, "Deleted categories " + res);
			res = getWritableDB().delete(TAG_TABLE, whereClause, 
					new String[]{"" + record.bookId});
			Log.v(TAG, "Deleted tags " + res);
			whereClause = F_BOOK_ID + " = ?";
			res = getWritableDB().delete(BOOK_TABLE, whereClause,
					new String[]{"" + record.bookId});
			Log.v(TAG, "Deleted book " + res);
			while(c.moveToNext()){
				BookRecord book = new BookRecord(c);
				if(book.aggrigateBooks == null || book.aggrigateBooks.isEmpty())
					continue;
				List<Long> newList = new ArrayList<Long>();
				for(long id : book.aggrigateBooks){
					if(id != record.bookId){
						newList.add(id);
					}
				}
				if(newList.isEmpty()){
					book.aggrigateBooks = null;
				}else{
					book.aggrigateBooks = newList;
				}
				updateBook(book);
			}
			setTransactionSuccessful();
		} finally { 
			c.close();
			endTransaction();
		}
		
		Log.v(TAG, "OUT deleteBook");
	}

	/**
	 * The name is bound as a parameter; returns null when no book has it.
	 */
	public BookRecord getBook(String name) {
		Log.v(TAG, "IN getBook(name)");
		String sql = String.format("select * from %s where %s = ?", BOOK_TABLE,
				F_BOOKNAME);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, new String[] { name });
		BookRecord record = null;
		if (c.moveToFirst()) {
			record = new BookRecord(c);
		}
		c.close();
		Log.v(TAG, "OUT getBook(name)");
		return record;
	}
	/**
	 * Looks up by F_BOOK_ID, not _id; returns null when missing.
	 */
	public BookRecord getBook(long id) {
		Log.v(TAG, "IN getBook(id)");
		String sql = String.format("select * from %s where %s = %s", 
				BOOK_TABLE, F_BOOK_ID, id);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		BookRecord record = null;
		if (c.moveToFirst()) {
			record = new BookRecord(c);
		}
		c.close();
		Log.v(TAG, "OUT getBook(id)");
		return record;
	}

	/**
	 * Returns the flagged default book, reading only the first if several are flagged. An empty
	 * group or no flagged book falls back to the first book the table returns, which is flagged
	 * default; with no books at all it returns null.
	 */
	public BookRecord getDefaultBook() {
		Log.v(TAG, "IN getDefaultBookRecord");
		String sql = String.format("select * from %s where %s = 1", BOOK_TABLE,
				F_BOOK_ISDEFAULT);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		BookRecord record = null;
		if(c.getCount() > 1){
			Log.e(TAG, "More than two Default Books.");
		}
		if (c.moveToFirst()) {
			record = new BookRecord(c);
		}
		c.close();
		// A group without member books is not used as the default book.
		if(record != null && record.isGroup && 
					(record.aggrigateBooks == null || record.aggrigateBooks.size() == 0)){
			record = null;
		}
		if(record == null){
			Log.e(TAG, "Default Book Not Found. Running Safety Code.");
			sql = String.format("select * from %s", BOOK_TABLE);
			c = getReadOnlyDB().rawQuery(sql, null);
			if (c.moveToFirst()) {
				record = new BookRecord(c);
				setDefaultBook(record);
			} else {
				Log.e(TAG, "Still has no books. in Init?");
			}
			c.close();
		}
		Log.v(TAG, "OUT getDefaultBookRecord");
		return record;
	}
	

	
	/**
	 * A group resolves to its first member; the fallback branch takes the first non-group book.
	 */
	public BookRecord getDefaultRealBook(){
		BookRecord book = getDefaultBook();
		if(book.isGroup){
			if(book.aggrigateBooks == null){
				Log.e(TAG, "getDefaultRealBook: No default book in the group");
				// Fall back to the first real book.
				Cursor c = getRealBookCursor();
				c.moveToFirst();
				book = new BookRecord(c);
				c.close();
			} else {
				book = getBook(book.aggrigateBooks.get(0));
			}
		}
		return book;
	}

	public void setDefaultBook(BookRecord book) {
		Log.v(TAG, "IN setDefaultBook");
		resetDefaultBook();
		ContentValues values = new ContentValues();
		values.put(F_BOOK_ISDEFAULT, 1);
		String whereClause = F_BOOK_ID + " = ?";
		String[] whereArgs = { "" + book.bookId };
		getWritableDB().update(BOOK_TABLE, values, whereClause, whereArgs);
		Log.v(TAG, "OUT setDefaultBook");
	}

	/**
	 * Joins ids with commas: [3, 7] gives "3,7", an empty list gives "", and null stays null.
	 */
	private String getAggArray(List<Long> aggrigateBooks) {
		String str;
		if(aggrigateBooks == null){
			str = null;
		}else{
			str = "";
			String sep = "";
			for(long id: aggrigateBooks){
				str += sep + id;
				sep = ",";
			}
		}
		return str;
	}


	/**
	 * Runs once, guarded by the "migrateToGroupDone" preference. It creates a default group of all
	 * existing books and clears member lists on non-group books; an exception rolls back and
	 * leaves the flag unset, so the next call tries again.
	 */
	public void migrateToGroup() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		if(pref.getBoolean("migrateToGroupDone", false)){
			return;
		}
		Cursor c = null;
		beginTransaction();
		try{
			initDefGroup();
			c = getBookCursor();
			while(c.moveToNext()){
				BookRecord book = new BookRecord(c);
				if(!book.isGroup){
					book.aggrigateBooks = null;
					updateBook(book);
				}
			}
			setTransactionSuccessful();
			pref.edit().putBoolean("migrateToGroupDone", true).commit();
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			endTransaction();
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
	}

	
	/**
	 * Returns the number of deleted records of the book.
	 */
	public int clearAllRecords(BookRecord record) {
		Log.v(TAG, "IN clearAllRecords");
		String whereClause = F_BOOK + " = ?";
		String [] whereArgs = {""+record.bookId};
		int res = getWritableDB().delete(ACC_TABLE, whereClause, whereArgs);
		return res;
	}
	
	public int clearAllFixedRecords(BookRecord record) {
		Log.v(TAG, "IN clearAllRecords");
		String whereClause = F_BOOK + " = ?";
		String [] whereArgs = {""+record.bookId};
		int res = getWritableDB().delete(FIXED_TABLE, whereClause, whereArgs);
		return res;
	}
	
	public AccRecord2 getPairRecord(AccRecord2 record) {
		return getPairRecord(record, ACC_TABLE);
	}

	public AccRecord2 getFixedCostPairRecord(AccRecord2 record) {
		return getPairRecord(record, FIXED_TABLE);
	}


	/**
	 * Returns the other half of a pair: same pair id, different book. A pair id of 0 or no match
	 * gives null.
	 */
	private AccRecord2 getPairRecord(AccRecord2 record, String table) {
		Log.v(TAG, "IN getPairRecord");
		AccRecord2 pairRecord = null;
		if(record.transPairId != 0){
			String sql = String.format("select *," +
                    " %s from %s" +
					" INNER JOIN %s ON %s = %s" +
					" INNER JOIN %s ON %s = %s" +
					" where %s = %s AND %s != %s",
					table + "." + F_BOOK + " as " + F_ACC_BOOKID,
					table, CAT_TABLE, 

                    F_CATEGORY, CAT_TABLE + "." + F_ID,
					
                    BOOK_TABLE, table + "." + F_BOOK, F_BOOK_ID,
					
					F_TRANSPAIRID, record.transPairId,
					table + "." + F_BOOK, record.bookId);
			Log.v(TAG, "Query: " + sql);
			Cursor c = getReadOnlyDB().rawQuery(sql, null);
			if (c.moveToFirst()) {
				pairRecord = new AccRecord2(c);
			}
			c.close();
			Log.v(TAG, "OUT getPairRecord");
		}
		return pairRecord;
	}


	/**
	 * Android nests these calls: if any inner transaction ends without being marked successful,
	 * the outermost one rolls back on its end.
	 */
	public void beginTransaction() {
		getWritableDB().beginTransaction();
	}
	public void setTransactionSuccessful() {
		getWritableDB().setTransactionSuccessful();
	}
	public void endTransaction() {
		getWritableDB().endTransaction();
	}

	/**
	 * Reminder records from start inclusive up to end exclusive; the caller closes the cursor.
	 */
	public Cursor getReminderRecords(Calendar start, Calendar end) {
		Log.v(TAG, "IN getReminderRecords");
		String startStr = Util.formatDBDate(start);
		String endStr = Util.formatDBDate(end);
		String sql = String
				.format("select *," +
                " %s from %s" +
                " INNER JOIN %s ON %s = %s" +
                " WHERE %s = 1 AND %s >= '%s' AND %s < '%s'",
                ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
                ACC_TABLE, CAT_TABLE, F_CATEGORY, CAT_TABLE + "." + F_ID,
                F_REMINDER, F_DATE, startStr, F_DATE, endStr);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getReminderRecords");
		return c;
	}

	/**
	 * Flags every tag with this name, in every book and of both kinds.
	 */
	private void setTagFilter(String tagName) {
		ContentValues values = new ContentValues();
		values.put(F_TAG_FILTER, true);

		String whereClause = F_TAGNAME + " = ?";
		getWritableDB().update(TAG_TABLE, values, whereClause, new String[] { tagName });
	}


	public FilterRecord getCurFilter() {
		return mCurFilter;
	}


	/**
	 * Keeps the caller's object itself, then rewrites the tag flags so only the filter's tag names
	 * are marked, which is what the queries read.
	 */
	public void setCurFilter(FilterRecord filter) {
		Log.v(TAG, "IN setCurrentFilter");
		mCurFilter = filter;
		clearAllTagFilters();
		if(filter.tagFilter != null && !filter.tagFilter.isEmpty()) {
			for (String tag : filter.tagFilter) {
				setTagFilter(tag);
			}
		}
		Log.v(TAG, "OUT setCurrentFilter");
	}
	
	/**
	 * Returns null, not an empty list, when there are no books.
	 */
	public List<BookRecord> getAllBookList(){
		Log.v(TAG, "IN getAllBookList");
		Cursor c = getBookCursor();
		List<BookRecord> list = null;
		while(c.moveToNext()){
			if(list == null){ list = new ArrayList<BookRecord>();}
			BookRecord record = new BookRecord(c);
			list.add(record);
		}
		c.close();
		return list;
	}
	
	public List<Long> getAllBookListId(){
		Log.v(TAG, "IN getAllBookListId");
		Cursor c = getBookCursor();
		List<Long> list = null;
		while(c.moveToNext()){
			if(list == null){ list = new ArrayList<Long>();}
			BookRecord record = new BookRecord(c);
			list.add(record.bookId);
		}
		c.close();
		return list;
	}
	
	/**
	 * The book itself comes first, then for groups each member that still exists; null in gives
	 * null.
	 */
	public List<BookRecord> getAggregateBookList(BookRecord book){
		Log.v(TAG, "IN getAggregateBookList");
		List<BookRecord> list;
		if(book == null){ 
			list = null;
		} else {
			list = new ArrayList<BookRecord>();
			list.add(book);
			if(book.aggrigateBooks != null && book.isGroup){
				for(long bookId: book.aggrigateBooks){
					BookRecord r = getBook(bookId);
					// Skip ids whose book no longer exists.
					if(r != null){
						list.add(r);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Tag names are joined with tabs and book ids with commas; the book list is null for a
	 * default-book filter, and the credit list is stored only when non-empty. Returns the new row
	 * id or -1.
	 */
	public long createFilter(FilterRecord record) {
		Log.v(TAG, "IN createFilter");
		ContentValues values = new ContentValues();
		values.put(F_FILTER_NAME, record.name);
		values.put(F_FILTER_SORT, record.sortOrder);
		values.put(F_FILTER_DATEMODE, record.dateFilterMode);
		values.put(F_FILTER_SHOWHEADER, record.showHeader);
		values.put(F_FILTER_EXCLUDEFUTUREITEMS, record.excludeFutureItems);
		
		String str = null;
		if(record.startDate != null){
			str = Util.formatDBDate(record.startDate);
		}
		values.put(F_FILTER_START, str);

		str = null;
		if(record.endDate != null){
			str = Util.formatDBDate(record.endDate);
		}
		values.put(F_FILTER_END, str);

		str = null;
		if(record.tagFilter != null){
			str = "";
			String sep = "";
			for(String s : record.tagFilter){
				str += sep + s;
				sep = "\t";
			}
		}
		Log.v(TAG, "tag string: " + str);
		values.put(F_FILTER_TAG, str);
		
		str = null;
		if(!record.isDefaultBook) {
			str = "";
			String sep = "";
			for (BookRecord b : record.bookFilter) {
				str += sep + b.bookId;
				sep = ",";
			}
		}
		values.put(F_FILTER_BOOK, str);

		if(record.creditFilter != null && !record.creditFilter.isEmpty()){
			String s = "";
			String sep = "";
			for(int i : record.creditFilter){
				s += sep + i;
				sep = ",";
			}
			Log.v(TAG, "credit string: " + s);
			values.put(F_FILTER_CREDIT, s);
		}
		long res = getWritableDB().insert(FILTER_TABLE, "", values);
		Log.v(TAG, "OUT createFilter");
		return res;
	}

	/**
	 * Same encoding as createFilter, but an empty credit list writes null so an earlier value is
	 * cleared. Returns the number of rows updated.
	 */
	public int updateFilter(FilterRecord record) {
		Log.v(TAG, "IN updateFilter");
		ContentValues values = new ContentValues();
		values.put(F_FILTER_NAME, record.name);
		values.put(F_FILTER_SORT, record.sortOrder);
		values.put(F_FILTER_DATEMODE, record.dateFilterMode);
		values.put(F_FILTER_SHOWHEADER, record.showHeader);
		values.put(F_FILTER_EXCLUDEFUTUREITEMS, record.excludeFutureItems);
		
		String str = null;
		if(record.startDate != null){
			str = Util.formatDBDate(record.startDate);
		}
		values.put(F_FILTER_START, str);
		
		str = null;
		if(record.endDate != null){
			str = Util.formatDBDate(record.endDate);
		}
		values.put(F_FILTER_END, str);

		str = null;
		if(record.tagFilter != null){
			str = "";
			String sep = "";
			for(String s : record.tagFilter){
				str += sep + s;
				sep = "\t";
			}
		}
		Log.v(TAG, "tag string: " + str);
		values.put(F_FILTER_TAG, str);

		str = null;
		if(!record.isDefaultBook) {
            str = "";
            String sep = "";
            for (BookRecord b : record.bookFilter) {
                str += sep + b.bookId;
                sep = ",";
            }
        }
		values.put(F_FILTER_BOOK, str);

		if(record.creditFilter != null && !record.creditFilter.isEmpty()){
			String s = "";
			String sep = "";
			for(int i : record.creditFilter){
				s += sep + i;
				sep = ",";
			}
			Log.v(TAG, "credit string: " + s);
			values.put(F_FILTER_CREDIT, s);
		} else {
			String s = null;
			values.put(F_FILTER_CREDIT, s);
		}
		String whereClause = F_ID + "= ?";
		int res = getWritableDB().update(FILTER_TABLE, values, 
					whereClause, new String[]{""+record.id});
		Log.v(TAG, "OUT updateFilter");
		return res;
	}


	public int deleteFilter(FilterRecord record) {
		Log.v(TAG, "IN deleteFilter");
		String whereClause = F_ID + "= ?";
		int res = getWritableDB().delete(FILTER_TABLE, 
					whereClause, new String[]{""+record.id});
		return res;
	}

	public FilterRecord getFilter(int id) {
		Log.v(TAG, "IN getFilter(id)");
		String sql = String.format("Select * from %s where %s = %s", FILTER_TABLE, F_ID, id);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		FilterRecord record = null;
		if (c.moveToFirst()) {
			// The constructor receives this object along with the cursor.
			record = new FilterRecord(c, this);
		}
		c.close();
		Log.v(TAG, "OUT getFilter()id");
		return record;
	}


	/**
	 * The schema does not make names unique, so the first match is returned.
	 */
	public FilterRecord getFilter(String name) {
		Log.v(TAG, "IN getFilter(name)");
		String sql = String.format("Select * from %s where %s = ?", FILTER_TABLE, F_FILTER_NAME);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, new String[]{name});
		FilterRecord record = null;
		if (c.moveToFirst()) {
			record = new FilterRecord(c, this);
		}
		c.close();
		Log.v(TAG, "OUT getFilter(name)");
		return record;
	}


	public Cursor getFilterCursor() {
		Log.v(TAG, "IN getFilterCursor");
		String sql = String.format("Select * from %s", FILTER_TABLE);
		Log.v(TAG, "Query: " + sql);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		Log.v(TAG, "OUT getFilterCursor");
		return c;
	}
	

	/**
	 * Creates the home filter and two single-tag filters, one with date mode 2 and one with mode
	 * 3.
	 */
	private void initFilterset() {
		Log.v(TAG, "IN initFilterset");
		initHomeFilterset();
		// Food filter set
		FilterRecord record = new FilterRecord();
		record.name = mAppContext.getString(R.string.FoodsFsName);
		record.sortOrder = FilterRecord.SORTBY_DATE_ASC;
		record.dateFilterMode = FilterRecord.DATEFILTER_MONTH;
		record.tagFilter = new ArrayList<String>();
		record.tagFilter.add(mAppContext.getString(R.string.FoodsTag));
		record.showHeader = true;
		record.excludeFutureItems = true;
		createFilter(record);
		// Housing filter set
		FilterRecord record1 = new FilterRecord();
		record1.name = mAppContext.getString(R.string.HousingFsName);
		record1.sortOrder = FilterRecord.SORTBY_CATEGOTY;
		record1.dateFilterMode = FilterRecord.DATEFILTER_YEAR;
		record1.tagFilter = new ArrayList<String>();
		record1.tagFilter.add(mAppContext.getString(R.string.HousingTag));
		record1.showHeader = true;
		record1.excludeFutureItems = true;
		createFilter(record1);
	}


	private void initHomeFilterset() {
		FilterRecord record = new FilterRecord();
		record.name = mAppContext.getString(R.string.HomeFsName);
		record.sortOrder = FilterRecord.SORTBY_DATE_DESC;
		record.dateFilterMode = FilterRecord.DATEFILTER_MONTH;
		record.showHeader = true;
		createFilter(record);
	}


	/**
	 * Recreates the home filter if it was deleted, then sets its period around today from the
	 * default book's start day of month and holiday setting.
	 */
	public FilterRecord getDefaultFilter() {
		Log.v(TAG, "IN getDefaultFilter");
		FilterRecord record = getFilter(mAppContext.getString(R.string.HomeFsName));
		if(record == null){
			initHomeFilterset();
			record = getFilter(mAppContext.getString(R.string.HomeFsName));
		}
		Util.getPeriod(mAppContext, record, Calendar.getInstance(), 
				Util.getStartDayOfMonth(mAppContext, getDefaultBook()),
				Util.getAdjustHoliday(mAppContext, getDefaultBook()));
		return record;
	}



	/**
	 * Creates the database directory on external storage as a side effect and returns the file
	 * path for the current mode.
	 */
	public static String getDBPath(Context context) {
		String s = isFreeMode(context) ? DBNAME : DBNAMEPRO;
		
		File dir = new File(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_DB_DIR));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String path = Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_DB_DIR) + "/"
				+ s;
		return path;
	}

	public static boolean dBExits(Context context){
		File srcFile = new File(getDBPath(context));
		return srcFile.exists();
	}

	
	/**
	 * Checks for the free-mode file whatever the current mode.
	 */
	public static boolean freeDBExits(Context context){
		File dir = new File(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_DB_DIR));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String path = Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_DB_DIR) + "/"
				+ DBNAME;
		File srcFile = new File(path);
		return srcFile.exists();
	}


	public static String getBackupDir(Context context) {
		File backupDir = new File(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_BACKUP_DIR));
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		return backupDir.getPath();
	}


	public static String getPhotoDir(Context context) {
		File photoDir = new File(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_PHOTO_DIR));
		if (!photoDir.exists()) {
			photoDir.mkdirs();
		}
		return photoDir.getPath();
	}
	
	/**
	 * Returns null when no last-success backup exists.
	 */
	public static String getLastbackup(Context context){
		File dir = context.getFilesDir();
		File bak = new File(dir, LAST_BACKUP_NAME);
		if(bak.exists()){
			return bak.getPath();
		}
		return null;
	}


	/**
	 * Copies the database file and returns the copy's path, or null when no database file exists.
	 * Names are "book" or "auto" plus the time as yyMMdd-HHmmss and ".bak"; the last-success
	 * backup reuses one fixed file.
	 */
	public static String backupDB(Context context, int mode) throws IOException {
		String res;
		File backupDir = new File(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_BACKUP_DIR));
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}

		String fname = null;
		SimpleDateFormat df = new SimpleDateFormat("yyMMdd-HHmmss", Locale.getDefault());
		boolean dbbackup = false;
		switch(mode){
		case BACKUP_MANUAL:
			fname = "book" + df.format(Calendar.getInstance().getTime()) + ".bak";
			break;
		case BACKUP_AUTO:
			dbbackup = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("autobackupDB", false);
			// With cloud backup on, the automatic copy goes to the cache directory and an upload
			// service is started instead of keeping it in the backup folder.
			if(dbbackup){
				backupDir = context.getCacheDir();
			}

			fname = "auto" + df.format(Calendar.getInstance().getTime()) + ".bak";
			break;
		case BACKUP_LAST:
			backupDir = context.getFilesDir();
			fname = LAST_BACKUP_NAME;
			File last = new File(backupDir, fname);
			if(last.exists()) last.delete();
			break;
		}
		File backupFile = new File(backupDir, fname);
		res = backupDB(context, backupFile);
		if(dbbackup){//Mode Auto Backup.
			// Cloud Backup.
			Intent service = new Intent(context, UploadService.class);
			DropboxActivity.FilePair files = new DropboxActivity.FilePair(	backupFile.getAbsolutePath(),
																			"/Backup/" + backupFile.getName() );
			service.putExtra("EXTRA_FILES", files);
			int fileCount;
			try {
				fileCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
									.getString("AutoBackupCount", "10"));
			} catch (NumberFormatException e) {
				fileCount= 0;
				e.printStackTrace();
			}
            service.putExtra("DeleteCount", fileCount);
            context.startService(service);
		}
		return res;
	}
	
	public static String backupDB(Context context, File backupFile)
			throws IOException {
		File srcFile = new File(getDBPath(context));
		String s = null;
		if (srcFile.exists()) {
			copyFile(srcFile, backupFile);
			s = backupFile.getPath();
		}
		return s;
	}
	

	/**
	 * Keeps the newest fileCount automatic backups and deletes the rest; with 12 files and a count
	 * of 10 the two oldest go. It does nothing when cloud backup is on or the count is 0.
	 */
	public static void cleanupBackupFiles(Context context, int fileCount) {
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autobackupDB", false)){
			return;
		}
		Log.v(TAG, "IN cleanupBackupFiles");
		if(fileCount == 0) return;
		
		File backupDir = new File(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_BACKUP_DIR));
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		
		File[] autoFiles = backupDir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
                return pathname.getName().toUpperCase(Locale.US)
                        .matches("^AUTO[0-9]+-[0-9]+.BAK$");
			}
		});
		Log.v(TAG, "File count pref = " + fileCount);
		Log.v(TAG, "Backup file count = " + autoFiles.length);
		if(autoFiles.length <= fileCount){
			Log.v(TAG, "Skip Delete");
			return;
		}
		//このあと時間順にソート
		
	    Log.v(TAG, "Perform Delete");
		// Sorts newest first by modification time, so indexes from fileCount up are the oldest.
		Arrays.sort(autoFiles, new Comparator<File>(){
			public int compare(final File object1, final File object2) {
				long diff = object2.lastModified() - object1.lastModified();
			    return (diff == 0 ? 0 : (diff < 0 ? -1 : 1));
			}
		});
		
		//DELETE old files.
		for(int i = fileCount; i < autoFiles.length; i++){
			Log.v(TAG, "Delete " + autoFiles[i].getName());
			autoFiles[i].delete();
		}
	}



	/**
	 * Deletes the database file and its rollback journal; errors are only printed.
	 */
	public static void clearDB(Context context) {
		try{
			File dbFile = new File(getDBPath(context));
			if(dbFile.exists()){
				dbFile.delete();
			}
			File dbJournal = new File(getDBPath(context) + "-journal");
			if(dbJournal.exists()){
				dbJournal.delete();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * First makes an automatic backup of the current file, then copies the given backup over the
	 * database path and returns the automatic copy's path, or null when the given backup does not
	 * exist.
	 */
	public static String restoreDB(Context context, String backupPath) throws IOException {
		String tempBackup;
		// Backup(for Temp)
		tempBackup = AccData.backupDB(context, BACKUP_AUTO);


		File backupFile = new File(backupPath);

		if (!backupFile.exists()) {
			tempBackup = null;
		} else {
			File dbFile = new File(AccData.getDBPath(context));
			if(!dbFile.exists()) {
				dbFile.delete();
			}
			copyFile(backupFile, dbFile);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Resetting this flag makes upgradeBookTags run its one-time theme update again on the
			// restored data.
			pref.edit().putBoolean("updateBooks", false).commit();
		}
		return tempBackup;
	}

	/**
	 * Copies through FileChannel.transferTo and closes both channels; a missing source or a
	 * target that cannot be opened is printed and thrown, so callers report the failure.
	 */
	private static void copyFile(File in, File out) throws IOException {
		try (FileChannel sourceChannel = new FileInputStream(in).getChannel();
			FileChannel destinationChannel = new FileOutputStream(out)
					.getChannel()) {
			sourceChannel.transferTo(0, sourceChannel.size(),
					destinationChannel);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * In paid mode only, copies the free-mode file over the paid-mode path when the free file
	 * exists.
	 */
	public static void copyFreeDB(Context context) throws IOException {
		if(isFreeMode(context))return;
		File proDBFile = new File(getDBPath(context));
		
		File dir = new File(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_DB_DIR));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String path = Environment.getExternalStorageDirectory()
				+ context.getString(R.string.SD_DB_DIR) + "/"
				+ DBNAME;
		File freeDBFile = new File(path);
		if(freeDBFile.exists()){
			copyFile (freeDBFile, proDBFile);
		}
	}


	/**
	 * Returns -1 for a null book, otherwise the book's record count.
	 */
	public int getRecordsCount(BookRecord record) {
		if(record == null){
			return -1;
		}
		String sql = String.format("Select %s from %s where %s = %s",
				F_ID, ACC_TABLE, F_BOOK, record.bookId);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		int i = c.getCount();
		c.close();
		return i;
	}


	public int getRecordsCountExcept(BookRecord record) {
		if(record == null){
			return -1;
		}
		String sql = String.format("Select %s from %s where %s != %s",
				F_ID, ACC_TABLE, F_BOOK, record.bookId);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		int i = c.getCount();
		c.close();
		return i;
	}


	/**
	 * Finds the category by name in the book's set, or the shared one, then returns its tag; a
	 * null income flag matches either kind.
	 */
	public TagRecord getTagByCategoryName(String catText, BookRecord book, Boolean incomeMode) {
		long bookId = 0;
		if(book!=null && !book.commonTag){
			bookId = book.bookId;
		}
		String sql = String.format("Select * from %s where %s = ? and %s = %s",
				CAT_TABLE, F_NAME, F_BOOK, bookId);
		if(incomeMode != null){
			sql += String.format(" and %s = %s", F_IS_INCOME_CAT, incomeMode ? "1" : "0");
		}
		
		Cursor c = getReadOnlyDB().rawQuery(sql, new String[]{catText});
		TagRecord tRecord = null;
		if(c.moveToFirst()){
			CategoryRecord cRecord = new CategoryRecord(c); 
			tRecord = getTag(cRecord.tagId); 
		}
		c.close();
		return tRecord;
	}


	public TagRecord getTag(int tagId) {
		String sql = String.format("Select * from %s where %s = %s",
				TAG_TABLE, F_ID, tagId);
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		TagRecord record = null;
		if(c.moveToFirst()){
			record = new TagRecord(c);
		}
		c.close();
		return record;
	}


	/**
	 * Creates two default books with the device locale's currency; each is flagged default, so
	 * createBook's setDefaultBook leaves the second one as default.
	 */
	public void initDefBook() {
		BookRecord defBook = new BookRecord();
		String defCur = Currency.getInstance(Util.getDefaultLocale()).getCurrencyCode();
		defBook.currencyCode = defCur;
		defBook.name = mAppContext.getString(R.string.DefaultBookName);
		defBook.isDefault = true;
		defBook.theme = "#009966";
		defBook.lightColor = true;
		defBook.commonTag = true;
		defBook.bookId = createBook(defBook);

		BookRecord defBook2 = new BookRecord();
		defBook2.currencyCode = defCur;
		defBook2.name = mAppContext.getString(R.string.DefaultBookName2);
		defBook2.isDefault = true;
		defBook2.theme = "#FF3333";
		defBook2.lightColor = true;
		defBook2.commonTag = true;
		defBook2.bookId = createBook(defBook2);
	}
	
	/**
	 * Member ids are read before the group is inserted, so the group lists every existing book but
	 * not itself, and it becomes the default.
	 */
	public void initDefGroup() {
		BookRecord myGroup = new BookRecord();
		String defCur = Currency.getInstance(Util.getDefaultLocale()).getCurrencyCode();
		myGroup.currencyCode = defCur;
		myGroup.name = mAppContext.getString(R.string.DefaultGroupName);
		myGroup.theme = mAppContext.getString(R.string.defaultTheme);
		myGroup.lightColor = true;
		myGroup.commonTag = true;
		myGroup.isGroup = true;
		myGroup.isDefault = true;
		myGroup.aggrigateBooks = getAllBookListId();
		myGroup.bookId = createBook(myGroup);
	}



	/**
	 * With these settings updateCreditAutoPay gets a start day of 0 and passes 1 to
	 * Util.getPeriod, and the pay day is the 27th of the following month or the month's last day.
	 */
	public void initCreditBook() {
		BookRecord creditBook = new BookRecord();
		creditBook.currencyCode = getDefaultBook().currencyCode;
		creditBook.name = mAppContext.getString(R.string.creditBook);
		creditBook.isDefault = false;
		creditBook.theme = "#ff6633";
		creditBook.isCredit = true;
		creditBook.isGroup = false;
		creditBook.isPayment = true;
		creditBook.lightColor = true;
		creditBook.commonTag = true;
		creditBook.isSimpleCredit = true;
		creditBook.autoPay = false;
		creditBook.creditClose = 30;
		creditBook.creditPayDate = 26;
		creditBook.creditPayMonth = 1;
		creditBook.bookId = createBook(creditBook);
	}


	/**
	 * Moves every record flagged credit, in whichever book, to destBook and marks it excluded from
	 * auto-pay sums.
	 */
	public void migrateCredit(BookRecord srcBook, BookRecord destBook) {
		ContentValues values = new ContentValues();
		values.put(F_BOOK, destBook.bookId);
		values.put(F_CREDIT_EXCLUDE, 1);
		String whereClause = 
				String.format("%s = 1", F_IS_CREDIT, 1);
		getWritableDB().update(ACC_TABLE, values, whereClause, null);
		
	}


	/**
	 * Counts credit-flagged records, in one book or in all when book is null.
	 */
	public int getCreditCount(BookRecord book) {
		String sql = 
				String.format("select * from %s where %s = %s"
						, ACC_TABLE
						, F_IS_CREDIT
						, 1);
		if(book != null){
			sql += String.format(" and %s = %s"
					, F_BOOK
					, book.bookId);
		}
		Cursor c = getWritableDB().rawQuery(sql, null);
		int count = c.getCount();
		c.close();
		return count;
	}


	/**
	 * Counts credit-flagged records that sit in books not stored as credit books.
	 */
	public int getOldCreditCount() {
		String sql = 
				String.format("select * from %s inner join %s on %s = %s where %s = %s and %s != %s"
						, ACC_TABLE
						, BOOK_TABLE
						, F_BOOK
						, F_BOOK_ID
						, F_IS_CREDIT
						, 1
						, F_BOOK_CREDIT
						, 1
						);
		Cursor c = getWritableDB().rawQuery(sql, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Deletes the book's repayment records dated after endDate together with their other halves,
	 * in a transaction nested on the writable handle; a record whose other half is gone is deleted
	 * alone.
	 */
	public void deleteAutoPayAfter(BookRecord book, Calendar endDate) {
		String sqlBase = String.format(
				"Select *," +
                " %s from %s" +
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" INNER JOIN %s ON  %s = %s ",
				ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				ACC_TABLE, 
				CAT_TABLE, 
                                                
                F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				F_CATEGORY, 
                CAT_TABLE + "." + F_ID,
				BOOK_TABLE,
				ACC_TABLE + "." + F_BOOK,
				F_BOOK_ID
				);
		String where = String.format(" where %s = %s and %s = %s and %s > '%s'"
							,F_ACC_BOOKID
							,book.bookId
							,F_TRANSMODE
							,2
							,F_DATE					
							,Util.formatDBDate(endDate)
							);
		SQLiteDatabase db = getWritableDB(); 
		Cursor c = db.rawQuery(sqlBase + where, null);
		
		db.beginTransaction();
		while(c.moveToNext()){
			AccRecord2 record = new AccRecord2(c);
			AccRecord2 pair = getPairRecord(record);			
			deleteRecord(record);
			if(pair != null) {
				deleteRecord(pair);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		c.close();
	}

	/**
	 * Converts a book's records to credit-book form. Income transfers become repayments (type 2)
	 * with the credit withdraw categories and isCredit false; expense transfers stay type 1 with
	 * the credit deposit categories and isCredit true; plain records are flagged credit. Each save
	 * goes through newOrUpdateRecord, which may recompute the repayment.
	 */
	public void updateCreditRecords(BookRecord mBook) {
		String sqlBase = String.format(
				"Select *," +
                " %s from %s" +
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" INNER JOIN %s ON  %s = %s ",
				ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				ACC_TABLE, 
				CAT_TABLE, 
                                                
                F_TAG,
                TAG_TABLE + "." + F_ID,
				TAG_TABLE, 
				F_CATEGORY, 
                CAT_TABLE + "." + F_ID,
				BOOK_TABLE,
				ACC_TABLE + "." + F_BOOK,
				F_BOOK_ID
				);
		String where = String.format(" where %s = %s", 
				F_ACC_BOOKID,
				mBook.bookId);
		Cursor c = getWritableDB().rawQuery(sqlBase + where, null);
		while(c.moveToNext()){
			AccRecord2 record = new AccRecord2(c);
			if(record.transMode == 1){
				int transMode;
				String category;
				String pairCategory;
				boolean isCredit;
				if(record.isIncome){
					transMode = 2;
					category = mAppContext.getString(R.string.CreditWithdrawCategory);
					pairCategory = mAppContext.getString(R.string.PassiveCreditWithdrawCategory);
					isCredit = false;
				} else {
					transMode = 1;
					category = mAppContext.getString(R.string.CreditDepositCategory);
					pairCategory = mAppContext.getString(R.string.PassiveCreditDepositCategory);
					isCredit = true;
				}
				AccRecord2 pairRecord = getPairRecord(record);
				if(pairRecord != null){
					pairRecord.transMode = transMode;
					pairRecord.categoryName = pairCategory;
					newOrUpdateRecord(pairRecord, false, pairRecord.id);
				}
				record.transMode = transMode;
				record.categoryName = category;
				record.isCredit = isCredit;
			} else 
			if(record.transMode == AccRecord2.MODE_NORMAL){
				record.isCredit = true;
			}
			newOrUpdateRecord(record, false, record.id);
		}
		c.close();
	}


	/**
	 * Finds the record carrying this fixed id and the given fixed year, month and day, or null.
	 */
	public AccRecord2 getExistingFixedRecord(long fixedId, int year, int month, int day) {
		String sql = String.format("Select *," +
                " %s from %s" +
				" INNER JOIN %s on %s = %s" +
				" where %s = %s and %s = %s and %s = %s and %s = %s",
                ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
                ACC_TABLE, CAT_TABLE, ACC_TABLE + "." + F_CATEGORY, 
                CAT_TABLE + "." + F_ID,

                F_FIXED_YEAR, year, F_FIXED_MONTH, month, F_FIXED_DATE, day,
                F_FIXEDID, fixedId
                );
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		AccRecord2 record = null;
		if (c.moveToFirst()) {
			record = new AccRecord2(c);
		}
		c.close();
		return record;
	}


	/**
	 * Re-reads the half of r's pair that lives in r's own book.
	 */
	public AccRecord2 getRecordByTransId(AccRecord2 r) {
		String sql = String.format("Select *," +
                " %s from %s" +
				" INNER JOIN %s on %s = %s" +
				" where %s = %s and %s = %s",
                ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
                ACC_TABLE, CAT_TABLE, ACC_TABLE + "." + F_CATEGORY, 
                CAT_TABLE + "." + F_ID,

                F_ACC_BOOKID, r.bookId, F_TRANSPAIRID, r.transPairId
                );
		Cursor c = getReadOnlyDB().rawQuery(sql, null);
		AccRecord2 record = null;
		if (c.moveToFirst()) {
			record = new AccRecord2(c);
		}
		c.close();
		return record;
	}



	/**
	 * Every record with category, tag and book, ordered by book then date; the caller closes the
	 * cursor.
	 */
	public Cursor getAllRecords() {
		String sql = String
				.format("Select *," +
                " %s from %s" +
				" INNER JOIN %s ON %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" INNER JOIN %s ON  %s = %s" +
				" ORDER BY %s, %s",
				ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
				ACC_TABLE, CAT_TABLE, F_TAG, TAG_TABLE + "." + F_ID, TAG_TABLE,
				F_CATEGORY, CAT_TABLE + "." + F_ID, 
				BOOK_TABLE, ACC_TABLE + "." + F_BOOK, F_BOOK_ID,
				F_ACC_BOOKID, F_DATE);
		
		return getReadOnlyDB().rawQuery(sql, null);
	}


	public List<AccRecord2> getDayRecoreds(Calendar cal) {
		String sql = String
				.format("Select *," +
                " %s from %s" +
                " INNER JOIN %s ON %s = %s" +
                " INNER JOIN %s ON  %s = %s" +
                " INNER JOIN %s ON  %s = %s AND %s = ? ",
                ACC_TABLE + "." + F_BOOK + " as " + F_ACC_BOOKID,
                ACC_TABLE, CAT_TABLE, F_TAG, TAG_TABLE + "." + F_ID, TAG_TABLE,
                F_CATEGORY, CAT_TABLE + "." + F_ID, 
                BOOK_TABLE, ACC_TABLE + "." + F_BOOK, F_BOOK_ID,
				F_DATE, Util.formatDBDate(cal),
				F_ACC_BOOKID, F_DATE);
		// The join keeps only that one date, in date mode 4 as well; the selection adds the
		// current filter's books, tags and pair rules.
		sql += getSelectionStr(false, false, cal, cal);
		sql += String.format(" ORDER BY %s, %s", F_ACC_BOOKID, F_DATE);
		Cursor c = getReadOnlyDB().rawQuery(sql, new String[] { Util.formatDBDate(cal) });
		
		List<AccRecord2> records = new ArrayList<AccRecord2>();
		while(c.moveToNext()){
			AccRecord2 r = new AccRecord2(c);
			records.add(r);
		}
		c.close();
		return records;
	}
	
	/**
	 * Renames old transfer tag and passive category names to the current ones in every book on
	 * each call. The theme update for the default book and group runs once, guarded by the
	 * "updateBooks" preference.
	 */
	public void upgradeBookTags(){
		ContentValues values = new ContentValues();
		values.put(F_TAGNAME, mAppContext.getString(R.string.TransactionInTag));
		String whereClause = String.format("%s = '%s'" 
				, F_TAGNAME 
				, mAppContext.getString(R.string.OldTransactionInTag));
		getWritableDB().update(TAG_TABLE, values, whereClause, null);

		values = new ContentValues();
		values.put(F_TAGNAME, mAppContext.getString(R.string.TransactionOutTag));
		whereClause = String.format("%s = '%s'" 
				, F_TAGNAME 
				, mAppContext.getString(R.string.OldTransactionOutTag));
		getWritableDB().update(TAG_TABLE, values, whereClause, null);
		
		values = new ContentValues();
		values.put(F_NAME, mAppContext.getString(R.string.PassiveWithdrawCategory));
		whereClause = String.format("%s = '%s'" 
				, F_NAME 
				, mAppContext.getString(R.string.OldPassiveWithdrawCategory));
		getWritableDB().update(CAT_TABLE, values, whereClause, null);
		
		values = new ContentValues();
		values.put(F_NAME, mAppContext.getString(R.string.PassiveDepositCategory));
		whereClause = String.format("%s = '%s'" 
				, F_NAME 
				, mAppContext.getString(R.string.OldPassiveDepositCategory));
		getWritableDB().update(CAT_TABLE, values, whereClause, null);

		values = new ContentValues();
		values.put(F_NAME, mAppContext.getString(R.string.PassiveWithdrawCategory));
		whereClause = String.format("%s = '%s'" 
				, F_NAME 
				, mAppContext.getString(R.string.OldPassiveWithdrawCategory));
		getWritableDB().update(CAT_TABLE, values, whereClause, null);
		
		values = new ContentValues();
		values.put(F_NAME, mAppContext.getString(R.string.PassiveDepositCategory));
		whereClause = String.format("%s = '%s'" 
				, F_NAME 
				, mAppContext.getString(R.string.OldPassiveDepositCategory));
		getWritableDB().update(CAT_TABLE, values, whereClause, null);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAppContext); 
		if(!pref.getBoolean("updateBooks", false)){
			values = new ContentValues();
			values.put(F_BOOKTHEME, "#009966");
			whereClause = String.format("%s = '%s' and %s = '%s'" 
					, F_BOOKTHEME 
					, mAppContext.getString(R.string.OldDefaultTheme)
					, F_BOOKNAME
					, mAppContext.getString(R.string.DefaultBookName)
					);
			getWritableDB().update(BOOK_TABLE, values, whereClause, null);
			
			values = new ContentValues();
			values.put(F_BOOKTHEME, mAppContext.getString(R.string.defaultTheme));
			whereClause = String.format("%s = '%s' and %s = '%s'" 
					, F_BOOKTHEME 
					, mAppContext.getString(R.string.OldDefaultGroupTheme)
					, F_BOOKNAME
					, mAppContext.getString(R.string.DefaultGroupName)
					);
			getWritableDB().update(BOOK_TABLE, values, whereClause, null);
			
			pref.edit().putBoolean("updateBooks", true).commit();
		}
	}
}
