/*
 * Moves account-book data between the database reached through AccData and CSV files on external
 * storage. The constructor records whether storage is mounted and writable, the default data
 * directory and the CSV encoding from preferences. Exports check writability, imports check
 * availability, and failures are reported as toasts posted through the supplied Handler. Record
 * import reads the same file twice: a first transaction creates tags and categories, a second
 * inserts or updates records, and setInitialPairBook then runs on the result. Category export and
 * import use a separate one-line-per-tag format, and mDisplayFilePath keeps the path that
 * getFilePath returns.
 */
package jp.co.galdarel.AccountBookCore;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.pririlix.bugreport.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.AccViewRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.CategoryRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.TagRecord;

public class ImportExport2 {
    private static final String tag = "ImportExport";

    /**
     * Folder under the external storage root that receives default-named exports; it also prefixes
     * the display path of the default category export.
     */
    private static final String DATASUBDIR = "AccBook";
    /**
     * Absolute folder path ending in a slash, set only when storage is available and null
     * otherwise; a default-named export then still stops at the writability check with SDNotReady.
     */
    private String mDataDir;

    /**
     * Column order of the record export; every write in the export loop must follow it. Import
     * looks columns up by name, so column order there does not matter, and only six names are
     * required.
     */
    private static final String[] HEADERS = {
            "_ID",
            "Category",
            "Tag",
            "TagColor",
            "isIncome",
            "isCredit",
            "Currency",
            "ExchangeRate",
            "Value",
            "ValueInYourCurrency",
            "Date",
            "Memo",
            "PhotoLinks",
            "TransactionMode",
            "TransactionPairBook",
            "TransactionId",
            "BookName"
    };

    /**
     * Header row of the category file; import also installs it as reader headers, so the first
     * three columns are read by name and the category columns by index from 3 onward.
     */
    private static final String[] CATEGORY_HEADERS = {
            "TagName",
            "TagColor",
            "isIncome",
            "Category..."
    };

    private AccData mAccData;
    private SharedPreferences mPref;
    /**
     * Encoding name used for every read and write; an unknown name makes Charset.forName or
     * PrintWriter throw, which the callers catch as an import or export failure.
     */
    private String mEncoding;
    private File mStorage;
    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;
    private Handler mHandler;
    private String mDisplayFilePath;
    private Context mContext;

    /**
     * The constructor only records state and creates no folder; exportCategoryCsvToSD creates the
     * data folder itself, and exportCsvToSD does not.
     */
    public ImportExport2(Context c, Handler h, AccData d){
        Log.d(tag, "IN: ImportExport()");
        mContext = c;
        mHandler = h;
        mAccData = d;
        mStorage = Environment.getExternalStorageDirectory();
        Log.d(tag, "StoragePath: " + mStorage.getPath());
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mEncoding = mPref.getString("CSVEncoding", mContext.getString(R.string.default_CSVEncoding));

        // Mounted means readable and writable, mounted read-only allows imports only, and any
        // other state disables both.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        Log.d(tag, "MediaState: Available?=" + mExternalStorageAvailable);
        Log.d(tag, "MediaState: Writable? =" + mExternalStorageWriteable);

        if(mExternalStorageAvailable){
            mDataDir = mStorage.getAbsolutePath() + "/" + DATASUBDIR +"/";
        }
    }

