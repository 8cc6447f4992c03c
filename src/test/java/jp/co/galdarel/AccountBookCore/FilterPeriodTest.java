/*
 * Drives the main screen, the filter editor and the saved-filter selector under Robolectric to
 * check how a chosen period, sort order, book, tag and credit setting reach the main screen's
 * totals, list and chart, and how the next and previous buttons move the period. Each screen test
 * calls start() first so main and data are set. open() then records the launching request in
 * started and builds the target screen from a parcelled copy of its intent, and back() hands that
 * screen's result to main against the same request, so each open needs its own back before the
 * next open. The getPeriod test calls Util directly without any screen. Clicks and spinner
 * selections go through helpers that idle the looper, so listeners and reloads finish before
 * assertions read the views.
 */
package jp.co.galdarel.AccountBookCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.FilterRecord;

/**
 * 課題4: メイン画面のメニューから開くFilterEditorとFiltersetSelector2、前後ボタンでの期間移動。
 */
@RunWith(RobolectricTestRunner.class)
public class FilterPeriodTest {
    /**
     * Main screen set by start(); it is null until then, so every helper that reads main or data
     * needs start() first.
     */
    private AccountBook2 main;
    /**
     * Data instance of the main screen, read for the current filter, books, saved filters and tag
     * filters.
     */
    private AccData data;
    /**
     * Request recorded by the latest open(); back() answers this one, so the result of a screen
     * must be returned before another screen is opened.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * Taken once per test instance and never changed; shifted() clones it, so every record date is
     * relative to the same instant.
     */
    private final Calendar today = Calendar.getInstance();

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

    // ---- 仕事ごとのテスト

    @Test
    public void filterEditorOkShowsPeriodAndOrderOnEveryView() {
        start();
        // One record today and one a year back, so only a period that spans both can total 51000.
        add(R.string.DefaultBookName, "昼食", 1000, shifted(Calendar.DATE, 0), false);
        add(R.string.DefaultBookName, "家賃", 50000, shifted(Calendar.YEAR, -1), false);
        FilterEditor fe = open(0, FilterEditor.class);
        // Position 4 is the entry whose title reads All, as asserted below; it lets the year-old
        // record count.
        select(fe, R.id.DateSpinner, 4);
        // Sort position 3 is expected to list the 50000 rent row before the lunch row.
        select(fe, R.id.SortSpinner, 3);
        click(fe, R.id.OK);
        back(fe);
        assertEquals(main.getString(R.string.All), text(main, R.id.periodTitle));
        // 1000 + 50000 = 51000, which holds only if the year-old record is inside the period.
        assertEquals(yen(51000), text(main, R.id.SumSpend));
        click(main, R.id.listButton);
        assertEquals("家賃", rowCategory(0));
        click(main, R.id.chartButton);
        // allText gathers every TextView under the chart frame, so the check does not depend on
        // the chart's layout, only on both labels appearing.
        String chart = allText(main.findViewById(R.id.fragmentFrame));
        assertTrue(chart, chart.contains("住居費") && chart.contains("食費"));
    }

    @Test
    public void savedFilterChosenInSelectorShowsOnMainScreen() {
        start();
        // Both records are dated today, so the period does not separate them; only the saved
        // filter does.
        add(R.string.DefaultBookName, "昼食", 1000, shifted(Calendar.DATE, 0), false);
        add(R.string.DefaultBookName, "家賃", 50000, shifted(Calendar.DATE, 0), false);
        FiltersetSelector2 fs = open(1, FiltersetSelector2.class);
        // The entry at list position 2 is expected to be the foods filter; its total of 1000
        // leaves the 50000 rent out.
        pick(fs, 2);
        click(fs, R.id.OK);
        back(fs);
        // The name is read from data after the parcelled result came back, so main must have taken
        // the returned copy as its current filter.
        assertEquals(main.getString(R.string.FoodsFsName), data.getCurFilter().name);
        assertEquals(yen(1000), text(main, R.id.SumSpend));
    }

