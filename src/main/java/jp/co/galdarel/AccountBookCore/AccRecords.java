/*
 * Defines the in-memory records for account entries, books, categories, tags and saved list
 * filters. Each record is filled from the current row of an Android Cursor, or is created with
 * defaults for a new item. Columns are looked up by name: integer flag columns become booleans,
 * comma- or tab-separated strings become lists, and date strings go through Util.parseDBDate.
 * FilterRecord turns its stored book ids into BookRecord objects through AccData.getBook, so those
 * books must be retrievable before a filter row is read. AccViewRecord builds on the entry record
 * and also reads book, tag and total columns from the same row.
 */
package jp.co.galdarel.AccountBookCore;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Only groups the nested record classes; each is static, so it can be created without an
 * AccRecords instance.
 */
public class AccRecords {
    static class AccRecord2 implements Serializable {
        private static final long serialVersionUID = 1;

        /**
         * Values stored in transMode. MODE_CREDIT and MODE_AUTO_SRC are both 2, so a stored 2
         * compares equal to either constant.
         */
        public final static int MODE_NORMAL = 0;
        public final static int MODE_MANUAL = 1;
        public final static int MODE_CREDIT = 2;
        public final static int MODE_AUTO_SRC = 2;
        public final static int MODE_AUTO_DEST = 3;

        public final static int ADJUST_NONE = 0;
        public final static int ADJUST_PREV = 1;
        public final static int ADJUST_NEXT = 2;

        public int id;
        public Calendar date;

        public double value;
        public double rate;
        public int occurrance;
        public int occurranceMonth;
        public int occurranceDay;
        public int occurranceAdjust;

        public int fixedYear;
        public int fixedMonth;
        public int fixedDay;

        public int creditYear;
        public int creditMonth;

        public boolean creditExclude;
        public boolean creditAutoPay;

        public boolean isIncome;
        public boolean isCredit;

        public int transMode;

        public boolean reminder;

        public String[] photo;
        public String memo;
        public String categoryName;
        public String currency;

        public long transPairId;
        public long transPairBook;
        public long bookId;
        public long recordId;
        public long fixedId;

        public final static int OCCURRANCE_YEARLY = 0;
        public final static int OCCURRANCE_MONTHLY = 1;
        public final static int OCCURRANCE_DAYLY = 2;

        // Construct
        AccRecord2() {
            // Builds a blank record dated now in the default time zone, with rate 1.0 and an empty
            // memo and category name. Currency and photo stay null. recordId and the occurrence,
            // fixed and credit fields hold zero.
            id = 0;
            categoryName = null;
            date = Calendar.getInstance();
            isIncome = false;
            isCredit = false;
            memo = "";
            photo = null;
            value = 0;
            rate = 1.0;
            currency = null;
            categoryName = "";

            reminder = false;
            transMode = MODE_NORMAL;
            transPairBook = 0;
            transPairId = 0;

            bookId = 0;
            creditYear = 0;
            creditMonth = 0;
            creditExclude = false;
            creditAutoPay = false;
            fixedId = 0;
        }

