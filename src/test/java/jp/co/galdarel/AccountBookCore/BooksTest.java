/*
 * Covers the book manager screen, the book editor and the group editor, along with the per-book
 * database and the auto-debit repayment records. setUp starts main. Most tests then open
 * BookManager2 from main's menu, drive its list rows, long-press menus and add dialog, and start
 * editors from the intents the manager records. Results are checked in AccData, in the manager's
 * rows once the balance thread has finished, and on main after the manager's result is handed
 * back. The helpers at the end share the manager controller field, so openManager must run before
 * any row, press or editor helper.
 */
package jp.co.galdarel.AccountBookCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Adapter;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;

/** 家計簿の管理（BookManager2）、家計簿の編集（BookEditor）、グループの編集（GroupEditor）。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h1000dp")
public class BooksTest {
    /**
     * manager is set by openManager and read by every row, press and editor helper.
     * pause().resume() on it reloads the list.
     */
    private AccountBook2 main;
    private ActivityController<BookManager2> manager;

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        main = TestSupport.startMain();
    }

    @After
    public void tearDown() {
        TestSupport.closeData();
    }

    @Test
    public void managerShowsBalancesAndTapMakesTheDefaultBook() {
        add("お財布", 1000, false, false);
        add("銀行口座", 5000, true, false);
        ShadowActivity.IntentForResult started = openManager();

        assertEquals("1 件", text(row("お財布"), R.id.GroupBooks));
        assertEquals("-￥1,000", text(row("お財布"), R.id.Balance));
        assertEquals("￥5,000", text(row("銀行口座"), R.id.Balance));
        assertEquals("お財布, 銀行口座", text(row("すべての家計簿"), R.id.GroupBooks));
        assertEquals("￥4,000", text(row("すべての家計簿"), R.id.Balance));
        assertEquals("￥4,000", ((TextView) manager.get().findViewById(R.id.TotalAsset)).getText().toString());

        // Tapping a row marks that book as current. After returning, main shows its name as the
        // title, its theme #FF3333 as the window background, and only its one record.
        tap(row("銀行口座"));
        assertEquals(View.VISIBLE, row("銀行口座").findViewById(R.id.CurrentBook).getVisibility());
        backToMain(started);
        assertEquals("銀行口座", main.getTitle().toString());
        assertEquals(Color.parseColor("#FF3333"),
                ((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(1, main.getCurCusor().getCount());
    }

    @Test
    public void longPressClearsMovesAndHintOpensTheAddress() {
        add("お財布", 1000, false, false);
        add("銀行口座", 2000, false, false);
        openManager();
        // Menu entry 1 followed by the positive button empties お財布: its count goes from 1 to 0,
        // while 銀行口座 keeps its 1.
        longPress("お財布", 1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitBalances();
        assertEquals("0 件", text(row("お財布"), R.id.GroupBooks));
        assertEquals("1 件", text(row("銀行口座"), R.id.GroupBooks));

        // Entries 3 and 4 reorder the list. After entry 4 on お財布, it sits below 銀行口座.
        longPress("クレジットカード", 3);
        assertEquals(List.of("お財布", "銀行口座", "クレジットカード", "すべての家計簿"), names());
        longPress("お財布", 4);
        assertEquals(List.of("銀行口座", "お財布", "クレジットカード", "すべての家計簿"), names());

        // The hint button starts an ACTION_VIEW intent whose data is the bookHintUrl string.
        manager.get().findViewById(R.id.BHint).performClick();
        Intent view = shadowOf(manager.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(manager.get().getString(R.string.bookHintUrl), view.getDataString());
    }

    @Test
    public void deletingTheDefaultBookMovesTheDefaultToOneOfItsCurrency() {
        book("Dollar1", "USD", true);
        book("Dollar2", "USD", false);
        openManager();
        // Entry 2 deletes a book. Choosing it on the default book already passes the default to
        // Dollar2, the only other USD book, before the dialog is confirmed.
        longPress("Dollar1", 2);
        assertTrue(data().getBook("Dollar2").isDefault);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitBalances();
        assertNull(data().getBook("Dollar1"));
        assertFalse(names().contains("Dollar1"));

        // 同じ通貨の家計簿が他になければ削除できない
        longPress("Dollar2", 2);
        // The refusal comes straight from the menu as a toast, with no dialog to confirm.
        assertEquals(manager.get().getString(R.string.DeleteBookError), ShadowToast.getTextOfLatestToast());
        assertTrue(data().getBook("Dollar2").isDefault);
    }

    @Test
    public void editorMakesABookWithCurrencyThemeAndOptions() {
        ShadowActivity.IntentForResult started = openManager();
        BookEditor editor = startFromAdd(0, BookEditor.class);
        ((EditText) editor.findViewById(R.id.BookName)).setText("　旅行 ");
        select(editor, R.id.BookCurrency, "USD");
        editor.findViewById(R.id.BookTheme).performClick();
        Dialog colors = ShadowDialog.getLatestDialog();
        GridView grid = colors.findViewById(R.id.colorGrid);
        // Clicking grid position 1 picks the second colour, which the editor shows as #3399ff
        // after OK.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        colors.findViewById(R.id.OK).performClick();
        assertEquals(Color.parseColor("#3399ff"),
                ((ColorDrawable) editor.findViewById(R.id.BookTheme).getBackground()).getColor());
        // Each of these is clicked once, and the saved book has lightColor and commonTag both
        // false.
        editor.findViewById(R.id.LightText).performClick();
        editor.findViewById(R.id.CommonTag).performClick();
        editor.findViewById(R.id.OK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The name was typed with a full-width space in front and a space after. The book is found
        // as 旅行, so both are trimmed.
        BookRecord b = data().getBook("旅行");
        assertEquals("USD", b.currencyCode);
        assertEquals("#3399ff", b.theme);
        assertFalse(b.lightColor || b.commonTag || b.isCredit);
        // Pausing and resuming reloads the list and its balances. The new book must show as
        // current.
        manager.pause().resume();
        waitBalances();
        assertEquals(View.VISIBLE, row("旅行").findViewById(R.id.CurrentBook).getVisibility());
        backToMain(started);
        assertEquals("旅行", main.getTitle().toString());
    }

    @Test
    public void editorRefusesEmptyAndTakenNames() {
        openManager();
        BookEditor editor = startFromAdd(0, BookEditor.class);
        // A name made only of spaces, and the existing name 銀行口座, both keep the editor open with
        // the InvalidBookName toast.
        for (String name : new String[] { " 　", "銀行口座" }) {
            ((EditText) editor.findViewById(R.id.BookName)).setText(name);
            editor.findViewById(R.id.OK).performClick();
            assertFalse(editor.isFinishing());
            assertEquals(editor.getString(R.string.InvalidBookName), ShadowToast.getTextOfLatestToast());
        }
    }

    /** 家計簿ごとの旧形式データベース：新しく作っても版3から更新しても設定行とテーマが読め、受取・引出はタグと同じ収支。 */
    @Test
    public void bookDatabaseHasItsSettingsRowThemeAndTransferCategories() {
        Context app = RuntimeEnvironment.getApplication();
        AccountData created = new AccountData(app, "created.db");
        // A new database takes its currency from the default locale's currency and starts with the
        // blue theme.
        assertEquals(Currency.getInstance(Util.getDefaultLocale()).getCurrencyCode(), created.getDBCurrency());
        assertEquals("blue", created.getBookTheme());
        // Joins the two transfer categories with their tags. For each row, isIncomeCat must equal
        // isIncomeTag, and the category name is the failure message.
        Cursor c = created.getReadableDatabase().rawQuery("select categorytb.name, isIncomeCat, isIncomeTag"
                + " from categorytb inner join tagtb on tag = tagtb._id where categorytb.name in (?, ?)",
                new String[] { app.getString(R.string.PassiveDepositCategory),
                        app.getString(R.string.PassiveWithdrawCategory) });
        assertEquals(2, c.getCount());
        while (c.moveToNext()) {
            assertEquals(c.getString(0), c.getInt(2), c.getInt(1));
        }
        c.close();
        created.close();

        // Builds a version-3 database by hand that has only the old preferencetb columns. Opening
        // it through AccountData upgrades it, and its theme then reads as blue.
        SQLiteDatabase v3 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("v3.db"), null);
        v3.execSQL("create table preferencetb (_id integer primary key, dbName text not null,"
                + " dbCurrency text not null, dbLastBackup text)");
        v3.execSQL("insert into preferencetb (dbName, dbCurrency) values ('旧', 'JPY')");
        v3.setVersion(3);
        v3.close();
        AccountData upgraded = new AccountData(app, "v3.db");
        assertEquals("blue", upgraded.getBookTheme());
        upgraded.close();
    }

    @Test
    public void editorRefusesAutoDebitWithNoOtherBookToPayFrom() {
        // Leaves お財布 as the only book, so no other book can pay a card bill.
        data().deleteBook(data().getBook("銀行口座"));
        data().deleteBook(data().getBook("クレジットカード"));
        openManager();
        BookEditor editor = editFromManager("お財布");
        ((Spinner) editor.findViewById(R.id.BookType)).setSelection(1);
        ((Spinner) editor.findViewById(R.id.CreditType)).setSelection(2);
        editor.findViewById(R.id.OK).performClick();
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.NoBook), ShadowToast.getTextOfLatestToast());
        assertFalse(data().getBook("お財布").isCredit);
    }

    @Test
    public void editorKeepsUnsavedEditsWhenItComesBack() {
        autoDebitCard("お財布");
        openManager();
        // Entry 0 opens the editor for the card. Its paying book starts as お財布 and is then changed
        // to 銀行口座.
        longPress("クレジットカード", 0);
        ActivityController<BookEditor> editor = Robolectric.buildActivity(BookEditor.class,
                shadowOf(manager.get()).getNextStartedActivityForResult().intent).setup();
        ((EditText) editor.get().findViewById(R.id.BookName)).setText("カード");
        select(editor.get(), R.id.AutoPayBook, "銀行口座");
        // After pause and resume, the typed name and spinner position 1, 銀行口座, are still there.
        editor.pause().resume();
        assertEquals("カード", text(editor.get().getWindow().getDecorView(), R.id.BookName));
        assertEquals(1, ((Spinner) editor.get().findViewById(R.id.AutoPayBook)).getSelectedItemPosition());
    }

    @Test
    public void autoDebitWritesRepaymentsAndTurningItOffRemovesThem() {
        add("クレジットカード", 3000, false, true);
        openManager();
        BookEditor editor = editFromManager("クレジットカード");
        ((Spinner) editor.findViewById(R.id.CreditClose)).setSelection(14);
        ((Spinner) editor.findViewById(R.id.CreditPayDate)).setSelection(9);
        ((Spinner) editor.findViewById(R.id.CreditType)).setSelection(2);
        select(editor, R.id.AutoPayBook, "銀行口座");
        editor.findViewById(R.id.OK).performClick();
        // OK asks a question, and the positive answer saves the book and finishes the editor.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());

        BookRecord card = data().getBook("クレジットカード");
        assertTrue(card.autoPay && !card.isSimpleCredit);
        assertEquals(14, card.creditClose);
        assertEquals(9, card.creditPayDate);
        assertEquals(data().getBook("銀行口座").bookId, card.autoPayBookId);
        // The one 3000 charge produces one transmode 2 pair: カード引き落とし of 3000 in the bank and
        // カード返済 of 3000 in the card.
        assertEquals(List.of("カード引き落とし 3000.0"), repayments("銀行口座"));
        assertEquals(List.of("カード返済 3000.0"), repayments("クレジットカード"));

        manager.pause().resume();
        waitBalances();
        editor = editFromManager("クレジットカード");
        ((Spinner) editor.findViewById(R.id.CreditType)).setSelection(1);
        editor.findViewById(R.id.OK).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(data().getBook("クレジットカード").autoPay);
        assertEquals(List.of(), repayments("銀行口座"));
        assertEquals(List.of(), repayments("クレジットカード"));
    }

    @Test
    public void cancellingTheAutoDebitQuestionSavesNoAutoDebit() {
        openManager();
        BookEditor editor = editFromManager("クレジットカード");
        ((Spinner) editor.findViewById(R.id.CreditType)).setSelection(2);
        editor.findViewById(R.id.OK).performClick();
        // The negative answer keeps the editor open and saves no auto debit.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        assertFalse(data().getBook("クレジットカード").autoPay);
    }

    /** クレジットカードを、指定した家計簿から自動引き落としにする。 */
    private BookRecord autoDebitCard(String payFrom) {
        // Writes the flags through updateBook directly, without BookEditor or its confirmation
        // dialog, and returns the updated record.
        BookRecord card = data().getBook("クレジットカード");
        card.autoPay = true;
        card.isSimpleCredit = false;
        card.autoPayBookId = data().getBook(payFrom).bookId;
        data().updateBook(card);
        return card;
    }

    @Test
    public void turningAutoDebitOffKeepsRepaymentsUpToTheDate() {
        BookRecord card = autoDebitCard("銀行口座");
        // Charges on 10 January and 10 March 2020 (months are 0-based) each get a repayment in the
        // bank.
        add("クレジットカード", 1000, false, true, date(2020, 0, 10));
        add("クレジットカード", 2000, false, true, date(2020, 2, 10));
        assertEquals(2, repayments("銀行口座").size());

        // With a cutoff of 31 March 2020, only the January charge's repayment survives, on both
        // the bank side and the card side.
        data().deleteAutoPayAfter(card, date(2020, 2, 31));
        assertEquals(List.of("カード引き落とし 1000.0"), repayments("銀行口座"));
        assertEquals(List.of("カード返済 1000.0"), repayments("クレジットカード"));
    }

    /** 相手側の記録がもうない返済も、自動引き落としを止めるときに落ちずに消える。 */
    @Test
    public void turningAutoDebitOffRemovesARepaymentWhosePairIsGone() {
        BookRecord card = autoDebitCard("銀行口座");
        add("クレジットカード", 2000, false, true, date(2020, 2, 10));
        // Removes the bank's repayment rows directly, so the card's repayment is left without its
        // partner.
        data().getReadOnlyDB().delete("acctable", "book = ? and transmode = 2", new String[] { "" + card.autoPayBookId });

        // The cutoff of 31 January 2020 is before the March charge, so its orphaned card-side
        // repayment must still be removed.
        data().deleteAutoPayAfter(card, date(2020, 0, 31));
        assertEquals(List.of(), repayments("クレジットカード"));
    }

    @Test
    public void groupOfChosenBooksShowsTheirRecordsOnTheMainScreen() {
        add("お財布", 1000, false, false);
        add("銀行口座", 2000, false, false);
        add("クレジットカード", 4000, false, true);
        ShadowActivity.IntentForResult started = openManager();
        // Add-menu entry 1 starts GroupEditor. Dialog items 0 and 2 select お財布 and クレジットカード.
        GroupEditor editor = startFromAdd(1, GroupEditor.class);
        ((EditText) editor.findViewById(R.id.BookName)).setText("家族");
        editor.findViewById(R.id.SelectBookButton).performClick();
        AlertDialog books = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(books).clickOnItem(0);
        shadowOf(books).clickOnItem(2);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("お財布, クレジットカード", text(editor.getWindow().getDecorView(), R.id.BookList));
        ((Spinner) editor.findViewById(R.id.MainBook)).setSelection(1);
        editor.findViewById(R.id.OK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        BookRecord group = data().getBook("家族");
        assertTrue(group.isGroup);
        assertEquals(List.of(data().getBook("クレジットカード").bookId, data().getBook("お財布").bookId),
                group.aggrigateBooks);
        manager.pause().resume();
        waitBalances();
        // The group holds the two expenses, 1000 and 4000, giving -5000. The 2000 in 銀行口座 is
        // outside the group.
        assertEquals("-￥5,000", text(row("家族"), R.id.Balance));
        tap(row("家族"));
        backToMain(started);
        assertEquals("家族", main.getTitle().toString());
        List<String> shown = new ArrayList<>();
        Cursor c = main.getCurCusor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            shown.add(c.getString(c.getColumnIndex("bookName")) + " " + c.getInt(c.getColumnIndex("value")));
        }
        // Main's cursor order is not fixed, so the rows are sorted before comparing.
        shown.sort(null);
        assertEquals(List.of("お財布 1000", "クレジットカード 4000"), shown);
    }

    @Test
    public void groupEditorNeedsBooksAndOffersOnlyItsCurrency() {
        book("Dollar1", "USD", false);
        openManager();
        GroupEditor editor = startFromAdd(1, GroupEditor.class);
        ((EditText) editor.findViewById(R.id.BookName)).setText("家族");
        // OK with no books chosen keeps the editor open with the noSelection toast.
        editor.findViewById(R.id.OK).performClick();
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.noSelection), ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.SelectBookButton).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            offered.add(items.getAdapter().getItem(i).toString());
        }
        // Only the three original books are offered. Dollar1, in USD, is left out.
        assertEquals(List.of("お財布", "銀行口座", "クレジットカード"), offered);
    }

    // --- 補助 ---

    private static AccData data() {
        // The AccData instance for the application context, shared by the helpers and the screens
        // under test.
        return AccData.getInstance(RuntimeEnvironment.getApplication());
    }


    private static Calendar date(int year, int month, int day) {
        // set keeps the current time of day. Months are 0-based, so date(2020, 2, 31) is 31 March
        // 2020.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        return c;
    }

    private static void add(String book, double value, boolean income, boolean credit) {
        // Same as the dated overload, with the record dated now.
        add(book, value, income, credit, Calendar.getInstance());
    }

    private static void add(String book, double value, boolean income, boolean credit, Calendar date) {
        // An expense goes under 昼食 and an income under 給料, always in JPY, and is saved through
        // newOrUpdateRecord.
        AccRecord2 r = new AccRecord2();
        r.bookId = data().getBook(book).bookId;
        r.categoryName = income ? "給料" : "昼食";
        r.currency = "JPY";
        r.value = value;
        r.isIncome = income;
        r.isCredit = credit;
        r.date = date;
        data().newOrUpdateRecord(r, true, 0);
    }

    private static void book(String name, String currency, boolean isDefault) {
        // Creates a book with a fixed theme of #0066cc and commonTag on.
        BookRecord b = new BookRecord();
        b.name = name;
        b.currencyCode = currency;
        b.theme = "#0066cc";
        b.commonTag = true;
        b.isDefault = isDefault;
        data().createBook(b);
    }

    /** 返済の記録（区分2）を「カテゴリ 金額」で返す。 */
    private static List<String> repayments(String book) {
        // Returns the book's transmode 2 rows in date order as category and value, for example
        // カード返済 3000.0. It returns an empty list when there are none.
        List<String> list = new ArrayList<>();
        Cursor c = data().getReadOnlyDB().rawQuery("select categorytb.name, value from acctable"
                + " inner join categorytb on category = categorytb._id where acctable.book = ? and transmode = 2"
                + " order by date", new String[] { "" + data().getBook(book).bookId });
        while (c.moveToNext()) {
            list.add(c.getString(0) + " " + c.getDouble(1));
        }
        c.close();
        return list;
    }

    private ShadowActivity.IntentForResult openManager() {
        // Menu entry 2 opens the manager. The started intent is returned so backToMain can hand
        // the result to main.
        ShadowActivity.IntentForResult started = TestSupport.openMenu(main, 2);
        manager = Robolectric.buildActivity(BookManager2.class, started.intent).setup();
        waitBalances();
        return started;
    }

    /** 残高を計算するスレッドが結果を画面に渡すまで待つ。 */
    private void waitBalances() {
        TextView total = manager.get().findViewById(R.id.TotalAsset);
        // Keeps running queued work for up to 10 seconds while TotalAsset still shows "--". On
        // timeout it simply returns, and the assertions that follow fail. The final idle runs any
        // updates posted after the text changed.
        long end = System.currentTimeMillis() + 10000;
        do {
            TestSupport.idle();
        } while ("--".contentEquals(total.getText()) && System.currentTimeMillis() < end);
        TestSupport.idle();
    }

    private View row(String name) {
        ListView list = manager.get().getListView();
        // Only rows already laid out as children are searched. A row is found only if the list is
        // tall enough to lay it out, which the class's +h1000dp height provides.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.Title))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names());
    }

    private List<String> names() {
        // Runs pending work first, so a reorder just made is reflected in the children.
        TestSupport.idle();
        ListView list = manager.get().getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.Title));
        }
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void tap(View row) {
        ListView list = manager.get().getListView();
        // Clicks at the row's own adapter position and id, the way a real tap would.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        TestSupport.idle();
    }

    /** 家計簿を長押ししてメニューのwhich番目を選ぶ。 */
    private void longPress(String name, int which) {
        ListView list = manager.get().getListView();
        View row = row(name);
        int pos = list.getPositionForView(row);
        // Calls the long-click listener directly, then picks entry which from the menu dialog it
        // shows.
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        TestSupport.idle();
    }

    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestSupport.idle();
    }

    private <T extends Activity> T startFromAdd(int which, Class<T> cls) {
        // BAdd shows a choice dialog. Entry which must start cls for a result, and that intent
        // builds the activity returned.
        manager.get().findViewById(R.id.BAdd).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        TestSupport.idle();
        Intent intent = shadowOf(manager.get()).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private BookEditor editFromManager(String name) {
        // Entry 0 is edit, and its intent must carry the Book extra.
        longPress(name, 0);
        Intent intent = shadowOf(manager.get()).getNextStartedActivityForResult().intent;
        assertNotNull(intent.getSerializableExtra("Book"));
        return Robolectric.buildActivity(BookEditor.class, intent).setup().get();
    }

    /** スピナーで表示がprefixで始まる項目を選ぶ。 */
    private static void select(Activity activity, int id, String prefix) {
        Spinner spinner = activity.findViewById(id);
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each item's view to read its text1, because the spinner lists formatted
            // labels.
            View v = adapter.getView(i, null, spinner);
            if (((TextView) v.findViewById(android.R.id.text1)).getText().toString().startsWith(prefix)) {
                spinner.setSelection(i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no item " + prefix);
    }

    private void backToMain(ShadowActivity.IntentForResult started) {
        // BCancel must end the manager with RESULT_OK. That result goes back to main through the
        // intent it started, so main switches to the chosen book.
        manager.get().findViewById(R.id.BCancel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(manager.get()).getResultCode());
        TestSupport.returnResult(main, started, Activity.RESULT_OK, null);
    }
}