    @Test
    public void nextAndPreviousButtonsStepTheMonth() {
        start();
        long[] first = period();
        click(main, R.id.nextButton);
        long[] next = period();
        // Periods are compared as epoch days: the next period starts exactly one day after the
        // first one ends.
        assertEquals(first[1] + 1, next[0]);
        // Default mode starts months on day 1, so the span is the month length minus one, e.g. 30
        // - 1 = 29 for a 30-day month.
        assertEquals(1, date(data.getCurFilter().startDate).getDayOfMonth());
        assertEquals(date(data.getCurFilter().startDate).lengthOfMonth() - 1, next[1] - next[0]);
        assertEquals(Util.formatMediumDate(data.getCurFilter().startDate) + " - "
                + Util.formatMediumDate(data.getCurFilter().endDate), text(main, R.id.periodTitle));
        click(main, R.id.prevButton);
        // Stepping forward then back must give the same start and end, so prev exactly undoes
        // next.
        assertEquals(first[0], period()[0]);
        assertEquals(first[1], period()[1]);
    }

    // ---- 期間の規則

    /** 日・週・月・年の各モードで、次の期間は前の期間の翌日から始まり、前に戻すと元の直前で終わる。 */
    @Test
    public void everyModeStepsToTheAdjacentPeriodWithShiftedStarts() {
        // Written before start() so the main screen sees them on launch: a month start on the 25th
        // with holiday adjustment, a year start in month 4, and weeks from Monday.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("StartDayOfMonth", "25").putBoolean("AdjustStartDayisHoliday", true)
                .putString("StartMonthOfYear", "4").putBoolean("StartOnMonday", true).commit();
        start();
        // Modes 0 to 3 are day, week, month and year, as the branches below check; each is chosen
        // through the editor before stepping.
        for (int mode = 0; mode < 4; mode++) {
            FilterEditor fe = open(0, FilterEditor.class);
            select(fe, R.id.DateSpinner, mode);
            click(fe, R.id.OK);
            back(fe);
            long[] first = period();
            // The first period of every mode must contain today.
            assertTrue("mode " + mode, first[0] <= LocalDate.now().toEpochDay()
                    && LocalDate.now().toEpochDay() <= first[1]);
            click(main, R.id.nextButton);
            long[] next = period();
            assertEquals("mode " + mode, first[1] + 1, next[0]);
            LocalDate start = LocalDate.ofEpochDay(next[0]);
            if (mode == 0) {
                assertEquals(next[0], next[1]);
            } else if (mode == 1) {
                assertEquals(java.time.DayOfWeek.MONDAY, start.getDayOfWeek());
                // 6 means seven days counted inclusively, starting on Monday.
                assertEquals(6, next[1] - next[0]);
            } else if (mode == 2) {
                // orgStartDate keeps the unshifted 25th while the start may move earlier; the
                // shifted start must be no later than it, less than seven days before it, and on a
                // weekday (ISO values 1 to 5).
                LocalDate org = date(data.getCurFilter().orgStartDate);
                assertEquals(25, org.getDayOfMonth());
                assertTrue(start + " " + org, !start.isAfter(org) && org.toEpochDay() - next[0] < 7);
                assertTrue(start.getDayOfWeek().getValue() < 6);
            } else {
                // Yearly mode runs from the first day of month 4 to the last day of month 3 of the
                // next year.
                assertEquals(LocalDate.of(start.getYear(), 4, 1), start);
                assertEquals(LocalDate.of(start.getYear() + 1, 3, 31), LocalDate.ofEpochDay(next[1]));
            }
            // Two steps back from next land on the period before first, which must end the day
            // before first starts.
            click(main, R.id.prevButton);
            click(main, R.id.prevButton);
            assertEquals("mode " + mode, first[0] - 1, period()[1]);
        }
    }