        /**
         * Reads the cursor's current row, so the caller must position the cursor first. Every
         * column except the id is found through getColumnIndex by name, so the query must supply
         * all of them; an absent name gives index -1.
         */
        AccRecord2(final Cursor c) {
            // The id is taken from column 0, so the query must put the row id first in its select
            // list.
            this.id = c.getInt(0);
            this.categoryName = c.getString(c.getColumnIndex("name"));
            final String dateStr = c.getString(c.getColumnIndex("date"));
            // The date string is handed to Util.parseDBDate with no empty check, unlike the filter
            // dates further down.
            this.date = Util.parseDBDate(dateStr);
            this.isIncome = c.getInt(c.getColumnIndex("isIncome")) != 0;
            this.isCredit = c.getInt(c.getColumnIndex("isCredit")) != 0;
            this.memo = c.getString(c.getColumnIndex("memo"));
            // A null memo becomes an empty string, so callers can append to it or compare it
            // without a null test.
            if (this.memo == null) {
                this.memo = "";
            }
            final String p = c.getString(c.getColumnIndex("photo"));
            // Photos are stored as one comma-separated string, and literal "null" parts are
            // dropped. For example, "a.jpg,null,b.jpg" becomes {"a.jpg", "b.jpg"}, while a null or
            // empty column leaves photo null.
            if (p == null || p.equals("")) {
                this.photo = null;
            } else {
                final List<String> plist = new ArrayList<>();
                final String[] tmp = p.split(",");
                for (final String part: tmp) {
                    if (!part.equals("null")) {
                        plist.add(part);
                    }
                }
                // If every part was "null", the list is empty and toArray fills the one-slot array
                // with null. The result is then a one-element array holding null rather than a
                // null photo field.
                this.photo = plist.toArray(new String[1]);
            }
            this.value = c.getDouble(c.getColumnIndex("value"));
            this.rate = c.getDouble(c.getColumnIndex("currate"));
            this.currency = c.getString(c.getColumnIndex("curid"));
            this.categoryName = c.getString(c.getColumnIndex("name"));
            // Integer flag columns count as true for any non-zero value, not only 1.
            this.reminder = (c.getInt(c.getColumnIndex("reminder")) != 0);
            this.transMode = c.getInt(c.getColumnIndex("transmode"));
            this.transPairBook = c.getLong(c.getColumnIndex("transpairbook"));
            this.transPairId = c.getLong(c.getColumnIndex("transpairid"));
            // bookId comes from the bookAlias column, and recordId from createdtime.
            this.bookId = c.getLong(c.getColumnIndex("bookAlias"));
            this.recordId = c.getLong(c.getColumnIndex("createdtime"));
            this.creditYear = c.getInt(c.getColumnIndex("creditYear"));
            this.creditMonth = c.getInt(c.getColumnIndex("creditMonth"));
            this.creditExclude = c.getInt(c.getColumnIndex("creditExclude")) != 0;
            this.creditAutoPay = c.getInt(c.getColumnIndex("creditAutopay")) != 0;
            this.fixedId = c.getLong(c.getColumnIndex("fixedId"));

            this.occurrance = c.getInt(c.getColumnIndex("occurrance"));
            this.occurranceMonth = c.getInt(c.getColumnIndex("occurranceMonthValue"));
            this.occurranceDay = c.getInt(c.getColumnIndex("occurranceDayValue"));
            this.occurranceAdjust = c.getInt(c.getColumnIndex("occurranceAdjust"));

            this.fixedYear = c.getInt(c.getColumnIndex("fixedYear"));
            this.fixedMonth = c.getInt(c.getColumnIndex("fixedMonth"));
            // fixedDay is read from the column named fixedDate.
            this.fixedDay = c.getInt(c.getColumnIndex("fixedDate"));
        }
    }

    /**
     * An entry row that also carries its book's name, theme and default flag, plus the tag name,
     * tag colour and a total. The query must supply those extra columns in addition to every
     * column AccRecord2 reads.
     */
    static class AccViewRecord extends AccRecord2 {
        private static final long serialVersionUID = 1;
        public boolean isDefaultBook;
        public String bookTheme;
        public String bookName;
        String tagName;
        /**
         * This field hides AccRecord2.categoryName. Both are set from the same "name" column, but
         * code holding the object as an AccRecord2 reads the parent field, so a change to one is
         * not seen through the other.
         */
        String categoryName;
        double totalValue;
        int tagColor;

        AccViewRecord(final Cursor c) {
            super(c);
            this.bookName = c.getString(c.getColumnIndex("bookName"));
            this.bookTheme = c.getString(c.getColumnIndex("bookTheme"));
            this.isDefaultBook = (c.getInt(c.getColumnIndex("bookisDefault")) != 0);

            this.categoryName = c.getString(c.getColumnIndex("name"));
            this.tagName = c.getString(c.getColumnIndex("tagname"));
            this.tagColor = c.getInt(c.getColumnIndex("color"));
            this.totalValue = c.getDouble(c.getColumnIndex("totalvalue"));
        }
    }

    /**
     * Serializable, so a whole book can be passed as a single object. aggrigateBooks, when not
     * null, lists the ids of other books.
     */
    static class BookRecord implements Serializable {
        private static final long serialVersionUID = 1;
        String name;
        String theme;
        String currencyCode;
        long bookId;
        boolean isDefault;
        boolean isPayment;
        boolean isCredit;
        boolean isGroup;
        boolean isSimpleCredit;
        int order;
        List<Long> aggrigateBooks;
        int creditClose;
        int creditPayMonth;
        int creditPayDate;
        boolean autoPay;
        long autoPayBookId;
        boolean lightColor;
        boolean commonTag;

        /**
         * Leaves every field at Java's default, so name and aggrigateBooks are null and all flags
         * are false until set.
         */
        BookRecord() {
        }

