/*
 * Checks recurring templates: creating and editing them through FixedCostManager and
 * RecordEditor2, the records that AccReceiver.processFixedCost writes from them for daily,
 * monthly, yearly and transfer templates, and the business-day shifts in Util. Templates are
 * either saved directly with template() or entered through the editor screens. generated() then
 * reads every record with a non-zero fixedId straight from the database as sorted strings of date,
 * category, income flag, whole value, year/month/day key and book name, and key() builds the
 * expected start of such a string for the rent template. Several tests run processFixedCost twice
 * to check that the second pass adds nothing.
 */
package jp.co.galdarel.AccountBookCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FixedCostTest {
    /**
     * JUnit runs this before each test, so the storage step precedes every screen or data access.
     */
    @Before
    public void setUp() {
        TestSupport.mountStorage();
    }

    /**
     * JUnit runs this after each test, including failed ones.
     */
    @After
    public void tearDown() {
        TestSupport.closeData();
    }


    /** 一覧表示の各行の「分類 金額」。 */
    private static List<String> listRows(AccountBook2 main) {
        // Switches main to the list view and waits for the reload before reading; each row view is
        // built fresh from the adapter.
        main.findViewById(R.id.listButton).performClick();
        TestSupport.waitForLoad(main);
        ListView lv = (ListView) main.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) row.findViewById(R.id.RViewCategory)).getText() + " "
                    + ((TextView) row.findViewById(R.id.RViewValue)).getText());
        }
        return rows;
    }

    /** 定期項目から作られた記録：「日付 分類 収入か 金額 年/月/日キー 帳簿名」を並べ替えて。 */
    private static List<String> generated() {
        AccData d = AccData.getInstance(RuntimeEnvironment.getApplication());
        // Joins each record to its category for the name; records without a template have fixedId
        // 0 and are left out.
        Cursor c = d.getReadOnlyDB().rawQuery("select date, name, isIncome, value, fixedYear, fixedMonth, fixedDate,"
                + " acctable.book from acctable inner join categorytb on acctable.category = categorytb._id"
                + " where fixedId != ?", new String[] { "0" });
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + (int) c.getDouble(3) + " "
                    + c.getInt(4) + "/" + c.getInt(5) + "/" + c.getInt(6) + " " + d.getBook(c.getLong(7)).name);
        }
        c.close();
        // Sorting makes the order independent of insertion order, so tests can compare with a
        // sorted expected list.
        Collections.sort(rows);
        return rows;
    }

    /**
     * Month and day parts are 0 when not asked for, matching how records keep unfixed parts: a
     * daily record keys year/month/day and a monthly one year/month/0.
     */
    private static String key(Calendar c, boolean month, boolean day) {
        return db(c) + " 家賃 0 1000 " + c.get(Calendar.YEAR) + "/" + (month ? c.get(Calendar.MONTH) + 1 : 0) + "/"
                + (day ? c.get(Calendar.DATE) : 0);
    }

    /**
     * Saves a rent template of 1000 in the default real book; occurrance chooses the schedule,
     * month and day fix its date and adjust its business-day shift.
     */
    private static void template(int occurrance, int month, int day, int adjust) {
        AccData d = AccData.getInstance(RuntimeEnvironment.getApplication());
        AccRecords.AccRecord2 r = new AccRecords.AccRecord2();
        r.bookId = d.getDefaultRealBook().bookId;
        r.currency = d.getDefaultRealBook().currencyCode;
        r.categoryName = "家賃";
        r.value = 1000;
        r.occurrance = occurrance;
        r.occurranceMonth = month;
        r.occurranceDay = day;
        r.occurranceAdjust = adjust;
        d.newOrUpdateFixedCostRecord(r, true, 0);
    }

    private static String db(Calendar c) {
        return Util.formatDBDate(c);
    }

    @Test
    public void addMonthlyTemplateFromMenuGeneratesNextMonthsRecord() {
        AccountBook2 main = TestSupport.startMain();
        ShadowActivity.IntentForResult started = TestSupport.openMenu(main, 4);
        // The manager is built from the intent the menu started.
        ActivityController<FixedCostManager> ctl = Robolectric.buildActivity(FixedCostManager.class, started.intent)
                .setup();
        FixedCostManager mgr = ctl.get();
        mgr.findViewById(R.id.BEdit).performClick();
        // Pausing the manager while the editor runs, then resuming after the result, lets resume
        // refresh the list.
        ctl.pause();
        ShadowActivity.IntentForResult ed = shadowOf(mgr).getNextStartedActivityForResult();
        RecordEditor2 editor = Robolectric.buildActivity(RecordEditor2.class, ed.intent).setup().get();
        ((Spinner) editor.findViewById(R.id.REOccrDate)).setSelection(30); // 月末
        editor.findViewById(R.id.Button01).performClick();
        editor.findViewById(R.id.Button02).performClick();
        editor.findViewById(R.id.Button00).performClick();
        ((TextView) editor.findViewById(R.id.RECategoryText)).setText("家賃");
        editor.findViewById(R.id.REcommit).performClick();
        // The editor's result is handed to the manager by hand; after resume the list holds the
        // one new template.
        shadowOf(mgr).receiveResult(ed.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ctl.resume();
        assertEquals(1, ((ListView) mgr.findViewById(android.R.id.list)).getAdapter().getCount());
        mgr.findViewById(R.id.BCancel).performClick();
        assertTrue(mgr.isFinishing());
        // The manager closed by cancel, so main gets RESULT_CANCELED with no data.
        TestSupport.returnResult(main, started, Activity.RESULT_CANCELED, null);
        // Next moves main to the following month, where the month-end template has produced the
        // only record.
        main.findViewById(R.id.nextButton).performClick();
        TestSupport.waitForLoad(main);
        assertEquals("[家賃 ￥1,200]", listRows(main).toString());
    }

    @Test
    public void editRegeneratesAndDeleteRemovesTemplate() {
        TestSupport.startMain();
        // A daily template processed once yields one record, dated today.
        template(2, 0, 0, 0);
        AccReceiver.processFixedCost(AccData.getInstance(RuntimeEnvironment.getApplication()),
                RuntimeEnvironment.getApplication(), false);
        String today = db(Calendar.getInstance());
        assertEquals(1, generated().size());

        ActivityController<FixedCostManager> ctl = Robolectric.buildActivity(FixedCostManager.class).setup();
        FixedCostManager mgr = ctl.get();
        ListView lv = (ListView) mgr.findViewById(android.R.id.list);
        // Tapping the first row opens the editor on that template.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        ctl.pause();
        ShadowActivity.IntentForResult ed = shadowOf(mgr).getNextStartedActivityForResult();
        RecordEditor2 editor = Robolectric.buildActivity(RecordEditor2.class, ed.intent).setup().get();
        editor.findViewById(R.id.Button0C).performClick();
        editor.findViewById(R.id.Button05).performClick();
        editor.findViewById(R.id.Button00).performClick();
        editor.findViewById(R.id.REcommit).performClick();
        shadowOf(mgr).receiveResult(ed.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ctl.resume();
        // Back from the manager after the edit leaves still only one record for today, now with
        // value 500, so the old record was replaced rather than joined.
        mgr.onBackPressed();
        List<String> rows = generated();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith(today + " 家賃 0 500 "));

        mgr = Robolectric.buildActivity(FixedCostManager.class).setup().get();
        lv = (ListView) mgr.findViewById(android.R.id.list);
        // A long press opens the item menu; choosing item 1 and confirming removes the template,
        // leaving both the list and the stored templates empty.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, lv.getAdapter().getCount());
        Cursor c = AccData.getInstance(mgr).getFixedItemCursor();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void yearlyTemplateShiftedAcrossNewYearIsNotWrittenTwice() {
        TestSupport.startMain();
        AccData d = AccData.getInstance(RuntimeEnvironment.getApplication());
        // Yearly template on month 1, day 1 with ADJUST_PREV, so its record moves back to the
        // previous business day.
        template(0, 1, 1, AccRecords.AccRecord2.ADJUST_PREV);
        AccReceiver.processFixedCost(d, RuntimeEnvironment.getApplication(), false);
        // A second pass must not write the record again.
        AccReceiver.processFixedCost(d, RuntimeEnvironment.getApplication(), false);
        List<String> rows = generated();
        assertEquals(rows.toString(), 1, rows.size());
        Calendar today = Calendar.getInstance();
        // The target year is this year only when today is that very day; otherwise it is next
        // year.
        int year = today.get(Calendar.MONTH) == 0 && today.get(Calendar.DATE) == 1 ? today.get(Calendar.YEAR)
                : today.get(Calendar.YEAR) + 1;
        Calendar friday = new GregorianCalendar(year, Calendar.JANUARY, 1);
        Util.moveToPrevBizDay(friday);
        assertTrue(rows.get(0), rows.get(0).startsWith(db(friday)));
        // The key keeps the template's year with month and day 0, even though the moved date lies
        // in the year before.
        assertTrue(rows.get(0), rows.get(0).contains(" " + year + "/0/0 "));
    }

    @Test
    public void monthlyMakesThisAndNextMonthClampedToMonthEnd_dailyOnlyToday() {
        TestSupport.startMain();
        AccData d = AccData.getInstance(RuntimeEnvironment.getApplication());
        // A monthly template on day 31 plus a daily one.
        template(1, 0, 31, 0);
        template(2, 0, 0, 0);
        AccReceiver.processFixedCost(d, RuntimeEnvironment.getApplication(), false);
        AccReceiver.processFixedCost(d, RuntimeEnvironment.getApplication(), false);
        Calendar today = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.set(Calendar.DATE, end.getActualMaximum(Calendar.DATE));
        Calendar next = Calendar.getInstance();
        // Setting day 1 before adding a month avoids overflow, e.g. from a 31st into a 30-day
        // month; the day is then moved to that month's last day.
        next.set(Calendar.DATE, 1);
        next.add(Calendar.MONTH, 1);
        next.set(Calendar.DATE, next.getActualMaximum(Calendar.DATE));
        List<String> expected = new ArrayList<String>();
        expected.add(key(today, true, true));
        // This month's month-end record is expected only when today is before the 31st; next
        // month's is always expected, clamped to its last day.
        if (today.get(Calendar.DATE) < 31) {
            expected.add(key(end, true, false));
        }
        expected.add(key(next, true, false));
        Collections.sort(expected);
        List<String> rows = generated();
        assertEquals(expected.size(), rows.size());
        // startsWith is used because each generated row also ends with the book name.
        for (int i = 0; i < rows.size(); i++) {
            assertTrue(rows.get(i), rows.get(i).startsWith(expected.get(i) + " "));
        }
    }

    @Test
    public void transferTemplateWritesPairInOtherBookAndRegeneratesBoth() throws Exception {
        TestSupport.startMain();
        ActivityController<FixedCostManager> ctl = Robolectric.buildActivity(FixedCostManager.class).setup();
        FixedCostManager mgr = ctl.get();
        mgr.findViewById(R.id.BEdit).performClick();
        ctl.pause();
        ShadowActivity.IntentForResult ed = shadowOf(mgr).getNextStartedActivityForResult();
        RecordEditor2 editor = Robolectric.buildActivity(RecordEditor2.class, ed.intent).setup().get();
        editor.findViewById(R.id.REincome).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3); // 預け入れ
        Thread.sleep(1100); // 連打よけの1秒
        // RECredit opens a book dialog; item 0 is expected to be the second book, which receives
        // the pair record.
        editor.findViewById(R.id.RECredit).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        editor.findViewById(R.id.Button03).performClick();
        editor.findViewById(R.id.Button00).performClick();
        editor.findViewById(R.id.REcommit).performClick();
        shadowOf(mgr).receiveResult(ed.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ctl.resume();
        // Back from the manager writes the pair for the first day of next month.
        mgr.onBackPressed();
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        first.add(Calendar.MONTH, 1);
        // Both halves share the value 300 and the year/month/0 key.
        String k = " 300 " + first.get(Calendar.YEAR) + "/" + (first.get(Calendar.MONTH) + 1) + "/0 ";
        // Expected pair, already in sorted order: a deposit (income 0) in the default book and a
        // passive deposit (income 1) in the second book.
        String expected = "[" + db(first) + " " + mgr.getString(R.string.DepositCategory) + " 0" + k
                + mgr.getString(R.string.DefaultBookName) + ", " + db(first) + " "
                + mgr.getString(R.string.PassiveDepositCategory) + " 1" + k + mgr.getString(R.string.DefaultBookName2)
                + "]";
        assertEquals(expected, generated().toString());
        // A further pass with the true flag must leave the same pair, neither doubled nor dropped.
        AccReceiver.processFixedCost(AccData.getInstance(mgr), mgr, true);
        assertEquals(expected, generated().toString());
    }

    /** 受取の分類で保存された振替の定期項目も、相手の家計簿に預け入れの分類で記録を作る。 */
    @Test
    public void transferTemplateOnPassiveDepositWritesDepositInOtherBook() {
        TestSupport.startMain();
        Context app = RuntimeEnvironment.getApplication();
        AccData d = AccData.getInstance(app);
        AccRecords.AccRecord2 r = new AccRecords.AccRecord2();
        r.bookId = d.getDefaultRealBook().bookId;
        r.currency = d.getDefaultRealBook().currencyCode;
        r.categoryName = app.getString(R.string.PassiveDepositCategory);
        r.isIncome = true;
        r.value = 1000;
        r.occurrance = 2;
        // transMode 1 with a pair book makes this a transfer template, saved under the
        // passive-deposit category.
        r.transMode = 1;
        r.transPairBook = d.getBook(app.getString(R.string.DefaultBookName2)).bookId;
        d.newOrUpdateFixedCostRecord(r, true, 0);
        AccReceiver.processFixedCost(d, app, false);
        Calendar today = Calendar.getInstance();
        String k = " 1000 " + today.get(Calendar.YEAR) + "/" + (today.get(Calendar.MONTH) + 1) + "/"
                + today.get(Calendar.DATE) + " ";
        List<String> expected = new ArrayList<String>();
        // The template's own book keeps the passive-deposit record as income, and the pair book
        // gets a deposit that is not income.
        expected.add(db(today) + " " + r.categoryName + " 1" + k + app.getString(R.string.DefaultBookName));
        expected.add(db(today) + " " + app.getString(R.string.DepositCategory) + " 0" + k
                + app.getString(R.string.DefaultBookName2));
        Collections.sort(expected);
        assertEquals(expected, generated());
    }

    @Test
    public void businessDayShiftsSkipWeekendsAndHolidays() {
        Calendar c = new GregorianCalendar(2024, Calendar.FEBRUARY, 23); // 金曜の天皇誕生日
        // The Calendar is moved in place, skipping the Friday holiday and the weekend to the
        // following Monday.
        Util.moveToNextBizDay(c);
        assertEquals("2024-02-26", db(c));
        c = new GregorianCalendar(2025, Calendar.MAY, 3); // 土曜、月火が祝休日
        // Saturday, Sunday and the holidays on Monday and Tuesday are all skipped, landing on
        // Wednesday.
        Util.moveToNextBizDay(c);
        assertEquals("2025-05-07", db(c));
        c = new GregorianCalendar(2024, Calendar.JANUARY, 1); // 月曜の元日
        // Moving back skips the holiday and the weekend before it, crossing into the previous year
        // to land on a Friday.
        Util.moveToPrevBizDay(c);
        assertEquals("2023-12-29", db(c));
    }
}