    /** 月の開始日が休日なら前の平日へずれ、年度は与えた日付の属する年度になる。 */
    @Test
    public void getPeriodShiftsMonthStartAndFindsTheFiscalYearOfTheDate() {
        // A bare activity serves as context; the year-start preference is set to 4 for the yearly
        // cases below.
        Activity ctx = Robolectric.buildActivity(Activity.class).get();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("StartMonthOfYear", "4").commit();
        FilterRecord f = new FilterRecord();
        // 2024/2/25は日曜、2/23は天皇誕生日なので2/22から。3/25は月曜なので3/24まで
        Util.getPeriod(ctx, f, new GregorianCalendar(2024, 2, 1), 25, true);
        // Calendar month arguments are zero-based, so the call asks about the first day of the
        // third month; the period starts from the previous month's 25th moved back past the
        // weekend and holiday, and ends the day before the next, also shifted, start.
        assertEquals(LocalDate.of(2024, 2, 22), date(f.startDate));
        assertEquals(LocalDate.of(2024, 3, 24), date(f.endDate));
        // A day before the 25th belongs to the period that began on the previous month's 25th;
        // that start needs no shift here, and the end is the 21st.
        Util.getPeriod(ctx, f, new GregorianCalendar(2024, 1, 21), 25, true);
        assertEquals(LocalDate.of(2024, 1, 25), date(f.startDate));
        assertEquals(LocalDate.of(2024, 2, 21), date(f.endDate));
        // Mode 3 selects the yearly branch: a date in the second month falls in the fiscal year
        // that began in the previous year's month 4.
        f.dateFilterMode = 3;
        Util.getPeriod(ctx, f, new GregorianCalendar(2020, 1, 10), 1, false);
        assertEquals(LocalDate.of(2019, 4, 1), date(f.startDate));
        assertEquals(LocalDate.of(2020, 3, 31), date(f.endDate));
        // A date in the sixth month falls in the fiscal year that began in month 4 of the same
        // year.
        Util.getPeriod(ctx, f, new GregorianCalendar(2020, 5, 15), 1, false);
        assertEquals(LocalDate.of(2020, 4, 1), date(f.startDate));
    }

    // ---- FilterEditorの規則