        BookRecord(final Cursor c) {
            this.bookId = c.getLong(c.getColumnIndex("bookId"));
            this.name = c.getString(c.getColumnIndex("bookName"));
            this.theme = c.getString(c.getColumnIndex("bookTheme"));
            this.currencyCode = c.getString(c.getColumnIndex("bookCurrency"));
            this.isDefault = (c.getInt(c.getColumnIndex("bookisDefault")) != 0);
            this.order = c.getInt(c.getColumnIndex("bookOrder"));
            this.isPayment = (c.getInt(c.getColumnIndex("bookPayment")) != 0);
            // bookAggrigate holds comma-separated ids; for example, "3,7" becomes [3, 7]. A null
            // or empty value leaves the list null, not empty. A part that is not a number makes
            // Long.parseLong throw out of this constructor, because nothing here catches it.
            final String aggrigateStr = c.getString(c.getColumnIndex("bookAggrigate"));
            if (aggrigateStr != null && !aggrigateStr.equals("")) {
                final String[] tmp = aggrigateStr.split(",");
                this.aggrigateBooks = new ArrayList<>();
                for (String s: tmp) {
                    this.aggrigateBooks.add(Long.parseLong(s));
                }
            } else {
                this.aggrigateBooks = null;
            }
            // 1 marks a credit book, 2 a group
            final int creditVal = c.getInt(c.getColumnIndex("bookCredit"));
            // Any other value, such as 0, leaves both flags false, and the two flags can never
            // both be true.
            this.isCredit = (creditVal == 1);
            this.isGroup = (creditVal == 2);
            this.creditClose = c.getInt(c.getColumnIndex("bookCreditClose"));
            this.creditPayMonth = c.getInt(c.getColumnIndex("bookCreditPayMonth"));
            this.creditPayDate = c.getInt(c.getColumnIndex("bookCreditPayDate"));
            this.autoPay = c.getInt(c.getColumnIndex("bookCreditAuto")) != 0;
            this.autoPayBookId = c.getLong(c.getColumnIndex("bookCreditAutoBook"));
            this.lightColor = c.getInt(c.getColumnIndex("bookLightColor")) != 0;
            this.commonTag = c.getInt(c.getColumnIndex("bookCommonTag")) != 0;
            this.isSimpleCredit = c.getInt(c.getColumnIndex("bookSimpleCredit")) != 0;
        }

        /**
         * Returns the book name, which is null for a book made with the empty constructor.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Unlike the book and filter records, this class does not implement Serializable.
     */
    static class CategoryRecord {
        String name;
        long bookId;
        boolean isIncome;
        boolean isFavorite;
        int tagId;
        int id;
        int order;

        /**
         * For new categories: id stays 0 and order is set to 0 until the caller assigns them.
         */
        CategoryRecord(final long bookId, final int tagId, final String name,
                       final boolean isIncome, final boolean isFavorite) {
            this.name = name;
            this.isIncome = isIncome;
            this.bookId = bookId;
            this.tagId = tagId;
            this.isFavorite = isFavorite;
            this.order = 0;
        }

        /**
         * Category columns use their own names (isIncomeCat, favCat, catOrder, book, tag), so the
         * query must select those exact names.
         */
        CategoryRecord(final Cursor c) {
            this.id = c.getInt(c.getColumnIndex("_id"));
            this.name = c.getString(c.getColumnIndex("name"));
            this.isIncome = c.getInt(c.getColumnIndex("isIncomeCat")) != 0;
            this.bookId = c.getLong(c.getColumnIndex("book"));
            this.tagId = c.getInt(c.getColumnIndex("tag"));
            this.isFavorite = c.getInt(c.getColumnIndex("favCat")) != 0;
            this.order = c.getInt(c.getColumnIndex("catOrder"));
        }

