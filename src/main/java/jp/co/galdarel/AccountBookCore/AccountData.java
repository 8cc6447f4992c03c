/*
 * Manages one account book's SQLite database: it builds the tables for records, tags, categories
 * and a single preference row, seeds default tags and categories from string resources, and
 * migrates older schema versions one step at a time. The shared handle accDB is assigned in
 * onCreate, onOpen, the version 2 to 3 upgrade step and the constructor, and every public tag,
 * category and preference method reads through it. Tags of each kind (income or expense) carry a
 * tagOrder position; createNewTag puts a new tag first and setTagOrder moves a tag, and both
 * renumber the remaining tags of that kind around it.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import com.pririlix.bugreport.Log;

import java.util.Currency;

public class AccountData extends SQLiteOpenHelper {

	private static final String tag = "AccountData";

	/**
	 * Needed for resource strings and arrays while tables are seeded; it is set before
	 * getWritableDatabase, so onCreate and onUpgrade can use it.
	 */
	private Context context;

	/**
	 * Handle used by every public query method; setupCategories works through it, so it must point
	 * at the open database before that method runs.
	 */
	private SQLiteDatabase accDB;

	public static final int MAX_RECORDS_FOR_FREE = 200;
	public static final int MAX_BOOKS_FOR_FREE = 2;

	// DB option
	public static final String PREF_NAME = "accountbook";

	public static final String PREFERENCE_TABLE = "preferencetb";
	public static final String ACC_TABLE = "acctable";
	public static final String CAT_TABLE = "categorytb";
	public static final String TAG_TABLE = "tagtb";
	public static final String CURRENCY_TABLE = "currencytb";

	/**
	 * Android's CursorAdapter expects a column with this exact name, and each table puts it first,
	 * so c.getInt(0) on a select * cursor reads the row id.
	 */
	public static final String F_ID = "_id";
	// account table
	public static final String F_CATEGORY = "category";
	public static final String F_MEMO = "memo";
	public static final String F_VALUE = "value";
	public static final String F_TOTAL = "totalvalue";
	public static final String F_DATE = "date";
	public static final String F_CUR = "curid";
	public static final String F_CUR_RATE = "currate";
	public static final String F_NAME = "name";
	public static final String F_PHOTO = "photo";
	public static final String F_REMOVED = "removed";
	public static final String F_CREATETIME = "createdtime";
	public static final String F_UPDATETIME = "updatedtime";
	public static final String F_REMINDER = "reminder";
	public static final String F_TRANSMODE = "transmode";
	public static final String F_TRANSPAIRBOOK = "transpairbook";
	public static final String F_TRANSPAIRID = "transpairid";
	// category table
	public static final String F_IS_INCOME_CAT = "isIncomeCat";
	public static final String F_TAG = "tag";
	public static final String F_CAT_ORDER = "categoryOrder";
	// preference table
	public static final String F_PREFNAME = "dbName";
	public static final String F_PREFCUR = "dbCurrency";
	public static final String F_PREFBAK = "dbLastBackup";
	public static final String F_PREFTHEME = "bookTheme";
	// tag table
	public static final String F_TAGNAME = "tagname";
	public static final String F_COLOR = "color";
	public static final String F_TAG_FILTER = "filter";
	public static final String F_IS_INCOME_TAG = "isIncomeTag";
	public static final String F_TAG_ORDER = "tagOrder";
	// account table
	public static final String F_IS_INCOME = "isIncome";
	public static final String F_IS_CREDIT = "isCredit";

	protected final static int SORTBY_DATE_ASC = 0;
	protected final static int SORTBY_DATE_DESC = 1;
	protected final static int SORTBY_CATEGOTY = 2;
	protected final static int SORTBY_VALUE = 3;

	protected static final int DATEFILTER_DAY = 0;
	protected static final int DATEFILTER_WEEK = 1;
	protected static final int DATEFILTER_MONTH = 2;
	protected static final int DATEFILTER_YEAR = 3;
	protected static final int DATEFILTER_ALL = 4;
	protected static final int DATEFILTER_CUSTOM = 5;

	/**
	 * onUpgrade chains its steps up to this version, so raising it needs a matching new step
	 * there.
	 */
	private static final int SQLITEVER = 4;

	/**
	 * Read by createPrefTable when onCreate seeds the preference row.
	 */
	String mDbName = null;
	String mDbFileName = null;
	String mdbCurreny = null;

	public AccountData( Context context, String dbname ) {
		super( context, dbname, null, SQLITEVER );
		Log.d( tag, "IN AccountData()" );
		this.context = context;
		this.mDbFileName = dbname;
		// The new database's preference row takes its name and the default locale's currency.
		this.mDbName = dbname;
		this.mdbCurreny = Currency.getInstance( Util.getDefaultLocale() ).getCurrencyCode();

		// Calling getWritableDatabase here runs onCreate or onUpgrade, then onOpen, before the
		// constructor returns, so those callbacks see context and the fields above already set but
		// accDB not yet assigned by this line.
		accDB = getWritableDatabase();

		Log.d( tag, "OUT AccountData()" );
	}

	/**
	 * The tag table is filled before the category table because category seeding looks up tag ids
	 * by name.
	 */
	@Override
	public void onCreate( SQLiteDatabase db ) {
		Log.d( tag, "IN onCreate" );
		db.beginTransaction();
		try {
			createAccRecordTable(db);
			createTagTable(db);
			createCategoryTable(db);
			createPrefTable(db);
			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
		// setupCategories uses accDB-based helpers, and the constructor has not assigned accDB yet
		// at this point.
		accDB = db;
		setupCategories();
		Log.d( tag, "OUT onCreate" );
	}

	/**
	 * Creates a green income tag and a red expense tag, then moves each to the last position of
	 * its kind. For example, with three income tags already present, count is 4 after the insert,
	 * so the new tag gets order 3 and the others 0, 1 and 2. The six categories then link to these
	 * tags, and each category's income flag matches its tag's flag.
	 */
	private void setupCategories() {
		String tagname = context.getString( R.string.TransactionInTag );
		createNewTag(tagname, 0, 255, 0, true);
		Cursor c = getSortedTagCursor(true);
		setTagOrder( tagname, c.getCount()-1, true);
		c.close();
		tagname= context.getString( R.string.TransactionOutTag );
		createNewTag( tagname, 255, 0, 0, false );
		c = getSortedTagCursor(false);
		setTagOrder( tagname, c.getCount()-1, false);
		c.close();
		createNewCategory( context.getString( R.string.DepositCategory ), context.getString( R.string.TransactionOutTag ), false );
		createNewCategory( context.getString( R.string.WithdrawCategory ), context.getString( R.string.TransactionInTag ), true );
		createNewCategory( context.getString( R.string.PassiveDepositCategory ), context.getString( R.string.TransactionInTag ), true );
		createNewCategory( context.getString( R.string.PassiveWithdrawCategory ), context.getString( R.string.TransactionOutTag ), false );
		createNewCategory( context.getString( R.string.AdjustPlus ), context.getString( R.string.TransactionInTag ), true );
		createNewCategory( context.getString( R.string.AdjustMinus ), context.getString( R.string.TransactionOutTag ), false );
	}

	/**
	 * The backup and theme columns may be null and are left empty on creation; getBookTheme
	 * handles a null theme.
	 */
	private void createPrefTable( SQLiteDatabase db ) {
		String sqlstmt = "create table " + PREFERENCE_TABLE + " ("
				+ F_ID + " integer primary key, "
				+ F_PREFNAME + " text not null, "
				+ F_PREFCUR + " text not null, "
				+ F_PREFBAK + " text, "
				+ F_PREFTHEME + " text"
				+ " );";
		Log.d( tag, "Creating PREFERENCE_TABLE: " + sqlstmt );
		db.execSQL( sqlstmt );
		// The preference row is inserted only when both name and currency are set, as the
		// constructor does before opening. Otherwise the table stays empty, getDBCurrency and
		// getBookTheme then throw, and getDBName returns null.
		if ( mDbName != null && mdbCurreny != null ) {
			ContentValues values = new ContentValues();
			values.put( F_PREFNAME, mDbName );
			values.put( F_PREFCUR, mdbCurreny );
			db.insert( PREFERENCE_TABLE, "", values );
		}
	}

	/**
	 * Every column here is not null except memo, photo and the transfer pair columns. Databases
	 * upgraded through onUpgrade get reminder and transmode as nullable columns instead.
	 */
	private void createAccRecordTable( SQLiteDatabase db ) {
		String sqlstmt = "create table " + ACC_TABLE + " ("
				+ F_ID + " integer primary key, "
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
				+ F_REMOVED + " integer not null, "
				+ F_CREATETIME + " text not null, "
				+ F_UPDATETIME + " text not null, "
				+ F_REMINDER + " integer not null, "
				+ F_TRANSMODE + " integer not null, "
				+ F_TRANSPAIRBOOK + " text, "
				+ F_TRANSPAIRID + " integer"
				+ " );";
		Log.d( tag, "Creating ACCTable: " + sqlstmt );
		db.execSQL( sqlstmt );
	}

	private void createCategoryTable( SQLiteDatabase db ) {
		String sqlstmt = "create table " + CAT_TABLE + " ("
				+ F_ID + " integer primary key, "
				+ F_NAME + " text not null unique, "
				+ F_IS_INCOME_CAT + " integer not null, "
				+ F_TAG + " integer not null, "
				+ F_CAT_ORDER + " integer"
				+ " );";
		Log.d( tag, "Creating CATTable: " + sqlstmt );
		db.execSQL( sqlstmt );
		// Default categories are stored as name/tag-name pairs; the tag table is filled first, so
		// each tag name is looked up for its id.
		String[] cats = context.getResources().getStringArray( R.array.spendingCategoryies );
		// The array holds name/tag-name pairs, so it must have an even length, or cats[i + 1] goes
		// out of bounds. longForQuery throws SQLiteDoneException when a tag name has no row in the
		// tag table.
		for ( int i = 0; i < cats.length; i = i + 2 ) {
			ContentValues values = new ContentValues();
			values.put( F_NAME, cats[i] );
			values.put( F_IS_INCOME_CAT, 0 );
			values.put( F_TAG, DatabaseUtils.longForQuery( db, "select " + F_ID + " from " + TAG_TABLE
					+ " where " + F_TAGNAME + " = ?", new String[] { cats[i + 1] } ) );
			db.insert( CAT_TABLE, "", values );
		}
		cats = context.getResources().getStringArray( R.array.incomeCategoryies );
		for ( int i = 0; i < cats.length; i = i + 2 ) {
			ContentValues values = new ContentValues();
			values.put( F_NAME, cats[i] );
			values.put( F_IS_INCOME_CAT, 1 );
			values.put( F_TAG, DatabaseUtils.longForQuery( db, "select " + F_ID + " from " + TAG_TABLE
					+ " where " + F_TAGNAME + " = ?", new String[] { cats[i + 1] } ) );
			db.insert( CAT_TABLE, "", values );
		}
	}

	private void createTagTable( SQLiteDatabase db ) {
		String sqlstmt = "create table " + TAG_TABLE + " ("
				+ F_ID + " integer primary key, "
				+ F_TAGNAME + " text not null unique, "
				+ F_COLOR + " text not null, "
				+ F_TAG_FILTER + " integer not null, "
				+ F_IS_INCOME_TAG + " integer not null, "
				+ F_TAG_ORDER + " integer"
				+ " );";
		Log.d( tag, "Creating TAGTable: " + sqlstmt );
		db.execSQL( sqlstmt );

		String[] tags = context.getResources().getStringArray( R.array.CategoryTags );
		String[] colors = context.getResources().getStringArray( R.array.CategoryColors );
		// colors is read in parallel with tags, so each color array must be at least as long as
		// its tag array.
		for ( int i = 0; i < tags.length; i++ ) {
			ContentValues values = new ContentValues();
			values.put( F_TAGNAME, tags[i] );
			values.put( F_COLOR, colors[i] );
			values.put( F_TAG_FILTER, 0 );
			values.put( F_IS_INCOME_TAG, 0 );
			values.put( F_TAG_ORDER, 0 );
			db.insert( TAG_TABLE, "", values );
		}
		tags = context.getResources().getStringArray( R.array.IncomeCategoryTags );
		colors = context.getResources().getStringArray( R.array.IncomeCategoryColors );
		for ( int i = 0; i < tags.length; i++ ) {
			ContentValues values = new ContentValues();
			values.put( F_TAGNAME, tags[i] );
			values.put( F_COLOR, colors[i] );
			values.put( F_TAG_FILTER, 0 );
			values.put(F_IS_INCOME_TAG, 1);
			values.put(F_TAG_ORDER, 0);
			db.insert( TAG_TABLE, "", values );
		}
		// Rows were inserted with order 0; this gives them their real positions.
		setupTagOrder(db);
	}

	@Override
	public void onOpen( SQLiteDatabase db ) {
		super.onOpen( db );
		Log.d( tag, "IN onOpen" );
		accDB = db;
		Log.d( tag, "OUT onOpen" );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		Log.d( tag, "IN onUpgrade" );
		//DB version 2
		if(oldVersion == 1) {
			Log.d( tag, "Upgrading DB from 1 to 2." );
			String sqlstmt = "alter table " + ACC_TABLE + " ADD "
					+ F_REMINDER + " Integer";
			db.execSQL( sqlstmt );
			oldVersion=2;
		}
		//DB version 3
		if(oldVersion == 2) {
			Log.d( tag, "Upgrading DB from 2 to 3." );
			String sqlstmt = "alter table " + ACC_TABLE + " ADD "
					+ F_TRANSMODE + " Integer";
			db.execSQL( sqlstmt );
			sqlstmt = "alter table " + ACC_TABLE + " ADD "
					+ F_TRANSPAIRBOOK + " text";
			db.execSQL( sqlstmt );
			sqlstmt = "alter table " + ACC_TABLE + " ADD "
					+ F_TRANSPAIRID + " Integer";
			db.execSQL( sqlstmt );
			sqlstmt = "alter table " + TAG_TABLE + " ADD "
					+ F_TAG_ORDER + " Integer";
			db.execSQL( sqlstmt );

			// Plain drop table fails if the table is absent, so a version 2 database must still
			// have the currency table.
			sqlstmt = "drop table " + CURRENCY_TABLE;
			db.execSQL( sqlstmt );
			setupTagOrder(db);
			// setupCategories reaches the database through accDB, which the constructor has not
			// assigned while onUpgrade runs.
			accDB = db;
			setupCategories();
			oldVersion=3;
		}
		//DB version 4
		if(oldVersion == 3) {
			Log.d( tag, "Upgrading DB from 3 to 4." );
			String sqlstmt = "alter table " + PREFERENCE_TABLE + " ADD "
					+ F_PREFTHEME + " text";
			db.execSQL( sqlstmt );
		}
		Log.d( tag, "OUT onUpgrade" );
	}

	/**
	 * Takes db as a parameter because it runs in onCreate and onUpgrade, before accDB is set. Tags
	 * are sorted by kind, then by name using Android's LOCALIZED collation, and expense and income
	 * tags are counted separately from 0. For example, expense tags B and A become A=0 and B=1,
	 * and the income tags also start at 0.
	 */
	private void setupTagOrder(SQLiteDatabase db) {
		String sql = String.format("select * from %s order by %s, %s COLLATE LOCALIZED",
				TAG_TABLE, F_IS_INCOME_TAG, F_TAGNAME);
		Cursor c = db.rawQuery(sql, null);
		int inc = 0;
		int exp = 0;
		while(c.moveToNext()) {
			ContentValues cv = new ContentValues();
			if(c.getInt(c.getColumnIndex(F_IS_INCOME_TAG))==0) {
				cv.put(F_TAG_ORDER, exp);
				exp++;
			}else {
				cv.put(F_TAG_ORDER, inc);
				inc++;
			}
			String where = F_ID + " = ?";
			String[] whereArg = {""+c.getInt(0)};
			db.update(TAG_TABLE, cv, where, whereArg);
		}
		c.close();
	}

	/**
	 * Tags with the same order are sorted by name. The caller owns the cursor and must close it.
	 */
	public Cursor getSortedTagCursor(boolean isIncome) {
		String sql = String.format("select * from %s where %s = %s order by %s, %s COLLATE LOCALIZED",
				TAG_TABLE, F_IS_INCOME_TAG, (isIncome ? "1" : "0" ), F_TAG_ORDER, F_TAGNAME);
		return accDB.rawQuery(sql, null);
	}

	public boolean createNewTag(String name, int r, int g, int b, boolean isIncome) {
		String color;
		if(checkColorValue(r, g, b)) {
			// For example, 0,255,0 gives #00ff00. 256,0,0 gives the seven-digit #1000000, which
			// parseColor rejects, so the fallback color is used.
			color = String.format("#%02x%02x%02x", r, g, b);
		}else {
			color = "#4040ff";
		}
		ContentValues values = new ContentValues();
		values.put(F_TAGNAME, name);
		values.put(F_COLOR, color);
		values.put(F_TAG_FILTER, 0);
		values.put(F_IS_INCOME_TAG, isIncome);
		values.put(F_TAG_ORDER, 0);
		boolean res;
		try {
			// The new row gets order 0. The loop then renumbers the other tags of that kind from
			// 1, keeping their current order. For example, with A=0 and B=1, adding C sorts as A,
			// C, B and gives C=0, A=1, B=2. Tags are matched by name, which the table keeps
			// unique.
			accDB.insert(TAG_TABLE, "", values);
			Cursor c = getSortedTagCursor(isIncome);
			int i = 1;
			while(c.moveToNext()) {
				String curName = c.getString(c.getColumnIndex(F_TAGNAME));
				if(!curName.equals(name)) {
					ContentValues val = new ContentValues();
					val.put(F_TAG_ORDER, i);
					String where = F_ID + " = ?";
					String[] whereArg = {""+c.getInt(0)};
					accDB.update(TAG_TABLE, val, where, whereArg);
					i++;
				}
			}
			c.close();
			res = true;
		}catch(Exception e) {
			res = false;
		}
		return res;
	}

	/**
	 * Formats the channels the same way createNewTag does and reports whether parseColor accepts
	 * the result.
	 */
	private boolean checkColorValue(int r, int g, int b) {
		try {
			Color.parseColor(String.format("#%02x%02x%02x", r, g, b ));
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * isIn must match the tag's kind, or the cursor lists the other kind and this tag's siblings
	 * are not renumbered. The other tags are numbered from 0, and number order is skipped so the
	 * moved tag owns that slot. For example, with A=0, B=1 and C=2, moving C to 0 sorts as A, C,
	 * B, giving A=1 and B=2. If order is past the last tag, no slot is skipped.
	 */
	public void setTagOrder(String tagName, int order, boolean isIn) {
		ContentValues values = new ContentValues();
		values.put(F_TAG_ORDER, order);
		String where = F_TAGNAME + " = ?";
		String[] whereArg = {tagName};
		accDB.update(TAG_TABLE, values, where, whereArg);
		Cursor c = getSortedTagCursor(isIn);
		int i = 0;
		while(c.moveToNext()) {
			String curName = c.getString(c.getColumnIndex(F_TAGNAME));
			if(!tagName.equals(curName)) {
				if(i==order) {
					i++;
				}
				ContentValues val = new ContentValues();
				val.put(F_TAG_ORDER, i);
				where = F_ID + " = ?";
				whereArg = new String[] {""+c.getInt(0)};
				accDB.update(TAG_TABLE, val, where, whereArg);
				i++;
			}
		}
		c.close();
	}

	public int getTagIdByName( String tagname ) {
		// Single quotes are doubled so a name containing an apostrophe stays inside the SQL
		// literal. If no tag matches, moveToFirst fails and getInt throws
		// CursorIndexOutOfBoundsException.
		String sql = String.format( "select * from %s where %s = '%s'", TAG_TABLE, F_TAGNAME, tagname.replace("'", "''") );
		Cursor c = accDB.rawQuery( sql, null );
		c.moveToFirst();
		int id = c.getInt( c.getColumnIndex( F_ID ) );
		c.close();
		return id;
	}

	public boolean createNewCategory( String name, String tag, boolean isIncome ) {
		ContentValues values = new ContentValues();
		values.put( F_NAME, name );
		// The tag lookup runs outside the try block, so an unknown tag name throws instead of
		// returning false.
		values.put( F_TAG, getTagIdByName( tag ) );
		values.put( F_IS_INCOME_CAT, isIncome );
		try {
			accDB.insert( CAT_TABLE, "", values );
		} catch ( Exception e ) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the first preference row. The table holds at most the one row createPrefTable inserts.
	 */
	public String getDBCurrency( ) {
		String sql = String.format( "select * from %s", PREFERENCE_TABLE );
		Cursor c = accDB.rawQuery( sql, null );
		c.moveToFirst();
		String cur = c.getString( c.getColumnIndex( F_PREFCUR ) );
		c.close();
		return cur;
	}

	public String getDBName( ) {
		String sql = String.format( "select * from %s", PREFERENCE_TABLE );
		Cursor c = accDB.rawQuery( sql, null );
		String name = null;
		// Unlike the other preference getters, this returns null on an empty table instead of
		// throwing.
		if ( c.moveToFirst() ) {
			name = c.getString( c.getColumnIndex( F_PREFNAME ) );
		}
		c.close();
		return name;
	}

	public String getBookTheme() {
		String sql = String.format( "select * from %s", PREFERENCE_TABLE );
		Cursor c = accDB.rawQuery( sql, null );
		c.moveToFirst();
		String theme = c.getString( c.getColumnIndex( F_PREFTHEME ) );
		c.close();
		String[] themelist = context.getResources().getStringArray( R.array.ThemeValues );
		boolean bExist = false;
		for ( String val: themelist ) {
			if ( val.equals(theme) ) {
				bExist = true;
				break;
			}
		}
		// A null theme fails every equals check. This covers databases upgraded to version 4 and
		// books whose theme was never set, as well as values missing from ThemeValues.
		if ( !bExist ) {
			theme = "blue";
		}
		return theme;
	}
}