    /** 日付パネルで選んだ期間、将来の記録、見出しの有無がメイン画面に出る。 */
    @Test
    public void customSpanFromDatePanelWithFutureItemsAndNoHeaders() {
        start();
        FilterEditor fe = open(0, FilterEditor.class);
        // Position 5 opens the date panel, as the visibility check asserts.
        select(fe, R.id.DateSpinner, 5);
        assertEquals(View.VISIBLE, fe.findViewById(R.id.DatePickerLayout).getVisibility());
        // The grid is the first child of the calendar layout and its adapter items are Calendars;
        // cells 0 and 41 are taken as the two ends of the span.
        GridView grid = (GridView) ((ViewGroup) fe.findViewById(R.id.calGridLayout)).getChildAt(0);
        Calendar first = (Calendar) grid.getAdapter().getItem(0);
        Calendar last = (Calendar) grid.getAdapter().getItem(41);
        add(R.string.DefaultBookName, "昼食", 1000, shifted(Calendar.DATE, 0), false);
        // Rent is dated on the last cell, which lies after today, so it counts only once future
        // items are not excluded.
        add(R.string.DefaultBookName, "家賃", 50000, last, false);
        // Three months back is outside the grid's span, so this 300 stays out of the 51000 total.
        add(R.string.DefaultBookName, "夕食", 300, shifted(Calendar.MONTH, -3), false);
        // 利用者は開始日の欄に触れてから日付を二つ選ぶ（逆順でもOKで入れ替わる）。最後の枡は翌月で今日より後
        fe.findViewById(R.id.cvStart).requestFocus();
        grid.performItemClick(null, 41, 41);
        grid.performItemClick(null, 0, 0);
        click(fe, R.id.cvOk);
        // OK on the panel hides it and writes the chosen span, put back in order, to the period
        // text.
        assertEquals(View.GONE, fe.findViewById(R.id.DatePickerLayout).getVisibility());
        assertEquals(Util.formatMediumDate(first) + " - " + Util.formatMediumDate(last),
                text(fe, R.id.DatePeriod));
        ((CheckBox) fe.findViewById(R.id.excludeFutureItems)).setChecked(false);
        ((CheckBox) fe.findViewById(R.id.showHeader)).setChecked(false);
        select(fe, R.id.SortSpinner, 0);
        click(fe, R.id.OK);
        back(fe);
        assertEquals(Util.formatMediumDate(first) + " - " + Util.formatMediumDate(last),
                text(main, R.id.periodTitle));
        assertEquals(yen(51000), text(main, R.id.SumSpend));
        click(main, R.id.listButton);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Only the two records inside the span are listed, and with headers off the first row's
        // header view is GONE.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.RViewHeader)
                .getVisibility());
    }

    /** 帳簿の選択（ダイアログ、すべて、既定）とカードのみ。 */
    @Test
    public void chosenAllAndDefaultBooksAndCreditOnly() {
        start();
        // One record per book: 1000 in the default book, 300 in the second book and 700 on the
        // card book marked as credit.
        add(R.string.DefaultBookName, "昼食", 1000, shifted(Calendar.DATE, 0), false);
        add(R.string.DefaultBookName2, "夕食", 300, shifted(Calendar.DATE, 0), false);
        add(R.string.creditBook, "外食", 700, shifted(Calendar.DATE, 0), true);

        FilterEditor fe = open(0, FilterEditor.class);
        click(fe, R.id.bookButton);
        AlertDialog books = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping the default book in the book dialog un-ticks it, so after confirming only the
        // second book is named and the total is its 300.
        clickItem(books, main.getString(R.string.DefaultBookName));
        books.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.DefaultBookName2), text(fe, R.id.BookFilterList));
        click(fe, R.id.OK);
        back(fe);
        assertEquals(yen(300), text(main, R.id.SumSpend));

        fe = open(0, FilterEditor.class);
        // All books together with credit only leaves just the 700 card record.
        click(fe, R.id.allBook);
        ((CheckBox) fe.findViewById(R.id.CreditOnly)).setChecked(true);
        click(fe, R.id.OK);
        back(fe);
        assertEquals(yen(700), text(main, R.id.SumSpend));

        fe = open(0, FilterEditor.class);
        click(fe, R.id.clearBook);
        // Clearing the books returns to automatic choice, whose label starts with the Auto string,
        // and the stored filter then has isDefaultBook set.
        assertTrue(text(fe, R.id.BookFilterList).startsWith(main.getString(R.string.Auto)));
        ((CheckBox) fe.findViewById(R.id.CreditOnly)).setChecked(false);
        click(fe, R.id.OK);
        back(fe);
        assertTrue(data.getCurFilter().isDefaultBook);
        // The two records that are not on the card sum to 1000 + 300 = 1300.
        assertEquals(yen(1300), text(main, R.id.SumSpend));
    }

    /** ClearTagはタグの印をすぐ消すが、戻るでは何も変わらず、消した後のタグダイアログには印がなく、OKで付けた印は開き直しても残る。 */
    @Test
    public void clearTagThenBackKeepsFilterAndTagDialogShowsClearedTicks() {
        start();
        add(R.string.DefaultBookName, "昼食", 1000, shifted(Calendar.DATE, 0), false);
        add(R.string.DefaultBookName, "家賃", 50000, shifted(Calendar.DATE, 0), false);
        FiltersetSelector2 fs = open(1, FiltersetSelector2.class);
        pick(fs, 2);
        click(fs, R.id.OK);
        back(fs);
        String foods = main.getString(R.string.FoodsTag);

        FilterEditor fe = open(0, FilterEditor.class);
        click(fe, R.id.ClearTag);
        // ClearTag writes to the data at once: the default book's tag-filter count is zero before
        // OK is pressed.
        assertEquals(0, data.getTagFilterCount(data.getDefaultBook()));
        // Back still finishes with a result; the total stays 1000, so main keeps the foods filter
        // it already had.
        fe.onBackPressed();
        back(fe);
        assertEquals(yen(1000), text(main, R.id.SumSpend));

        fe = open(0, FilterEditor.class);
        click(fe, R.id.tagButton);
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reopened editor still shows foods ticked, because back left the filter unchanged.
        assertTrue(isTicked(tags, foods));
        tags.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(fe, R.id.ClearTag);
        // After ClearTag the tag text reads All and the next tag dialog shows no tick.
        assertEquals(main.getString(R.string.All), text(fe, R.id.TagFilterList));
        click(fe, R.id.tagButton);
        tags = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(isTicked(tags, foods));
        // Ticking foods and confirming; the reopened dialog must still show the tick.
        tags.getListView().performItemClick(null, indexOf(tags, foods), 0);
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(fe, R.id.tagButton);
        tags = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(isTicked(tags, foods));
        // Un-ticking and confirming leaves no tag filter, so OK brings both records back: 51000.
        tags.getListView().performItemClick(null, indexOf(tags, foods), 0);
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(fe, R.id.OK);
        back(fe);
        assertEquals(yen(51000), text(main, R.id.SumSpend));
    }

    // ---- FiltersetSelector2の規則

    /** 現在の条件を新しい名前で保存（既定の帳簿のまま）、既存のものに上書き、削除。 */
    @Test
    public void saveAsNewKeepsDefaultBookOverwriteAndDelete() {
        start();
        FiltersetSelector2 fs = open(1, FiltersetSelector2.class);
        // Save opens a name dialog; a new name with the default radio choice adds a new saved
        // filter.
        click(fs, R.id.Save);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.FSName)).setText("mine");
        dlg.findViewById(R.id.OK).performClick();
        idle();
        // The adapter count minus one must reach 4 after one new name; the delete below brings it
        // back to 3.
        assertEquals(4, fs.getListView().getAdapter().getCount() - 1);
        FilterRecord mine = data.getFilter("mine");
        // Saved while the default book was in use, so it keeps isDefaultBook and has no explicit
        // book list.
        assertTrue(mine.isDefaultBook);
        assertNull(mine.bookFilter);

        click(fs, R.id.Save);
        dlg = ShadowDialog.getLatestDialog();
        ((android.widget.RadioGroup) dlg.findViewById(R.id.RadioGroup01)).check(R.id.RadioButton02);
        ((Spinner) dlg.findViewById(R.id.FSSpinner)).setSelection(1);
        // The second radio with spinner position 1 overwrites the foods filter with the current
        // untagged conditions, so its tag filter becomes null.
        dlg.findViewById(R.id.OK).performClick();
        idle();
        FilterRecord foods = data.getFilter(main.getString(R.string.FoodsFsName));
        assertNull(foods.tagFilter);
        assertTrue(foods.isDefaultBook);

        pick(fs, 1);
        // The entry at position 1 cannot be deleted: its Delete button is hidden.
        assertEquals(View.GONE, fs.findViewById(R.id.Delete).getVisibility());
        // Position 4 is the newly added filter, removed once the confirmation is accepted.
        pick(fs, 4);
        click(fs, R.id.Delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(data.getFilter("mine"));
        assertEquals(3, fs.getListView().getAdapter().getCount() - 1);
    }

    /** FilterEditorの保存は保存ダイアログを直接開き、保存すると画面を閉じて結果を返す。 */
    @Test
    public void editorSaveStoresTheFilterStraightAway() {
        start();
        FilterEditor fe = open(0, FilterEditor.class);
        select(fe, R.id.DateSpinner, 3);
        // Save in the editor does not store anything itself; it starts the selector with the
        // SaveFilter action.
        click(fe, R.id.Save);
        ShadowActivity.IntentForResult save = shadowOf(fe).getNextStartedActivityForResult();
        assertEquals("jp.co.galdarel.AccoutBook.SaveFilter", save.intent.getAction());
        // Built from that intent, the selector shows the name dialog immediately.
        FiltersetSelector2 fs = Robolectric.buildActivity(FiltersetSelector2.class, parcel(save.intent)).setup().get();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.FSName)).setText("yearly");
        dlg.findViewById(R.id.OK).performClick();
        idle();
        assertTrue(fs.isFinishing());
        // Feeding the selector's result back to the editor makes the editor show the FilterSaved
        // toast.
        shadowOf(fe).receiveResult(save.intent, shadowOf(fs).getResultCode(), shadowOf(fs).getResultIntent());
        assertEquals(fe.getString(R.string.FilterSaved), ShadowToast.getTextOfLatestToast());
        // Mode 3, chosen before saving, is stored in the new filter.
        assertEquals(3, data.getFilter("yearly").dateFilterMode);
    }

    // ---- 補助

    private void start() {
        // Must run before open, add, click on main or any helper that reads main or data.
        main = TestSupport.startMain();
        data = AccData.getInstance(main);
    }

    /**
     * Fails the test if the menu item launched a different class; the screen is then built from a
     * parcelled copy, so it edits its own filter object.
     */
    private <T extends Activity> T open(int item, Class<T> cls) {
        started = TestSupport.openMenu(main, item);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, parcel(started.intent)).setup().get();
    }

    /** 画面が設定した結果をメイン画面に返す。 */
    private void back(Activity screen) {
        // The screen must already be finishing; a null result intent is passed on as null rather
        // than parcelled.
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        TestSupport.returnResult(main, started, shadowOf(screen).getResultCode(),
                result == null ? null : parcel(result));
    }

    /** 実機と同じく、画面の間で渡すフィルタは複製になる（Robolectricは同じオブジェクトを渡す）。 */
    private static Intent parcel(Intent intent) {
        // The intent is written to the parcel and read back into a new Intent; the read position
        // must be reset to 0 first, and the parcel is recycled afterwards.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    /**
     * Fails the test unless newOrUpdateRecord returns a positive value; the currency is always the
     * default book's, even for records in other books.
     */
    private void add(int bookName, String category, double value, Calendar date, boolean credit) {
        AccRecord2 r = new AccRecord2();
        r.bookId = data.getBook(main.getString(bookName)).bookId;
        r.currency = data.getDefaultBook().currencyCode;
        r.categoryName = category;
        r.value = value;
        r.date = date;
        r.isCredit = credit;
        assertTrue(data.newOrUpdateRecord(r, true, 0) > 0);
    }

    /**
     * Works on a clone, so the shared today value is never changed; e.g. (YEAR, -1) gives the same
     * moment one year earlier.
     */
    private Calendar shifted(int field, int amount) {
        Calendar c = (Calendar) today.clone();
        c.add(field, amount);
        return c;
    }

    /**
     * Advances the main looper by 50 ms so posted work runs before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Clicks on main also wait for main's reload, since totals and lists refresh after the click.
     */
    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        if (a == main) {
            TestSupport.waitForLoad(main);
        }
    }

    /** setSelection(int)はRobolectricでは選択通知を余分に一度呼ぶので、二引数の方を使う。 */
    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position, false);
        idle();
    }

    /**
     * Passes the adapter's own item id so the listener gets the same id as it would from a real
     * tap.
     */
    private static void pick(FiltersetSelector2 fs, int position) {
        ListView list = fs.getListView();
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Walks depth-first: a TextView yields its text plus a newline, a ViewGroup joins its
     * children's text, and any other view adds nothing.
     */
    private static String allText(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(allText(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private String rowCategory(int row) {
        // The list adapter's items are Cursors positioned on the row, so the name column gives the
        // row's category.
        Cursor c = (Cursor) ((ListView) main.findViewById(android.R.id.list)).getAdapter().getItem(row);
        return c.getString(c.getColumnIndex("name"));
    }

    private String yen(double value) {
        return Util.formatCurrencyString(value, data.getDefaultBook().currencyCode);
    }

    /**
     * Matches each item's toString exactly; a missing label fails the test with that label as the
     * message.
     */
    private static int indexOf(AlertDialog dialog, String label) {
        AdapterView<?> list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        throw new AssertionError(label);
    }

    private static void clickItem(AlertDialog dialog, String label) {
        int i = indexOf(dialog, label);
        // The position is also passed as the id.
        dialog.getListView().performItemClick(null, i, i);
        idle();
    }

    private static boolean isTicked(AlertDialog dialog, String label) {
        return dialog.getListView().isItemChecked(indexOf(dialog, label));
    }

    /**
     * Calendar months are zero-based, so one is added; time of day is dropped.
     */
    private static LocalDate date(Calendar c) {
        return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** メイン画面の期間（開始日と終了日の通日）。 */
    private long[] period() {
        // Start and end as epoch days, so neighbouring periods can be compared by simple
        // arithmetic.
        FilterRecord f = data.getCurFilter();
        return new long[] { date(f.startDate).toEpochDay(), date(f.endDate).toEpochDay() };
    }
}