        CategoryRecord() {
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Not Serializable. isFiltered comes from the filter column of the tag row.
     */
    static class TagRecord {
        String name;
        int color;
        int id;
        long bookId;
        boolean isIncome;
        boolean isFiltered;
        boolean isFavorite;
        int order;

        /**
         * For new tags: id and order stay 0 until assigned, and tags made here start unfiltered.
         */
        TagRecord(final long bookId, final String name, final int color,
                  final boolean isIncome, final boolean isFavorite) {
            this.name = name;
            this.color = color;
            this.isFiltered = false;
            this.isIncome = isIncome;
            this.bookId = bookId;
            this.isFavorite = isFavorite;
        }

        TagRecord(final Cursor c) {
            this.id = c.getInt(c.getColumnIndex("_id"));
            this.name = c.getString(c.getColumnIndex("tagname"));
            this.color = c.getInt(c.getColumnIndex("color"));
            final int filterVal = c.getInt(c.getColumnIndex("filter"));
            this.isFiltered = filterVal != 0;
            this.isIncome = c.getInt(c.getColumnIndex("isIncomeTag")) != 0;
            this.bookId = c.getLong(c.getColumnIndex("book"));
            this.order = c.getInt(c.getColumnIndex("tagOrder"));
            this.isFavorite = c.getInt(c.getColumnIndex("favTag")) != 0;
        }

        /**
         * An empty tag starts as a favourite, unlike the Java default of false; name stays null
         * and colour 0.
         */
        TagRecord() {
            isFiltered = false;
            isFavorite = true;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * serialVersionUID is 4, so instances serialized with a different value fail to deserialize
     * with this class.
     */
    static class FilterRecord implements Serializable {
        private static final long serialVersionUID = 4;
        int id;
        String name;
        int sortOrder;
        int dateFilterMode;
        Calendar startDate;
        Calendar orgStartDate;
        Calendar endDate;
        List<String> tagFilter;
        List<BookRecord> bookFilter;
        boolean isDefaultBook;
        List<Integer> creditFilter;
        boolean isReminderMode;
        Boolean isIncome;
        Boolean isCredit;
        boolean showHeader;
        boolean excludeFutureItems;
        boolean excludePairRecords;
        boolean excludeAutoPay;
        public boolean isCreditRepayments;

        /**
         * Values for sortOrder, read from the filterSort column.
         */
        final static int SORTBY_DATE_ASC = 0;
        final static int SORTBY_DATE_DESC = 1;
        final static int SORTBY_CATEGOTY = 2;
        final static int SORTBY_VALUE = 3;

        /**
         * Values for dateFilterMode, read from the filterdmode column. With DATEFILTER_ALL, the
         * copy constructor leaves both dates null.
         */
        final static int DATEFILTER_DAY = 0;
        final static int DATEFILTER_WEEK = 1;
        final static int DATEFILTER_MONTH = 2;
        final static int DATEFILTER_YEAR = 3;
        final static int DATEFILTER_ALL = 4;
        final static int DATEFILTER_CUSTOM = 5;

        /**
         * Defaults to the current month, newest first, with no tag, book or credit restriction.
         * Future items are excluded, and the two Boolean fields stay null.
         */
        FilterRecord() {
            id = -1;
            name = null;
            sortOrder = SORTBY_DATE_DESC;
            dateFilterMode = DATEFILTER_MONTH;
            startDate = Calendar.getInstance();
            endDate = Calendar.getInstance();
            tagFilter = null;
            bookFilter = null;
            isDefaultBook = true;
            creditFilter = null;
            isReminderMode = false;
            isIncome = null;
            isCredit = null;
            showHeader = false;
            excludeFutureItems = true;
            excludePairRecords = false;
            excludeAutoPay = false;
            isCreditRepayments = false;
        }

        /**
         * accData must already be able to return books by id, because the stored book ids are
         * resolved into BookRecord objects during this call.
         */
        FilterRecord(final Cursor c, final AccData accData) {
            this.id = c.getInt(c.getColumnIndex("_id"));
            this.name = c.getString(c.getColumnIndex("filterName"));
            this.sortOrder = c.getInt(c.getColumnIndex("filterSort"));
            this.dateFilterMode = c.getInt(c.getColumnIndex("filterdmode"));
            String tmp = c.getString(c.getColumnIndex("filterStart"));
            // A missing or empty start date falls back to the current moment; the end date does
            // the same below.
            if (tmp == null || tmp.equals("")) {
                this.startDate = Calendar.getInstance();
            } else {
                this.startDate = Util.parseDBDate(tmp);
            }
            tmp = c.getString(c.getColumnIndex("filterEnd"));
            if (tmp == null || tmp.equals("")) {
                this.endDate = Calendar.getInstance();
            } else {
                this.endDate = Util.parseDBDate(tmp);
            }
            if (tmp == null || tmp.equals("")) {
                this.endDate = Calendar.getInstance();
            } else {
                this.endDate = Util.parseDBDate(tmp);
            }

            this.tagFilter = null;
            tmp = c.getString(c.getColumnIndex("filterTag"));
            if (tmp != null && !tmp.equals("")) {
                // Tags are tab-separated and kept as strings. For example, "Food\tRent" becomes
                // ["Food", "Rent"].
                final String[] tmparray = tmp.split("\t");
                this.tagFilter = new ArrayList<>();
                for (final String part: tmparray) {
                    this.tagFilter.add(part);
                }
            }

            this.bookFilter = null;
            this.isDefaultBook = true;
            tmp = c.getString(c.getColumnIndex("filterBook"));
            if (tmp != null && !tmp.equals("")) {
                // Book ids are comma-separated. Take "3,x,9" where no book 9 exists: "x" prints a
                // stack trace and is skipped, 9 is dropped because getBook returns null, and the
                // result is [book 3] with isDefaultBook false.
                final String[] tmparray = tmp.split(",");
                this.bookFilter = new ArrayList<>();
                for (final String part: tmparray) {
                    try {
                        final long id = Long.parseLong(part);
                        final BookRecord book = accData.getBook(id);
                        if (book != null) {
                            this.bookFilter.add(book);
                            this.isDefaultBook = false;
                        }
                    } catch (final NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // If no id resolved to a book, the filter falls back to a null list with
                // isDefaultBook true, the same state as an empty column.
                if (this.bookFilter.isEmpty()) {
                    this.bookFilter = null;
                    this.isDefaultBook = true;
                }
            }

            this.creditFilter = null;
            tmp = c.getString(c.getColumnIndex("filterCredit"));
            if (tmp != null && !tmp.equals("")) {
                // Credit ids are tab-separated integers, and bad parts are skipped. Unlike
                // bookFilter, a column whose parts all fail still leaves an empty list rather than
                // null.
                final String[] tmparray = tmp.split("\t");
                this.creditFilter = new ArrayList<>();
                for (final String part: tmparray) {
                    try {
                        final int payId = Integer.parseInt(part);
                        this.creditFilter.add(payId);
                    } catch (final NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reminder mode and the income and credit restrictions are not stored in the row, so a
            // loaded filter always starts with them cleared.
            this.isReminderMode = false;
            this.isIncome = null;
            this.isCredit = null;
            // Only an exact 1 counts as true here, unlike the non-zero checks in the other
            // records.
            this.showHeader = c.getInt(c.getColumnIndex("showHeader")) == 1;
            // excludePairRecords, excludeAutoPay and isCreditRepayments are not read from the row
            // and stay false.
            this.excludeFutureItems = c.getInt(c.getColumnIndex("excludeFutureItems")) == 1;
        }

        /**
         * Builds an independent copy, so edits to its dates or lists don't change src.
         */
        FilterRecord(final FilterRecord src) {
            this.id = src.id;
            this.name = src.name;
            this.sortOrder = src.sortOrder;
            this.dateFilterMode = src.dateFilterMode;
            // The new Calendars get the same instant but the default time zone, not the time zone
            // of src's Calendars. For DATEFILTER_ALL, startDate and endDate stay null.
            if (this.dateFilterMode != DATEFILTER_ALL) {
                this.startDate = Calendar.getInstance();
                this.startDate.setTimeInMillis(src.startDate.getTimeInMillis());
                this.endDate = Calendar.getInstance();
                this.endDate.setTimeInMillis(src.endDate.getTimeInMillis());
            }
            if (src.tagFilter != null) {
                // The lists are new, but their elements are shared. In particular, the BookRecord
                // objects in bookFilter are the same instances as in src.
                this.tagFilter = new ArrayList<>(src.tagFilter);
            }
            if (src.bookFilter != null) {
                this.bookFilter = new ArrayList<>(src.bookFilter);
            }
            this.isDefaultBook = src.isDefaultBook;
            if (src.creditFilter != null) {
                this.creditFilter = new ArrayList<>(src.creditFilter);
            }
            this.isReminderMode = src.isReminderMode;
            if (src.isIncome != null) {
                this.isIncome = src.isIncome;
            }
            if (src.isCredit != null) {
                this.isCredit = src.isCredit;
            }
            this.showHeader = src.showHeader;
            this.excludeFutureItems = src.excludeFutureItems;
            this.excludePairRecords = src.excludePairRecords;
            this.excludeAutoPay = src.excludeAutoPay;
        }

        /**
         * Returns the filter name, which is null for a filter built with the default constructor.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
