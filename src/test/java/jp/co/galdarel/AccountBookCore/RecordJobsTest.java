/*
 * End-to-end tests of recording and viewing through AccountBook2 under Robolectric. Each test
 * mounts storage, starts main, opens RecordEditor2, the category selector, the book list or the
 * fixed-cost list from the intents main or the editor records, works their widgets, and feeds
 * results back with TestSupport.returnResult so main reloads. Results are then read from the
 * rendered calendar cells, list rows, footer totals, chart datasets and chart table. The field
 * started holds the last intent main launched for a result: editor() and useFilter set it, and
 * closed() answers it, so each editor must be opened through editor() before it is saved. Dates
 * are computed relative to today, which is captured when the test object is created.
 */
package jp.co.galdarel.AccountBookCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;

/**
 * 記録の追加・編集・振替と、メイン画面のカレンダー・一覧・グラフ。どれもメイン画面から始め、
 * AccountBook2が起動する画面を通してデータを入れ、戻ったメイン画面の表示を確かめる。
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    private AccountBook2 main;
    private AccData data;
    /**
     * The last intent main started for a result. closed() and useFilter return results against it.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * Captured once per test instance. Every relative date derives from it, as does the assumption
     * that new records fall on today.
     */
    private final Calendar today = Calendar.getInstance();
    /**
     * choose() uses this activity and the time of its last press to space repeated presses past
     * the editor's one-second guard.
     */
    private Activity lastChooser;
    private long lastChoose;

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        main = TestSupport.startMain();
        data = AccData.getInstance(main);
    }

    @After
    public void tearDown() {
        TestSupport.closeData();
    }

    // ---- 1. 記録の追加 ----

    @Test
    public void addRecordsWithCalculatorCategoryDateAndSaveAndContinue() throws Exception {
        // A second day in the current month: day 1, or day 2 when today is the 1st.
        Calendar other = day(today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        RecordEditor2 ed = add();
        // The calculator evaluates 1200+300 to 1500 before the value is saved.
        press(ed, "1200+300=");
        AutoCompleteTextView cat = (AutoCompleteTextView) ed.findViewById(R.id.RECategoryText);
        // The category field's autocomplete list offers 昼食 before anything is typed.
        assertTrue(contains(cat.getAdapter(), "昼食"));
        cat.setText("昼食");
        // Typing a known category fills in its tag.
        assertEquals("食費", text(ed, R.id.RETagText));
        ((EditText) ed.findViewById(R.id.REMemo)).setText("ランチ");
        // Saving and continuing keeps the editor open and empties the memo for the next record.
        ed.findViewById(R.id.REcommitPlus).performClick();
        assertFalse(ed.isFinishing());
        assertEquals("", text(ed, R.id.REMemo));

        // Option 1 of the REincome list. The totals below count the 50000 record as income.
        choose(ed, R.id.REincome, 1);
        ed.findViewById(R.id.RECatLebel).performClick();
        // The category label opens CategorySelector2 for a result. The first child of the first
        // group is clicked and its result intent is handed back.
        ShadowActivity.IntentForResult sel = shadowOf(ed).getNextStartedActivityForResult();
        CategorySelector2 selector = Robolectric.buildActivity(CategorySelector2.class, sel.intent).setup().get();
        ExpandableListView lv = selector.getExpandableListView();
        lv.expandGroup(0);
        lv.performItemClick(lv.getExpandableListAdapter().getChildView(0, 0, false, null, lv), 1, 0);
        Intent chosen = shadowOf(selector).getResultIntent();
        shadowOf(ed).receiveResult(sel.intent, Activity.RESULT_OK, chosen);
        assertEquals(chosen.getStringExtra("CategoryName"), text(ed, R.id.RECategoryText));
        ed.findViewById(R.id.REDateText).performClick();
        pickDate(ed, other);
        press(ed, "50000=");
        save(ed);

        // Calendar cells show amounts with thousands separators and no currency, while the footer
        // uses yen().
        View cell = calendarCell(today);
        assertEquals("1,500", text(cell, R.id.expense));
        assertEquals("50,000", text(calendarCell(other), R.id.income));
        assertEquals(yen(1500), text(main, R.id.SumSpend));
        assertEquals(yen(50000), text(main, R.id.SumIncome));
        View row = listRows().get(0);
        assertEquals("食費 昼食 " + yen(1500) + " ランチ", rowText(row));
        show(R.id.chartButton);
        String table = table();
        // Chart table rows read "name amount share", as joined by table().
        assertTrue(table, table.contains("支出合計 " + yen(1500) + " 100%\n"));
        assertTrue(table, table.contains("食費 " + yen(1500) + " 100.00%\n"));
        assertTrue(table, table.contains("収入合計 " + yen(50000) + " 100%\n"));
    }

    // ---- 2. 一覧とカレンダーの日付詳細からの編集・複写・削除・家計簿の移動 ----

    @Test
    public void editCopyDeleteAndMoveFromListAndDayOverlay() throws Exception {
        save(newRecord("1000", "昼食"));
        save(newRecord("2000", "夕食"));
        ListView list = show(R.id.listButton);
        // 新しい順なので1行目が夕食
        list.performItemClick(listRows().get(1), 1, 0);
        RecordEditor2 ed = editor();
        assertEquals(yen(1000), text(ed, R.id.REValue));
        // "C" clears the loaded 1000 so the value becomes 1100.
        press(ed, "C1100=");
        save(ed);
        assertEquals(yen(1100), text(listRows().get(1), R.id.RViewValue));

        // The list is looked up again because main reloads after the result.
        list = (ListView) main.findViewById(android.R.id.list);
        list.performItemClick(listRows().get(1), 1, 0);
        ed = editor();
        // Copying and saving adds a third record beside the two originals.
        ed.findViewById(R.id.REcopy).performClick();
        save(ed);
        assertEquals(3, listRows().size());

        // Long-press option 0 opens the editor with the row's record serialised under "record".
        // The top row is the copy, worth 1100.
        longPress(0, 0);
        assertEquals(1100, ((AccRecord2) shadowOf(main).getNextStartedActivityForResult().intent
                .getSerializableExtra("record")).value, 0.001);
        // Option 1 deletes after confirmation. That leaves 2000 and 1100, so spending totals 3100.
        longPress(0, 1);
        confirm();
        TestSupport.waitForLoad(main);
        assertEquals(2, listRows().size());
        assertEquals(yen(3100), text(main, R.id.SumSpend));

        String bank = main.getString(R.string.DefaultBookName2);
        // Option 2 opens a book chooser, and the bank book is picked by name.
        longPress(0, 2);
        clickItem(itemIndex(bank));
        TestSupport.waitForLoad(main);
        assertEquals(bank, text(listRows().get(0), R.id.RViewBook));

        show(R.id.calendarButton);
        // Both remaining records are dated today, so the day overlay lists two and totals 3100.
        View dayView = openDay(today);
        ListView dayList = (ListView) main.findViewById(R.id.dayList);
        assertEquals(2, dayList.getAdapter().getCount());
        assertEquals(yen(3100), text(main, R.id.daySpend));
        // A null view is enough to open the editor for the first record of the day.
        dayList.performItemClick(null, 0, 0);
        ed = editor();
        ed.findViewById(R.id.REDelete).performClick();
        confirm();
        closed(ed);
        // After the deletion the overlay stays open and lists one record.
        assertEquals(View.VISIBLE, dayView.getVisibility());
        assertEquals(1, dayList.getAdapter().getCount());

        main.findViewById(R.id.dayAdd).performClick();
        ed = editor();
        // The overlay's add button passes the day's date to the editor.
        assertEquals(today.get(Calendar.DAY_OF_YEAR),
                ((Calendar) started.intent.getSerializableExtra("date")).get(Calendar.DAY_OF_YEAR));
        press(ed, "300=");
        save(ed);
        assertEquals(2, dayList.getAdapter().getCount());
        // Back closes the overlay before it leaves the screen.
        main.onBackPressed();
        assertEquals(View.GONE, dayView.getVisibility());
    }

    /** 既存の記録を戻るから「保存して続ける」で保存すると、続けて入れた分は新しい記録になる。 */
    @Test
    public void saveAndContinueFromBackOnAnExistingRecordAddsTheNextOne() throws Exception {
        save(newRecord("1000", "昼食"));
        show(R.id.listButton).performItemClick(listRows().get(0), 0, 0);
        RecordEditor2 ed = editor();
        press(ed, "C1100=");
        // Back on an edited record shows a choice dialog, and item 2 is save-and-continue. The
        // edit to 1100 is saved and the editor stays open, so 300 becomes a new record: 1100 + 300
        // = 1400.
        ed.onBackPressed();
        clickItem(2);
        press(ed, "300=");
        save(ed);
        assertEquals(yen(1400), text(main, R.id.SumSpend));
    }

    // ---- 3. 振替・残高調整・外貨・支払元・リマインダー・写真 ----

    @Test
    public void transfersWritePairRecordsAndAdjustWritesTheDifference() throws Exception {
        BookRecord wallet = data.getBook(main.getString(R.string.DefaultBookName));
        BookRecord bank = data.getBook(main.getString(R.string.DefaultBookName2));
        save(newRecord("1000", "昼食"));

        RecordEditor2 ed = add();
        // Option 3 with the bank as RECredit writes the 3000 pair. Option 2 with the bank writes
        // the 500 pair.
        choose(ed, R.id.REincome, 3);
        choose(ed, R.id.RECredit, bank.name);
        press(ed, "3000=");
        save(ed);
        ed = add();
        choose(ed, R.id.REincome, 2);
        choose(ed, R.id.RECredit, bank.name);
        press(ed, "500=");
        save(ed);
        // お財布: -1000 -3000 +500、銀行口座: +3000 -500
        assertEquals(-3500, balance(wallet), 0.001);
        assertEquals(2500, balance(bank), 0.001);
        // 引き出しの対: 銀行口座の出金 (相手はお財布) と、お財布の入金 (相手は銀行口座)
        List<View> rows = listRows();
        assertEquals(main.getString(R.string.PassiveWithdrawCategory) + " " + wallet.name,
                text(rows.get(0), R.id.RViewCategory) + " " + text(rows.get(0), R.id.RViewBook));
        assertEquals(main.getString(R.string.WithdrawCategory) + " " + bank.name,
                text(rows.get(1), R.id.RViewCategory) + " " + text(rows.get(1), R.id.RViewBook));

        // Option 4 takes the entered 10000 as the wallet's target balance. The detail shows the
        // difference 10000 - (-3500) = 13500, and that amount is what gets recorded.
        ed = add();
        choose(ed, R.id.REincome, 4);
        press(ed, "10000=");
        assertTrue(text(ed, R.id.REValueDetail).contains(yen(13500)));
        save(ed);
        // After the adjustment the wallet balance equals the target.
        assertEquals(10000, balance(wallet), 0.001);
        assertEquals(main.getString(R.string.AdjustPlus) + " " + yen(13500),
                text(listRows().get(0), R.id.RViewCategory) + " " + text(listRows().get(0), R.id.RViewValue));
    }

    @Test
    public void currencyPayBookReminderAndPhoto() throws Exception {
        // The amount is left empty so the currency can be chosen before typing.
        RecordEditor2 ed = newRecord("", "書籍");
        ed.findViewById(R.id.RECurrency).performClick();
        TestSupport.idle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        Spinner cur = (Spinner) dlg.findViewById(R.id.curSpinner);
        // The spinner entry is found by prefix because entries may carry more than the code.
        cur.setSelection(itemStarting(cur.getAdapter(), "USD"), false);
        TestSupport.idle();
        ((EditText) dlg.findViewById(R.id.curRate)).setText("150");
        dlg.findViewById(R.id.OK).performClick();
        press(ed, "10=");
        // 10 USD at a rate of 150 shows as 1500 yen.
        assertTrue(text(ed, R.id.REValueDetail), text(ed, R.id.REValueDetail).contains(yen(1500)));

        // The first reminder tap shows a confirmation dialog, which confirm() accepts.
        ed.findViewById(R.id.Reminder).performClick();
        TestSupport.idle();
        confirm();
        ed.findViewById(R.id.REphoto).performClick();
        // Photo menu item 1 starts ACTION_PICK. The returned content URI becomes one gallery item
        // with a drawable.
        clickItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Gallery gallery = (Gallery) ed.findViewById(R.id.REGallery);
        assertEquals(1, gallery.getAdapter().getCount());
        assertNotNull(((ImageView) gallery.getAdapter().getView(0, null, gallery)).getDrawable());
        save(ed);

        View row = listRows().get(0);
        // The list row shows the yen amount with the rate to four decimals, while the editor shows
        // five decimals and the currency.
        assertEquals(yen(1500) + "@150.0000", text(row, R.id.RViewCalc));
        assertEquals(View.VISIBLE, row.findViewById(R.id.RViewReminder).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.RViewAttach).getVisibility());
        assertEquals(yen(1500), text(main, R.id.SumSpend));
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(row, 0, 0);
        ed = editor();
        assertTrue(text(ed, R.id.REValueDetail).contains("@150.00000 /USD"));
        // Finishing without saving leaves the stored record as it was.
        ed.finish();

        // 二度目はアラームを聞かずに切り替わる。支払元にクレジットカードを選ぶとその家計簿に入る
        ed = newRecord("800", "昼食");
        ed.findViewById(R.id.Reminder).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.ReminderOn), ShadowToast.getTextOfLatestToast());
        BookRecord card = data.getBook(main.getString(R.string.creditBook));
        // A record paid from the credit card book is stored in that book. The main spend total
        // stays at 1500, so the card record is not added to it.
        choose(ed, R.id.RECredit, card.name);
        assertEquals(card.name, text(ed, R.id.RECredit));
        save(ed);
        assertEquals(1, data.getRecordsCount(card));
        assertEquals(yen(1500), text(main, R.id.SumSpend));
    }

    /** 出力ファイル方式の撮影で、カメラがデータURIのない結果を返しても写真は付く。 */
    @Test
    public void photoTakenToOutputFileIsAttachedWithoutDataUri() throws Exception {
        RecordEditor2 ed = newRecord("500", "昼食");
        // ここのメディアストアは古い端末と違ってファイルパス (_data) での登録を断るので、受け付ける代わりを置く。
        // 撮影画面の起動も通らないので、撮影先のファイルを置いて結果だけを返す
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, 1); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // PhotoMethod 1 is set and photoFile is created beforehand, so the result is handled from
        // that file even though the intent carries no data.
        PreferenceManager.getDefaultSharedPreferences(ed).edit().putInt("PhotoMethod", 1).commit();
        ed.photoFile = new File(AccData.getPhotoDir(ed), "SPN_0001.JPG");
        ed.photoFile.getParentFile().mkdirs();
        assertTrue(ed.photoFile.createNewFile());
        ed.onActivityResult(3, Activity.RESULT_OK, new Intent()); // CAMERA_TAKE_ACTIVITY
        assertEquals(1, ((Gallery) ed.findViewById(R.id.REGallery)).getAdapter().getCount());
    }

    // ---- 4. カレンダー ----

    @Test
    public void calendarShowsPeriodDaysTotalsAndSteps() throws Exception {
        save(newRecord("1000", "昼食"));
        RecordEditor2 ed = add();
        choose(ed, R.id.REincome, 1);
        ((EditText) ed.findViewById(R.id.RECategoryText)).setText("給料");
        press(ed, "5000=");
        save(ed);
        String title = text(main, R.id.periodTitle);
        AccRecords.FilterRecord f = data.getCurFilter();
        // The day before the current period starts, which is the last day of the previous period.
        Calendar last = (Calendar) f.startDate.clone();
        last.add(Calendar.DATE, -1);

        main.findViewById(R.id.prevButton).performClick();
        TestSupport.waitForLoad(main);
        assertNotEquals(title, text(main, R.id.periodTitle));
        // The overlay is opened on that day, and its add button records 20000 of income there.
        openDay(last);
        main.findViewById(R.id.dayAdd).performClick();
        ed = editor();
        choose(ed, R.id.REincome, 1);
        ((EditText) ed.findViewById(R.id.RECategoryText)).setText("給料");
        press(ed, "20000=");
        save(ed);
        assertEquals("20,000", text(calendarCell(last), R.id.income));
        // Back closes the overlay, and next returns to the starting period.
        main.onBackPressed();
        main.findViewById(R.id.nextButton).performClick();
        TestSupport.waitForLoad(main);
        assertEquals(title, text(main, R.id.periodTitle));

        View cell = calendarCell(today);
        // Today's date number is drawn in #008000.
        assertEquals(Color.parseColor("#008000"), ((TextView) cell.findViewById(R.id.cdate)).getCurrentTextColor());
        assertEquals("1,000", text(cell, R.id.expense));
        assertEquals("5,000", text(cell, R.id.income));
        // This period has income 5000, spending 1000 and balance 4000. The previous period's 20000
        // is carried over as PrevBal, so the total is 4000 + 20000 = 24000.
        assertEquals(yen(5000) + " " + yen(1000) + " " + yen(4000) + " " + yen(20000) + " " + yen(24000),
                text(main, R.id.SumIncome) + " " + text(main, R.id.SumSpend) + " " + text(main, R.id.SumBalance)
                        + " " + text(main, R.id.PrevBal) + " " + text(main, R.id.TotalBal));

        // 引っ張って前後へ
        drag(calendarGrid(), 0.2f, 0.8f);
        TestSupport.waitForLoad(main);
        assertNotEquals(title, text(main, R.id.periodTitle));
        drag(calendarGrid(), 0.8f, 0.2f);
        TestSupport.waitForLoad(main);
        assertEquals(title, text(main, R.id.periodTitle));

        // クレジットカードの家計簿: カード利用額と引き落とし日
        started = TestSupport.openMenu(main, 2);
        BookManager2 books = Robolectric.buildActivity(BookManager2.class, started.intent).setup().get();
        ListView bl = books.getListView();
        for (int i = 0; i < bl.getAdapter().getCount(); i++) {
            View v = bl.getAdapter().getView(i, null, bl);
            if (((BookRecord) v.getTag()).isCredit) {
                bl.performItemClick(v, i, 0);
            }
        }
        TestSupport.returnResult(main, started, Activity.RESULT_OK, null);
        save(newRecord("700", "昼食"));
        // With a credit book in view, the spend label switches to card spending, income shows
        // "--", SumCard shows a number/number pair, and the balance shows the 700.
        assertEquals(main.getString(R.string.CardExpense) + " " + yen(700) + " --",
                text(main, R.id.SpendLabel) + " " + text(main, R.id.SumSpend) + " " + text(main, R.id.SumIncome));
        assertTrue(text(main, R.id.SumCard).matches("\\d+/\\d+"));
        assertEquals(yen(700), text(main, R.id.SumBalance));
    }

    /** 祝日と日曜は赤、土曜は青、期間外は灰色。年表示は期間の最終日まで並べる。 */
    @Test
    public void calendarColoursHolidaysWeekendsAndFillsYearToLastDay() throws Exception {
        // Mode 5 with January 2025 as the range. The 13th is a Monday shown red, the 12th is a
        // Sunday, the 11th is a Saturday, the 14th is an ordinary Tuesday and 3 February lies
        // outside the range.
        useFilter(5, date(2025, 1, 1), date(2025, 1, 31), 1, true, false);
        int red = Color.parseColor("#ff4040");
        assertEquals(red, dateColour(date(2025, 1, 13)));
        assertEquals(red, dateColour(date(2025, 1, 12)));
        assertEquals(Color.parseColor("#4040ff"), dateColour(date(2025, 1, 11)));
        assertEquals(Color.DKGRAY, dateColour(date(2025, 1, 14)));
        assertEquals(Color.GRAY, dateColour(date(2025, 2, 3)));

        // 2023年は日曜始まりの365日: 最終日の12/31まで並ぶ
        useFilter(3, date(2023, 1, 1), date(2023, 12, 31), 1, true, false);
        // 1 January 2023 is a Sunday, so the grid needs no leading days. 365 days plus six more to
        // finish the week that starts on Sunday 31 December make 371 cells.
        assertEquals(371, calendarGrid().getAdapter().getCount());
        assertEquals(red, dateColour(date(2023, 12, 31)));
    }

    /** 日付詳細を開いたまま期間を動かすと、詳細は新しいカレンダーの同じ位置の日を示し、追加はその日になる。 */
    @Test
    public void dayOverlayFollowsTheNewGridWhenThePeriodChanges() throws Exception {
        // The overlay is opened on today and the period then moves back. The add button's date and
        // the overlay's title must still agree.
        openDay(today);
        main.findViewById(R.id.prevButton).performClick();
        TestSupport.waitForLoad(main);
        main.findViewById(R.id.dayAdd).performClick();
        editor();
        Calendar added = (Calendar) started.intent.getSerializableExtra("date");
        assertTrue(text(main, R.id.dayDate).startsWith(Util.formatLongDate(added)));
    }

    /** 全期間表示でも日付詳細にはその日の記録だけが並び、前期間の返済額は残らない。 */
    @Test
    public void allPeriodDayOverlayAndFooterUseOnlyTheirOwnFigures() throws Exception {
        save(newRecord("1000", "昼食"));
        RecordEditor2 ed = add();
        Calendar other = (Calendar) today.clone();
        other.add(Calendar.DATE, 1);
        ed.findViewById(R.id.REDateText).performClick();
        pickDate(ed, other);
        press(ed, "2000=");
        save(ed);
        // 前の期間のカード返済の入金 (振替モード2の収入)
        AccRecord2 repay = new AccRecord2();
        // The repayment is dated one month before the current period starts, in the default real
        // book.
        repay.date = (Calendar) data.getCurFilter().startDate.clone();
        repay.date.add(Calendar.MONTH, -1);
        repay.categoryName = "給料";
        repay.isIncome = true;
        repay.value = 4000;
        repay.currency = "JPY";
        repay.transMode = 2;
        repay.bookId = data.getDefaultRealBook().bookId;
        data.newOrUpdateRecord(repay, true, 0);
        // Re-applying period 0 reloads, and the previous-period repayment of 4000 is then counted.
        main.setPeriod(0);
        TestSupport.waitForLoad(main);
        assertEquals(4000, data.getPrevRepaymentsIncome(), 0.001);

        // With ExcludeCredit set and mode 4 with no dates, no previous-period repayment or
        // previous balance remains.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("ExcludeCredit", true).commit();
        useFilter(4, null, null, 1, true, false);
        assertEquals(0, data.getPrevRepaymentsIncome(), 0.001);
        assertEquals(yen(0), text(main, R.id.PrevBal));
        openDay(other);
        ListView dayList = (ListView) main.findViewById(R.id.dayList);
        // The overlay for tomorrow lists only the 2000 record, not the 1000 from today.
        assertEquals(1, dayList.getAdapter().getCount());
        assertEquals(2000, ((AccRecord2) dayList.getAdapter().getItem(0)).value, 0.001);
    }

    // ---- 5. 一覧 ----

    @Test
    public void listRowsHeadersAndFutureItems() throws Exception {
        save(newRecord("1000", "昼食"));
        save(newRecord("3000", "夕食"));
        save(newRecord("6000", "電車・バス"));
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);
        Calendar start = (Calendar) today.clone();
        start.add(Calendar.DATE, -3);
        Calendar end = (Calendar) today.clone();
        end.add(Calendar.DATE, 3);
        // Mode 5 from three days before to three days after today, with sort 1 and date headers,
        // so tomorrow's record falls in range.
        useFilter(5, start, end, 1, true, false);
        RecordEditor2 ed = newRecord("2000", "家賃");
        ed.findViewById(R.id.REDateText).performClick();
        pickDate(ed, tomorrow);
        save(ed);

        // 日付の見出し: 明日、今日 (今日の三件の合計)
        List<View> rows = listRows();
        // Rows 0 and 1 carry headers, tomorrow's and today's, and the header for today totals 1000
        // + 3000 + 6000 = 10000.
        assertEquals(4, rows.size());
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.RViewHeader).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.RViewHeader).getVisibility());
        assertEquals(yen(10000), text(rows.get(1), R.id.RViewHValue));
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.RViewHeader).getVisibility());
        View row = rows.get(1);
        assertEquals("交通費 電車・バス " + yen(6000) + " ", rowText(row));
        assertEquals(data.getTagByCategoryName("電車・バス", data.getDefaultRealBook(), false).color,
                ((ColorDrawable) row.findViewById(R.id.RViewTag).getBackground()).getColor());
        // The share is of all spending in range: 6000 / (10000 + 2000) = 50.00%.
        assertEquals("50.00%", text(row, R.id.RViewRate));
        assertEquals(100, row.findViewById(R.id.RViewRateBar).getLayoutParams().width);
        assertEquals(Color.BLACK, ((TextView) rows.get(0).findViewById(R.id.RViewValue)).getCurrentTextColor());

        // タグ順の見出しと、未来の記録を除く表示
        useFilter(5, start, end, 2, true, true);
        rows = listRows();
        String headers = "";
        for (View r : rows) {
            if (r.findViewById(R.id.RViewHeader).getVisibility() == View.VISIBLE) {
                headers += text(r, R.id.RViewHTitle) + " " + text(r, R.id.RViewHValue) + ",";
            }
            if (text(r, R.id.RViewCategory).equals("家賃")) {
                assertEquals(Color.parseColor("#808080"), ((TextView) r.findViewById(R.id.RViewValue)).getCurrentTextColor());
                assertEquals("0.00%", text(r, R.id.RViewRate));
            }
        }
        assertEquals("交通費 " + yen(6000) + ",住居費 " + yen(2000) + ",食費 " + yen(4000) + ",", headers);
        // The spend total drops the future 2000 and shows 10000.
        assertEquals(yen(10000), text(main, R.id.SumSpend));

        // Sort 0 with headers off leaves every header hidden.
        useFilter(5, start, end, 0, false, false);
        for (View r : listRows()) {
            assertEquals(View.GONE, r.findViewById(R.id.RViewHeader).getVisibility());
        }
    }

    /** ExcludeCreditを有効にするとカード払いの行は灰色で割合0になる。 */
    @Test
    public void listGreysCardRowsWhenCreditIsExcluded() throws Exception {
        BookRecord card = data.getBook(main.getString(R.string.creditBook));
        RecordEditor2 ed = newRecord("800", "昼食");
        choose(ed, R.id.RECredit, card.name);
        save(ed);
        AccRecords.FilterRecord f = data.getCurFilter();
        // The current filter is extended to include the card book before ExcludeCredit is turned
        // on and the filter applied.
        f.isDefaultBook = false;
        f.bookFilter.add(card);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("ExcludeCredit", true).commit();
        useFilter(f);
        View row = listRows().get(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.RViewCard).getVisibility());
        assertEquals(Color.parseColor("#808080"), ((TextView) row.findViewById(R.id.RViewValue)).getCurrentTextColor());
        assertEquals("0.00%", text(row, R.id.RViewRate));
    }

    /** 現在のフィルタがないときの読み込みも、読み込み中の知らせを残さない。 */
    @Test
    public void loadWithoutAFilterDoesNotLeaveTheListenerLoading() {
        // A loader is built with no filter. The listener flags record start and finish, and the
        // loop waits up to ten seconds real time for delivery. The extra idle lets any finishing
        // callback run before the flags are checked.
        TestSupport.closeData(); // 開き直したAccDataにはまだフィルタがない
        final boolean[] loading = new boolean[1];
        final boolean[] done = new boolean[1];
        AccLoader.RecordLoader loader = new AccLoader.RecordLoader(main, null);
        loader.setOnLoadingListener(new AccLoader.RecordLoader.OnLoadingListener() {
            @Override
            public void onStartLoading() {
                loading[0] = true;
            }

            @Override
            public void onFinishLoading() {
                loading[0] = false;
            }
        });
        loader.registerListener(0, (l, cursor) -> done[0] = true);
        loader.startLoading();
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end;) {
            TestSupport.idle();
        }
        TestSupport.idle();
        assertTrue(done[0]);
        assertFalse(loading[0]);
    }

    // ---- 6. グラフ ----

    @Test
    public void chartSeriesAndTableComeFromTheRecords() throws Exception {
        save(newRecord("1000", "昼食"));
        save(newRecord("3000", "電車・バス"));
        RecordEditor2 ed = add();
        choose(ed, R.id.REincome, 1);
        ((EditText) ed.findViewById(R.id.RECategoryText)).setText("給料");
        press(ed, "8000=");
        save(ed);
        show(R.id.chartButton);
        MultipleCategorySeries pie = (MultipleCategorySeries) chart().getDataset();
        // The pie holds two category series over the tag titles. Series 0 has 3000 and 1000 and
        // series 1 has 8000, one renderer per title.
        assertEquals(2, pie.getCategoryCount());
        assertEquals("給与,交通費,食費", String.join(",", pie.getTitles(0)));
        assertEquals("[0.0, 3000.0, 1000.0]", Arrays.toString(pie.getValues(0)));
        assertEquals("[8000.0, 0.0, 0.0]", Arrays.toString(pie.getValues(1)));
        assertEquals(3, chart().getRenderer().getSeriesRendererCount());
        String table = table();
        // Shares are of spending: 3000 / 4000 = 75% and 1000 / 4000 = 25%. The balance row shows
        // 8000 - 4000 = 4000.
        assertTrue(table, table.contains("交通費 " + yen(3000) + " 75.00%\n食費 " + yen(1000) + " 25.00%\n"));
        assertTrue(table, table.contains("収入合計 " + yen(8000) + " 100%\n"));
        assertTrue(table, table.contains(" " + main.getString(R.string.BalanceLabel) + " " + yen(4000) + "\n"));

        // The detail button switches the titles from tags to categories.
        main.findViewById(R.id.detail).performClick();
        pie = (MultipleCategorySeries) chart().getDataset();
        assertEquals("給料,電車・バス,昼食", String.join(",", pie.getTitles(0)));
        assertTrue(table().contains("電車・バス " + yen(3000) + " 75.00%\n"));

        // The type button switches to a line chart with three series. Series 0 has two points, the
        // second at 4000.
        main.findViewById(R.id.type).performClick();
        XYMultipleSeriesDataset line = (XYMultipleSeriesDataset) chart().getDataset();
        assertEquals(3, line.getSeriesCount());
        XYSeries balance = line.getSeriesAt(0);
        assertEquals(2, balance.getItemCount());
        assertEquals(4000, balance.getY(1), 0.001);
        assertEquals(4000, line.getSeriesAt(1).getY(1), 0.001);
        assertEquals(8000, line.getSeriesAt(2).getY(0), 0.001);
    }

    /** まだ何も読み込まれていないグラフで種類と詳細のボタンを押しても落ちず、何も描かない。 */
    @Test
    public void chartButtonsBeforeAnyLoadDrawNothing() throws Exception {
        // With loader 0 destroyed nothing is loaded, so the type and detail buttons must leave
        // PieFrame empty.
        main.getSupportLoaderManager().destroyLoader(0);
        show(R.id.chartButton);
        main.findViewById(R.id.type).performClick();
        main.findViewById(R.id.detail).performClick();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.PieFrame)).getChildCount());
    }

    // ---- RecordEditor2: 画面の描き直しで入力中のメモ・カテゴリを失わない ----

    @Test
    public void editorKeepsTypedMemoAndCategoryWhenItRedraws() throws Exception {
        RecordEditor2 ed = newRecord("100", "昼食");
        // Each step types a memo and then triggers a redraw: the currency dialog, switching
        // REincome options, or picking a date. The memo and category must survive each redraw.
        type(ed, "memo1");
        ed.findViewById(R.id.RECurrency).performClick();
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.OK).performClick();
        assertEquals("memo1 昼食", text(ed, R.id.REMemo) + " " + text(ed, R.id.RECategoryText));

        type(ed, "memo2");
        choose(ed, R.id.REincome, 0);
        assertEquals("memo2", text(ed, R.id.REMemo));

        choose(ed, R.id.REincome, 4);
        type(ed, "memo3");
        ed.findViewById(R.id.REDateText).performClick();
        pickDate(ed, day(today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1));
        assertEquals("memo3", text(ed, R.id.REMemo));

        // Menu item 4 opens FixedCostManager, whose edit button opens a RecordEditor2. Changing
        // its target-book spinner must also keep the typed memo and category.
        started = TestSupport.openMenu(main, 4);
        FixedCostManager fixed = Robolectric.buildActivity(FixedCostManager.class, started.intent).setup().get();
        fixed.findViewById(R.id.BEdit).performClick();
        ed = Robolectric.buildActivity(RecordEditor2.class,
                shadowOf(fixed).getNextStartedActivityForResult().intent).setup().get();
        TestSupport.idle();
        ((EditText) ed.findViewById(R.id.RECategoryText)).setText("家賃");
        type(ed, "memo4");
        ((Spinner) ed.findViewById(R.id.RETargetBook)).setSelection(1, false);
        TestSupport.idle();
        assertEquals("memo4 家賃", text(ed, R.id.REMemo) + " " + text(ed, R.id.RECategoryText));
    }

    // ---- 操作の手順 ----

    private RecordEditor2 add() {
        main.findViewById(R.id.addButton).performClick();
        return editor();
    }

    /** 追加ボタンから金額とカテゴリを入れた編集画面。 */
    private RecordEditor2 newRecord(String amount, String category) {
        // An empty amount skips the calculator entirely.
        RecordEditor2 ed = add();
        if (!amount.isEmpty()) {
            press(ed, amount + "=");
        }
        ((EditText) ed.findViewById(R.id.RECategoryText)).setText(category);
        return ed;
    }

    /**
     * Idles so main's click is processed, takes the next intent it started for a result, and
     * builds the editor from it. started is updated here.
     */
    private RecordEditor2 editor() {
        TestSupport.idle();
        started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(RecordEditor2.class, started.intent).setup().get();
    }

    private void save(RecordEditor2 ed) {
        // REcommit must finish the editor with RESULT_OK, as closed() checks.
        ed.findViewById(R.id.REcommit).performClick();
        closed(ed);
    }

    /** 編集画面がRESULT_OKで閉じたことを確かめ、結果をメイン画面に返す。 */
    private void closed(RecordEditor2 ed) {
        assertTrue(ed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
        TestSupport.returnResult(main, started, Activity.RESULT_OK, null);
    }

    /** フィルタ画面から返ってきたフィルタとしてメイン画面に渡す。 */
    private void useFilter(int mode, Calendar start, Calendar end, int sort, boolean header, boolean noFuture) {
        // The filter is built field by field. Any field not set keeps the FilterRecord default.
        AccRecords.FilterRecord f = new AccRecords.FilterRecord();
        f.dateFilterMode = mode;
        f.startDate = start;
        f.endDate = end;
        f.sortOrder = sort;
        f.showHeader = header;
        f.excludeFutureItems = noFuture;
        useFilter(f);
    }

    private void useFilter(AccRecords.FilterRecord f) {
        // Menu item 1 opens the filter screen, and the filter is returned to main under
        // "Filterset".
        started = TestSupport.openMenu(main, 1);
        TestSupport.returnResult(main, started, Activity.RESULT_OK, new Intent().putExtra("Filterset", f));
    }

    /**
     * A book's balance is all income minus all spending under mode 4 with no dates, restricted to
     * that one book.
     */
    private double balance(BookRecord book) {
        AccRecords.FilterRecord f = new AccRecords.FilterRecord();
        f.dateFilterMode = 4;
        f.bookFilter = new ArrayList<BookRecord>();
        f.bookFilter.add(book);
        f.isIncome = true;
        double income = data.getTotal(f);
        f.isIncome = false;
        return income - data.getTotal(f);
    }


    private static void type(RecordEditor2 ed, String memo) {
        ((EditText) ed.findViewById(R.id.REMemo)).setText(memo);
    }

    /** 二度押し防止の1秒を過ぎてからボタンを押し、出た一覧のwhich番目を選ぶ。 */
    private void choose(Activity a, int button, Object which) throws InterruptedException {
        // 同じ画面で1秒 (実時間) 以内に押された二度目は無視される
        if (a == lastChooser) {
            // Waits until 1100 ms after the previous press on the same screen, which is 100 ms
            // past the guard. Math.max avoids a negative sleep when enough time has already
            // passed.
            Thread.sleep(Math.max(0, lastChoose + 1100 - System.currentTimeMillis()));
        }
        a.findViewById(button).performClick();
        lastChooser = a;
        lastChoose = System.currentTimeMillis();
        // A String is looked up by book name in the dialog, and an Integer is used as the
        // position.
        clickItem(which instanceof String ? itemIndex((String) which) : (Integer) which);
    }

    /** 出ている確認ダイアログで肯定のボタンを押す。 */
    private static void confirm() {
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static void clickItem(int which) {
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        TestSupport.idle();
    }

    /** 出ている選択ダイアログで、家計簿名がnameの項目の位置。 */
    private static int itemIndex(String name) {
        TestSupport.idle();
        Adapter a = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // Dialog items are either cursor rows, compared by their bookName column, or plain
            // objects compared with equals.
            if (name.equals(o instanceof Cursor ? ((Cursor) o).getString(((Cursor) o).getColumnIndex("bookName")) : o)) {
                return i;
            }
        }
        return -1;
    }

    private void longPress(int pos, int option) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The long-click listener is called directly with a freshly built row view.
        list.getOnItemLongClickListener().onItemLongClick(list, listRows().get(pos), pos, 0);
        clickItem(option);
    }

    private static void pickDate(RecordEditor2 ed, Calendar day) {
        // The editor's date picker grid is found the same way as main's calendar grid.
        GridView grid = grid(ed.findViewById(R.id.DatePickerLayout));
        int pos = position(grid.getAdapter(), day);
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        TestSupport.idle();
    }

    /** 電卓のキーを押す。 */
    private static void press(Activity a, String keys) {
        // REValue is clicked first so the calculator keys are shown. Each character then selects
        // the button whose text equals it, for example "C", "1" and "=".
        a.findViewById(R.id.REValue).performClick();
        for (char k : keys.toCharArray()) {
            find((ViewGroup) a.findViewById(R.id.LLCalc), String.valueOf(k)).performClick();
        }
    }

    /**
     * Depth-first search for the first Button whose text matches, returning null if none does.
     */
    private static View find(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
                return v;
            }
            View f = v instanceof ViewGroup ? find((ViewGroup) v, text) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static boolean contains(Adapter a, Object item) {
        // An item counts as contained when some entry's text starts with it.
        return itemStarting(a, item.toString()) >= 0;
    }

    private static int itemStarting(Adapter a, String prefix) {
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i).toString().startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Days are matched by year and day of year, ignoring the time of day, and -1 means the grid
     * lacks the day.
     */
    private static int position(Adapter a, Calendar day) {
        for (int i = 0; i < a.getCount(); i++) {
            Calendar c = (Calendar) a.getItem(i);
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return i;
            }
        }
        return -1;
    }

    private ListView show(int button) {
        // The list button is not clicked again when the list is already showing. Other buttons are
        // always clicked.
        if (button != R.id.listButton || main.findViewById(android.R.id.list) == null) {
            main.findViewById(button).performClick();
            TestSupport.idle();
        }
        return (ListView) main.findViewById(android.R.id.list);
    }

    private List<View> listRows() {
        ListView list = show(R.id.listButton);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with a null convertView, so the returned views are independent.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static GridView grid(View root) {
        ViewGroup frame = (ViewGroup) root.findViewById(R.id.calGridLayout);
        // The current grid is taken to be the last child of calGridLayout.
        return (GridView) frame.getChildAt(frame.getChildCount() - 1);
    }

    private GridView calendarGrid() {
        return grid(main.findViewById(R.id.fragmentFrame));
    }

    private View calendarCell(Calendar day) {
        GridView grid = calendarGrid();
        return grid.getAdapter().getView(position(grid.getAdapter(), day), null, grid);
    }

    private int dateColour(Calendar day) {
        return ((TextView) calendarCell(day).findViewById(R.id.cdate)).getCurrentTextColor();
    }

    private View openDay(Calendar day) {
        GridView grid = calendarGrid();
        int pos = position(grid.getAdapter(), day);
        grid.performItemClick(calendarCell(day), pos, pos);
        return main.findViewById(R.id.dayView);
    }

    /** 高さに対する割合fromからtoまで指で引く。 */
    private static void drag(View v, float from, float to) {
        TestSupport.idle();
        // The touch sequence is a down, ten evenly spaced moves 10 ms apart, and an up at 120 ms,
        // all at x = 100.
        float fromY = v.getHeight() * from;
        float toY = v.getHeight() * to;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    100, fromY + (toY - fromY) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private GraphicalView chart() {
        // The chart view is the first child of PieFrame.
        return (GraphicalView) ((ViewGroup) main.findViewById(R.id.PieFrame)).getChildAt(0);
    }

    private String table() {
        TableLayout t = (TableLayout) main.findViewById(R.id.mainTable);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.getChildCount(); i++) {
            if (t.getChildAt(i) instanceof TableRow) {
                TableRow r = (TableRow) t.getChildAt(i);
                for (int j = 0; j < r.getChildCount(); j++) {
                    // The first two cells are followed by a space and later cells by a newline. A
                    // three-cell row therefore reads "食費 amount 100.00%\n".
                    sb.append(((TextView) r.getChildAt(j)).getText()).append(j < 2 ? " " : "\n");
                }
            }
        }
        return sb.toString();
    }

    private static String rowText(View row) {
        return text(row, R.id.RViewTag) + " " + text(row, R.id.RViewCategory) + " " + text(row, R.id.RViewValue) + " "
                + text(row, R.id.RViewMemo);
    }

    private static String yen(double value) {
        // Uses the app's own formatter so expected strings match what is displayed.
        return Util.formatCurrencyString(value, "JPY");
    }

    private Calendar day(int dayOfMonth) {
        // Same month and year as today, with the day changed.
        Calendar c = (Calendar) today.clone();
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return c;
    }

    private static Calendar date(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // The month argument is 1-based, and the time of day is left as the current time.
        c.set(y, m - 1, d);
        return c;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