    public boolean exportCsvToSD(boolean usingFilter){
        // Quoted parts stay literal, so the name is "book", six date digits, a hyphen, six time
        // digits and ".csv"; two exports in the same second get the same name.
        SimpleDateFormat df = new SimpleDateFormat("'book'yyMMdd-HHmmss'.csv'", Locale.getDefault());
        String path = mDataDir + df.format(Calendar.getInstance().getTime());
        return exportCsvToSD(usingFilter, path);
    }
    public boolean exportCsvToSD(boolean usingFilter, String path){
        if(mExternalStorageWriteable){
            Cursor c = null;
            // The filtered cursor is closed on every exit path here; the cursor from getAllRecords
            // is not closed by this method.
            if(usingFilter){
                c = mAccData.getRecordCursor();
            } else {
                c = mAccData.getAllRecords();
            }
            // Set before writing starts, so getFilePath returns this path even when the export
            // then fails.
            mDisplayFilePath = path;

            CsvWriter writer = null;
            try {
                // The quote character is added only where a field needs it, because forcing is
                // off.
                writer = new CsvWriter(path, ',', Charset.forName(mEncoding));
                writer.setTextQualifier('"');
                writer.setUseTextQualifier(true);
                writer.setForceQualifier(false);
                writer.writeRecord(HEADERS);
            }catch(Exception e){
                if(writer != null) writer.close();
                if(usingFilter) c.close();

                e.printStackTrace();
                return false;
            }

            // Builds one 17-column row per cursor position, in HEADERS order, and ends it with
            // endRecord.
            while(c.moveToNext()){
                AccViewRecord r = new AccViewRecord(c);
                try {
                    // The underscore prefix keeps the ID as text; import first tries
                    // Long.parseLong and, on failure, parses from the second character, so "_42"
                    // comes back as 42.
                    writer.write("_" + r.recordId);                                         // _ID
                    writer.write(r.categoryName);                                           // Category
                    writer.write(r.tagName);                                                // Tag
                    // A colour with its alpha byte set, such as 0xFF123456, is written as
                    // "#FF123456"; the import reads it back with Color.parseColor, which accepts
                    // both six and eight hex digits.
                    writer.write(String.format("#%06X", r.tagColor));                       // TagColor
                    writer.write(r.isIncome ? "1" : "0");                                   // isIncome
                    writer.write(r.isCredit ? "1" : "0");                                   // isCredit
                    writer.write(r.currency);                                               // Currency
                    writer.write(""+r.rate);                                                // ExchangeRate
                    writer.write(""+r.value);                                               // Value
                    writer.write(""+r.totalValue);                                          // ValueInYourCurrency
                    writer.write(Util.formatDBDate(r.date));                                // Date
                    writer.write(r.memo);                                                       // Memo
                    // Photo links come straight from the cursor's "photo" column rather than from
                    // AccViewRecord.
                    writer.write(c.getString(c.getColumnIndex("photo")));               // PhotoLinks
                    // transMode 1 = transaction between books
                    if(r.transMode == 1){
                        writer.write("InterBook");                                              // TransactionMode
                        // The pair book name is left empty when either the pair record or its book
                        // cannot be found.
                        AccRecord2 pairRecord = mAccData.getPairRecord(r);
                        String bookname = "";
                        if(pairRecord != null){
                            BookRecord b = mAccData.getBook(pairRecord.bookId);
                            if(b!= null) bookname = b.name;
                        }
                        writer.write(bookname);                                                 // TransactionPairBook
                        writer.write("_" + r.transPairId);                                      // TransactionId
                    } else {
                        writer.write("Normal");                                                 // TransactionMode
                        writer.write("");                                                       // TransactionPairBook
                        writer.write("");                                                       // TransactionId
                    }
                    writer.write(r.bookName);                                                   // BookName
                    writer.endRecord();
                } catch(Exception e) {
                    e.printStackTrace();
                    if(writer != null) writer.close();
                    if(usingFilter) c.close();

                    return false;
                }
            }
            // The trailing comment line comes from a string resource; failing to write it is only
            // logged, and the export still returns true.
            try {
                writer.writeComment(mContext.getString(R.string.exportComments));
            }catch(IOException e) {
                e.printStackTrace();
            }
            writer.close();
            if(usingFilter) c.close();

            return true;
        } else {
            postToast(R.string.SDNotReady);
        }
        return false;
    }

    /**
     * Returns false when storage is unavailable, when required headers are missing, or when
     * reading or parsing fails outside a row; errors inside one row are logged and that row is
     * skipped.
     */
    public boolean ImportCsvFromSD(String path, boolean isUpdate) {
        if(!mExternalStorageAvailable){
            postToast(R.string.SDNotReady);
            return false;
        }

        CsvReader r = null;
        int count = 0;
        // First transaction, for tags and categories; finally always ends it, so when the header
        // check returns early nothing from this pass is committed.
        mAccData.beginTransaction();
        try{
            r = new CsvReader(path, ',', Charset.forName(mEncoding));
            r.setUseComments(true);
            r.readHeaders();

            String[] headers = r.getHeaders();
            ArrayList<String> hList = new ArrayList<String>();
            for(String s : headers){
                hList.add(s);
            }
            // mandatory headers
            if(!hList.contains("Category") ||
                    !hList.contains("isIncome") ||
                    !hList.contains("Currency") ||
                    !hList.contains("ExchangeRate") ||
                    !hList.contains("Value") ||
                    !hList.contains("Date")){
                postToast(R.string.CSVError);
                return false;
            }

            // Create all TAG
            while(r.readRecord()){
                BookRecord tagBook;
                try {
                    Log.v(tag, "-----Tag Record:" + count + "-----");
                    String tagId = r.get("_ID");
                    String tagName = r.get("Tag");
                    String tagColor = r.get("TagColor");
                    // A second header row, as found where two exports were joined, is skipped.
                    if(tagId.equals("_ID") && tagColor.equals("TagColor")) {
                        continue; //ignore double header
                    }
                    String bookName = r.get(("BookName"));
                    // An empty book name means the default book, or its first member when the
                    // default is a group; a named book that is not found skips the whole row, so
                    // neither tag nor category is made.
                    if(bookName.equals("")){
                        tagBook = mAccData.getDefaultBook();
                        if(tagBook.isGroup){
                            tagBook = mAccData.getBook(tagBook.aggrigateBooks.get(0));
                        }
                    }else{
                        tagBook = mAccData.getBook(r.get("BookName"));
                        if(tagBook == null){
                            continue;
                        }
                    }
                    // only a named tag creates a tag here
                    if(!tagName.equals("")){
                        TagRecord tr = new TagRecord();
                        //invalid color=default color
                        try{
                            tr.color = Color.parseColor(tagColor);
                        }catch(Exception colorParse){
                            tr.color = Color.parseColor("#404040");
                        }
                        tr.isIncome = !r.get("isIncome").equals("0");
                        // A book with commonTag shares tags under book ID 0.
                        tr.bookId = tagBook.commonTag ? 0 : tagBook.bookId;
                        tr.isFiltered = false;
                        tr.name = r.get("Tag");
                        if (tr.name.equals(mContext.getString(R.string.OldTransactionInTag)))
                            tr.name = mContext.getString(R.string.TransactionInTag);
                        else if (tr.name.equals(mContext.getString(R.string.OldTransactionOutTag)))
                            tr.name = mContext.getString(R.string.TransactionOutTag);
                        mAccData.createNewTag(tr);
                    }
                }catch(Exception tagImport){
                    Log.e(tag, "Error but ignored while creating tag from csv");
                    tagImport.printStackTrace();
                    continue;
                }
                try {

                    // In this pass any isIncome other than "0" counts as income, while the record
                    // pass needs exactly "1"; a value of "true" makes an income category but a
                    // non-income record.
                    boolean isInc = !r.get("isIncome").equals("0");
                    long bookId = tagBook.commonTag ? 0 : tagBook.bookId;
                    String cat = r.get("Category");
                    if (cat.equals(mContext.getString(R.string.OldPassiveDepositCategory)))
                        cat = mContext.getString(R.string.PassiveDepositCategory);
                    else if (cat.equals(mContext.getString(R.string.OldPassiveWithdrawCategory)))
                        cat = mContext.getString(R.string.PassiveWithdrawCategory);

                    // A blank category is mapped to the EmptyCategory name, so each record still
                    // has one.
                    if(cat.equals(""))
                        cat = mContext.getString(R.string.EmptyCategory);
                    // The returned ID is not used here.
                    mAccData.getCategoryId(bookId, cat, isInc);
                    // count only feeds the log lines.
                    count++;
                }catch(Exception catImport){
                    Log.e(tag, "Error but ignored while creating tag from csv");
                    catImport.printStackTrace();
                }
            }
            mAccData.setTransactionSuccessful();
        }catch(Exception tagImport){
            tagImport.printStackTrace();
            postToast(R.string.ImportError);
            return false;
        } finally {
            mAccData.endTransaction();
            if(r!=null) r.close();
        }

        r = null;
        count = 0;
        // Import all record
        mAccData.beginTransaction();
        try{
            r = new CsvReader(path, ',', Charset.forName(mEncoding));
            r.readHeaders();
            r.setUseComments(true);

            while(r.readRecord()){
                try {
                    AccRecord2 rd;
                    // Updating applies only when isUpdate is set and the _ID parses; an unreadable
                    // ID such as "abc" leaves recordId at 0 and forces a new entry.
                    boolean newEntry = isUpdate ? false : true;
                    Log.v(tag, "-----Record:" + count + "-----");
                    long recordId = 0;
                    try{
                        recordId = Long.parseLong(r.get("_ID"));
                    } catch (Exception e){
                        try{
                            recordId = Long.parseLong(r.get("_ID").substring(1));
                        } catch (Exception e2) {
                            newEntry = true;
                        }
                    }
                    rd = new AccRecords.AccRecord2();

                    rd.categoryName = r.get("Category");

                    // "0", "true" or an empty field all give false; only "1" gives true.
                    rd.isIncome = r.get("isIncome").equals("1"); // anything other than "1" is false
                    rd.isCredit = r.get("isCredit").equals("1");
                    rd.currency = r.get("Currency");
                    // An unreadable rate or value becomes 1, so a blank Value imports as an amount
                    // of 1 rather than failing the row.
                    try{
                        rd.rate = Double.parseDouble(r.get("ExchangeRate"));
                    }catch(NumberFormatException e){
                        Log.d(tag, "NumberFormatException on parsing ExchangeRate");
                        rd.rate = 1;
                    }
                    try{
                        rd.value = Double.parseDouble(r.get("Value"));
                    }catch(NumberFormatException e){
                        Log.d(tag, "NumberFormatException on parsing Value");
                        rd.value = 1;
                    }
                    rd.date = Util.parseDBDate(r.get("Date"));
                    rd.memo = r.get("Memo");
                    String photoStr = r.get("PhotoLinks");
                    // An empty PhotoLinks field splits into a one-element array holding an empty
                    // string, not an empty array.
                    rd.photo = photoStr.split(",");
                    String tmpTransMode = r.get("TransactionMode");
                    // transMode 1 = transaction between books, 0 = normal
                    try{
                        rd.transMode = Integer.parseInt(tmpTransMode);
                        if(rd.transMode != 1) rd.transMode = AccRecord2.MODE_NORMAL;
                    }catch(NumberFormatException e){
                        if(tmpTransMode.equals("InterBook")) rd.transMode = 1;
                        else rd.transMode = AccRecord2.MODE_NORMAL;
                    }
                    // pair book is set later by setInitialPairBook
                    rd.transPairBook = 0;
                    // TransactionId accepts "7" or "_7"; anything else, including an empty field,
                    // turns the row into a normal record, even when the mode said InterBook.
                    String transPairIdStr = r.get("TransactionId");
                    try{
                        rd.transPairId = Long.parseLong(transPairIdStr);
                    }catch(Exception e){
                        try {
                            rd.transPairId = Long.parseLong(transPairIdStr.substring(1));
                        }catch(Exception e2){
                            //invalid pairId = not pair record
                            rd.transMode = AccRecord2.MODE_NORMAL;
                            rd.transPairBook = 0;
                            rd.transPairId = 0;
                        }
                    }

                    // Unlike the tag pass, an unknown or empty book name does not skip the row but
                    // files it in the default book, or in its first member when the default is a
                    // group.
                    BookRecord tb = mAccData.getBook(r.get("BookName"));
                    if(tb == null){
                        BookRecord b = mAccData.getDefaultBook();
                        if(b.isGroup){
                            rd.bookId = b.aggrigateBooks.get(0);
                        }else{
                            rd.bookId = b.bookId;
                        }
                    } else {
                        rd.bookId = tb.bookId;
                    }

                    long res;
                    // Inter-book rows are inserted only when getRecordByTransId returns null;
                    // otherwise res stays -1 and no write happens.
                    if( rd.transMode == AccRecord2.MODE_NORMAL) {
                        res = mAccData.newOrUpdateRecord(rd, newEntry, recordId);
                    }else{
                        res = -1;
                        if(mAccData.getRecordByTransId(rd) == null){
                            res = mAccData.newOrUpdateRecord(rd, newEntry, recordId);
                        }else{
                            //Book transaction already imported
                            Log.d(tag, "skip book transaction");
                        }
                    }
                    Log.d(tag, "newOrUpdateRecord first try. Res=" + res);
                    // When an update was attempted and returned 0, the row is inserted as a new
                    // record with ID 0; for example "_42" under isUpdate with no record 42 matched
                    // still gets imported.
                    if(newEntry == false && res == 0){
                        res = mAccData.newOrUpdateRecord(rd, true, 0);
                        Log.d(tag, "newOrUpdateRecord second try. Res=" + res);
                    }
                    count++;
                }catch(Exception e){
                    Log.e(tag, "Error but ignored while creating tag from csv");
                    e.printStackTrace();
                    continue;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            postToast(R.string.ImportError);
            // An exception that escapes the loop ends the record transaction without committing it.
            mAccData.endTransaction();

            return false;
        } finally {
            if(r!=null) r.close();
        }
        // The record transaction is committed only after every row was attempted.
        mAccData.setTransactionSuccessful();
        mAccData.endTransaction();
        // Runs after the commit, outside the record transaction.
        mAccData.setInitialPairBook();
        return true;
    }

    /**
     * Creates the data folder when storage is available, names the file "category" plus date and
     * time, and sets the display path relative to the storage root before delegating.
     */
    public boolean exportCategoryCsvToSD(){
        // Without storage mDataDir is null; the export below then reports SDNotReady.
        if(mDataDir != null) new File(mDataDir).mkdirs();
        SimpleDateFormat df = new SimpleDateFormat("'category'yyMMdd-HHmmss'.csv'", Locale.getDefault());
        String path = mDataDir + df.format(Calendar.getInstance().getTime());
        mDisplayFilePath = "/" + DATASUBDIR+"/" +
                df.format(Calendar.getInstance().getTime());

        return exportCategoryCsvToSD(path);
    }

    /**
     * Writes one line per tag of the default real book: quoted tag name, color, income flag 0 or
     * 1, then every quoted category name of that tag. Inner quotes are doubled, as the CSV reader
     * expects.
     */
    public boolean exportCategoryCsvToSD(String path){
        if(mExternalStorageWriteable){
            PrintWriter out = null;
            boolean failed = false;
            File file = new File(path);
            // Tags come from the default real book, or from the shared ID 0 when that book uses
            // common tags.
            BookRecord b = mAccData.getDefaultRealBook();
            long bid = b.commonTag ? 0 : b.bookId;
            Cursor tc = mAccData.getSortedTagCursor(bid);
            try{
                // PrintWriter throws UnsupportedEncodingException for an unknown encoding; it is
                // an IOException, so it ends up as ExportError.
                file.createNewFile();
                out = new PrintWriter(file, mEncoding);
                // The header row is joined with commas and ends in CRLF, like every data line.
                for(int i = 0; i < CATEGORY_HEADERS.length ; i++){
                    out.print(CATEGORY_HEADERS[i]);
                    if(i == CATEGORY_HEADERS.length -1){
                        out.print("\r\n");
                    }else{
                        out.print(",");
                    }
                }
                while(tc.moveToNext()){
                    // Column 0 of the tag cursor is taken as the tag ID for the category lookup.
                    int tid = tc.getInt(0);
                    Cursor cc = mAccData.getCategoryCursorByTag(tid, false);
                    String s = "";
                    s += "\"" + tc.getString(tc.getColumnIndex("tagname")).replace("\"", "\"\"") + "\",";
                    // Masking keeps the low 24 bits, so 0xFF123456 is written as "#123456"; unlike
                    // the record export, the alpha byte is dropped and the digits are lowercase.
                    int c = tc.getInt(tc.getColumnIndex("color")) & 0xFFFFFF;
                    s += "#" + String.format("%06x", c) + ",";
                    s += tc.getInt(tc.getColumnIndex("isIncomeTag"));
                    while(cc.moveToNext()){
                        s += ",\"" + cc.getString(cc.getColumnIndex("name")).replace("\"", "\"\"") + "\"";
                    }
                    // Each tag's category cursor is closed before the next tag is read.
                    cc.close();
                    s += "\r\n";
                    out.print(s);
                }
                out.flush();
            }catch(IOException e){
                postToast(R.string.ExportError);
                e.printStackTrace();
                failed = true;
            }finally{
                if(out != null)out.close();
                tc.close();
            }
            return !failed;
        }else{
            postToast(R.string.SDNotReady);
        }
        return false;
    }

    /**
     * Because the reader is given fixed headers, the file's first line is read as data and must
     * match the first three header names, otherwise CSVError is shown.
     */
    public boolean ImportCategoryCsvFromSD(String path){
        if(!mExternalStorageAvailable){
            postToast(R.string.SDNotReady);
            return false;
        }
        CsvReader r = null;
        try{
            r = new CsvReader(path, ',', Charset.forName(mEncoding));
            r.setHeaders(CATEGORY_HEADERS);
        }catch(Exception e){
            e.printStackTrace();
            postToast(R.string.ImportError);
            return false;
        }
        try{
            int count = 0;
            r.readRecord();
            String tagName = r.get("TagName");
            String colorStr = r.get("TagColor");
            String isIncomeTag = r.get("isIncome");
            if(!tagName.equals("TagName") ||
                    !colorStr.equals("TagColor") ||
                    !isIncomeTag.equals("isIncome")){
                postToast(R.string.CSVError);
                return false;
            }
            while(r.readRecord()){
                try{
                    Log.v(tagName, "-----Record:" + count + "-----");
                    tagName = r.get("TagName");
                    colorStr = r.get("TagColor");
                    isIncomeTag = r.get("isIncome");
                    // Any colour that is not exactly "#" plus six hex digits, including an
                    // eight-digit ARGB value, falls back to a fixed default.
                    if(!colorStr.matches("#[0-9a-fA-F]{6}$")){
                        colorStr = "#404040";
                    }
                    // Tags go to the default book, or to ID 0 when it uses common tags; the export
                    // reads from the default real book instead.
                    BookRecord tb = mAccData.getDefaultBook();
                    long bid = tb.commonTag ? 0 : tb.bookId;

                    TagRecord exTag, tr = new TagRecord();
                    // An existing tag with the same name in that book is updated in place;
                    // otherwise a new one is created.
                    exTag = mAccData.getTagByNameReal(bid, tagName);
                    if(exTag == null) tr = new TagRecord();
                    else tr = exTag;
                    tr.bookId = bid;
                    tr.color = Color.parseColor(colorStr);
                    tr.isFiltered = false;
                    tr.isIncome = !isIncomeTag.equals("0");
                    tr.name = tagName;
                    if(exTag == null) mAccData.createNewTag(tr);
                    else mAccData.updateTag(tr);

                    // Every column from index 3 on is a category name; a row with 5 columns gives
                    // colCount 2 and reads indexes 3 and 4, skipping null or empty cells.
                    int colCount = r.getColumnCount() - 3;
                    for(int i = 3; i < colCount + 3; i++){
                        String cn = r.get(i);
                        if(cn == null || cn.equals("")) continue;
                        // The tag ID is looked up by name again for each category, so the category
                        // uses the tag as just stored.
                        mAccData.createNewCategory(
                                new CategoryRecord(tr.bookId,
                                        mAccData.getTagByName(
                                                mAccData.getDefaultBook(), tagName).id,
                                                cn,
                                                tr.isIncome,
                                                true));
                    }
                    count++;
                }catch(Exception e){
                    Log.e(tagName, "Error but ignored while creating tag from csv");
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            postToast(R.string.ImportError);
            return false;
        } finally {
            if(r != null) r.close();
        }

        return true;
    }

    /**
     * Returns null until an export that sets the display path has run.
     */
    public String getFilePath(){ return mDisplayFilePath; }
    public String getDataDir(){return mDataDir;}

    private void postToast(int id){
        postToast(mContext.getString(id));
    }
    /**
     * Posting through the Handler makes the toast run on the Handler's thread, so these methods
     * can report errors while running on another thread.
     */
    private void postToast(final String s){
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
            }
        });
    }
}
