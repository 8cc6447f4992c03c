/*
 * Drives CategorySelector2 under Robolectric in two ways. Started from RecordEditor2's category
 * label, a tap on a category hands it straight back. Started from item 3 of the main screen's
 * menu, it edits tags and categories through dialogs and long-press menus. setUp mounts storage
 * and starts AccountBook2 before each test. Rows are reached through the helpers at the bottom,
 * which read group and child names from the adapter's maps under "TAG" and "CATEGORY" and scroll
 * the row on screen before tapping. Assertions check both the shown list and the AccData instance
 * that tearDown closes.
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
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.galdarel.AccountBookCore.AccRecords.AccRecord2;
import jp.co.galdarel.AccountBookCore.AccRecords.BookRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.CategoryRecord;
import jp.co.galdarel.AccountBookCore.AccRecords.TagRecord;

/** カテゴリの選択（記録の編集から）と編集（メニューから）。 */
@RunWith(RobolectricTestRunner.class)
public class CategorySelectorTest {
    /**
     * Fresh main screen from setUp; openEditor starts the selector from its menu, and one test
     * reads its record cursor afterwards.
     */
    private AccountBook2 main;
    /**
     * Selector under test, set by openEditor or built directly; list(), groups(), children() and
     * the row helpers all read it, so it must be set before they are called.
     */
    private CategorySelector2 sel;

    @Before
    public void setUp() {
        // Storage is mounted before the main screen starts, and every test relies on main being
        // up.
        TestSupport.mountStorage();
        main = TestSupport.startMain();
    }

    @After
    public void tearDown() {
        // Pairs with setUp: the data opened while the main screen ran is closed after every test.
        TestSupport.closeData();
    }

    @Test
    public void selectModeReturnsTheChosenCategoryToTheRecordEditor() {
        // The add button starts RecordEditor2 for a result; its captured intent is replayed
        // through buildActivity, so the editor runs as the system would start it.
        main.findViewById(R.id.addButton).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        RecordEditor2 editor = Robolectric.buildActivity(RecordEditor2.class, edit.intent).setup().get();
        // Tapping the category label starts the selector for a result, and it is built from that
        // request rather than from the menu intent that openEditor uses.
        editor.findViewById(R.id.RECatLebel).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        sel = Robolectric.buildActivity(CategorySelector2.class, pick.intent).setup().get();

        // In this mode a tap on a child row finishes the selector at once, as asserted next,
        // instead of opening an edit dialog.
        click(child("食費", "昼食"));
        assertTrue(sel.isFinishing());
        // The result is handed back by hand; the editor then shows the chosen name in
        // RECategoryText.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        assertEquals("昼食", ((TextView) editor.findViewById(R.id.RECategoryText)).getText().toString());
    }

    @Test
    public void editModeAddsATagAndRenamesACategoryThatTheRecordsFollow() {
        // A record using 昼食 makes the rename observable from the records side later.
        add("お財布", "昼食");
        ShadowActivity.IntentForResult started = openEditor();
        // Creates 外食 with the colour at grid position 2 so the category has a second tag to move
        // under.
        newTag("外食", 2);
        click(child("食費", "昼食"));
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.catName)).setText("ランチ");
        // Choosing 外食 in the tag spinner moves the category, so after OK it is the only child of
        // 外食 and is gone from 食費.
        select(dlg.findViewById(R.id.tagSpinner), "外食");
        dlg.findViewById(R.id.OK).performClick();
        assertEquals(List.of("ランチ"), children("外食"));
        assertFalse(children("食費").contains("昼食"));

        // Main gets RESULT_CANCELED, yet its cursor shows the new name and tag, so the record
        // picks up the edit from the stored data, not from any result.
        sel.onBackPressed();
        TestSupport.returnResult(main, started, Activity.RESULT_CANCELED, null);
        // Only one record exists, so the first cursor row is the one added above.
        Cursor c = main.getCurCusor();
        assertTrue(c.moveToFirst());
        assertEquals("ランチ", c.getString(c.getColumnIndex("name")));
        assertEquals("外食", c.getString(c.getColumnIndex("tagname")));
    }

    @Test
    public void editsLandInTheShownBookWithItsOwnTags() {
        // With commonTag off, the selector shows this book's own tags and categories, titled
        // お財布のカテゴリ.
        BookRecord wallet = data().getBook("お財布");
        wallet.commonTag = false;
        data().updateBook(wallet);
        openEditor();
        assertEquals("お財布のカテゴリ", ((TextView) sel.findViewById(R.id.WindowTitle)).getText().toString());

        newTag("旅行", 0);
        // The tag is found for the wallet book but not by getTagByNameReal with 0, so it was
        // stored against this book only.
        assertNotNull(data().getTagByName(wallet, "旅行"));
        assertNull(data().getTagByNameReal(0, "旅行"));
        sel.findViewById(R.id.BAdd).performClick();
        // In BAdd's chooser, item 1 adds a category; item 0, used by newTag, adds a tag.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.catName)).setText("ホテル");
        select(dlg.findViewById(R.id.tagSpinner), "旅行");
        dlg.findViewById(R.id.OK).performClick();
        assertEquals(List.of("ホテル"), children("旅行"));
        // Looked up by wallet.bookId, which confirms the category was stored in the shown book.
        assertNotNull(data().getCategoryByName(wallet.bookId, "ホテル", false));

        // 並べ替えのダイアログで旅行を先頭にする
        contextMenu(group("旅行"), 1);
        // The reorder dialog is a checkable list; checking row 0 and pressing OK puts 旅行 first
        // once the looper has run.
        AlertDialog order = (AlertDialog) ShadowDialog.getLatestDialog();
        order.getListView().setItemChecked(0, true);
        order.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("旅行", groups().get(0));
    }

    @Test
    public void newTagIsSavedInItsPreviewColourAndTagsAreRenamedAndDeleted() {
        openEditor();
        sel.findViewById(R.id.BAdd).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog dlg = ShadowDialog.getLatestDialog();
        EditText name = dlg.findViewById(R.id.tagName);
        // Before any colour is picked, the name field's background already shows the colour that
        // will be saved.
        assertEquals(Color.parseColor("#4040ff"), ((ColorDrawable) name.getBackground()).getColor());
        // A full-width space and an existing tag name are both rejected and the dialog stays open;
        // only the latest toast is checked, so the assertion covers the 食費 attempt.
        for (String taken : new String[] { "　", "食費" }) {
            name.setText(taken);
            dlg.findViewById(R.id.OK).performClick();
            assertTrue(dlg.isShowing());
        }
        assertEquals(sel.getString(R.string.TagAlreadyExist), ShadowToast.getTextOfLatestToast());
        name.setText("趣味");
        dlg.findViewById(R.id.OK).performClick();
        assertFalse(dlg.isShowing());
        // No colour was picked, so the stored colour equals the preview checked above.
        assertEquals(Color.parseColor("#4040ff"), data().getTagByName(null, "趣味").color);

        // タグをタップすると名前と色を変えられ、使われていなければ削除できる
        click(group("趣味"));
        dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.tagName)).setText("習い事");
        // Grid position 5 is picked, and the colour asserted below is the one read back after
        // saving.
        pickColour(dlg, 5);
        dlg.findViewById(R.id.OK).performClick();
        assertEquals(Color.parseColor("#0000ff"), data().getTagByName(null, "習い事").color);
        click(group("習い事"));
        // The tag has no categories or records, so Delete goes through and neither its old nor its
        // new name remains.
        ShadowDialog.getLatestDialog().findViewById(R.id.Delete).performClick();
        assertFalse(groups().contains("習い事") || groups().contains("趣味"));
    }

    @Test
    public void moveDownInEditModeMovesTheCategoryShownThere() {
        // The first category of 食費 is unfavourited while favOnly is on, yet edit mode still lists
        // it first, so the filter does not hide rows here.
        CategoryRecord first = firstCategory("食費");
        first.isFavorite = false;
        data().updateCategory(first);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("favOnly", true).commit();
        openEditor();
        List<String> before = children("食費");
        assertEquals(first.name, before.get(0));

        // Item 2 of a category's long-press menu moves it down; for [A, B, C, ...] the expected
        // order is [A, C, B, ...].
        contextMenu(child("食費", before.get(1)), 2);
        List<String> after = new ArrayList<>(before);
        after.set(1, before.get(2));
        after.set(2, before.get(1));
        assertEquals(after, children("食費"));
    }

    @Test
    public void deletingIsRefusedWhileInUse() {
        // The record makes 昼食 in use while 夕食 stays unused.
        add("お財布", "昼食");
        openEditor();
        // Each category is tapped and Delete pressed; the in-use one must survive with the
        // DeleteTagWarnning toast and the unused one must go.
        for (String cat : new String[] { "昼食", "夕食" }) {
            click(child("食費", cat));
            ShadowDialog.getLatestDialog().findViewById(R.id.Delete).performClick();
        }
        assertEquals(sel.getString(R.string.DeleteTagWarnning), ShadowToast.getTextOfLatestToast());
        assertTrue(children("食費").contains("昼食"));
        assertFalse(children("食費").contains("夕食"));

        // Toasts are cleared so the next warning can only come from deleting the group; 食費 still
        // holds 昼食, so it stays.
        ShadowToast.reset();
        click(group("食費"));
        ShadowDialog.getLatestDialog().findViewById(R.id.Delete).performClick();
        assertEquals(sel.getString(R.string.DeleteTagWarnning), ShadowToast.getTextOfLatestToast());
        assertTrue(groups().contains("食費"));
    }

    @Test
    public void tagsMoveUpAndDownAndFavouritesFilterTheSelectList() {
        openEditor();
        // Needs at least three tags. For a group's long-press menu, item 3 moves down, item 2
        // moves up and item 1 opens the reorder dialog.
        List<String> tags = groups();
        contextMenu(group(tags.get(0)), 3);
        assertEquals(List.of(tags.get(1), tags.get(0), tags.get(2)), groups().subList(0, 3));
        // tags.get(0) is now second, so moving it up restores the original order.
        contextMenu(group(tags.get(0)), 2);
        assertEquals(tags, groups());

        // 星でお気に入りを外すと、選択画面の「お気に入りのみ」で隠れる
        group(tags.get(1)).findViewById(R.id.ImageFavorateGrp).performClick();
        String cat = children(tags.get(0)).get(0);
        child(tags.get(0), cat).findViewById(R.id.ImageFavorateCat).performClick();
        // A selector built with no intent is the select screen; with CBFavorates ticked, the
        // unstarred group and category are hidden, so the third tag becomes the second group.
        sel.onBackPressed();
        sel = Robolectric.buildActivity(CategorySelector2.class).setup().get();
        ((CheckBox) sel.findViewById(R.id.CBFavorates)).setChecked(true);
        TestSupport.idle();
        assertFalse(groups().contains(tags.get(1)));
        assertFalse(children(tags.get(0)).contains(cat));
        assertEquals(tags.get(2), groups().get(1));
    }

    // --- 補助 ---

    private static AccData data() {
        // AccData for the test application; tests read and write it directly alongside the
        // screens.
        return AccData.getInstance(RuntimeEnvironment.getApplication());
    }


    /**
     * Adds an 800 JPY record in the named book using the given category name; only these fields
     * are set.
     */
    private static void add(String book, String category) {
        AccRecord2 r = new AccRecord2();
        r.bookId = data().getBook(book).bookId;
        r.categoryName = category;
        r.currency = "JPY";
        r.value = 800;
        data().newOrUpdateRecord(r, true, 0);
    }

    /**
     * Reads the top row of the tag's category cursor into a record and closes the cursor, so the
     * caller holds a detached copy to change and write back.
     */
    private static CategoryRecord firstCategory(String tag) {
        Cursor c = data().getCategoryCursorByTag(data().getTagByName(null, tag).id, false);
        c.moveToFirst();
        CategoryRecord cat = new CategoryRecord(c);
        c.close();
        return cat;
    }

    private ShadowActivity.IntentForResult openEditor() {
        // Menu item 3 starts the selector in edit mode; the request is returned so a test can hand
        // main a result later.
        ShadowActivity.IntentForResult started = TestSupport.openMenu(main, 3);
        sel = Robolectric.buildActivity(CategorySelector2.class, started.intent).setup().get();
        return started;
    }

    /** 追加ボタンから新しいタグを作る。 */
    private void newTag(String name, int colour) {
        // Chooser item 0 is a new tag; the final check makes a rejected name fail here rather than
        // later.
        sel.findViewById(R.id.BAdd).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.tagName)).setText(name);
        pickColour(dlg, colour);
        dlg.findViewById(R.id.OK).performClick();
        assertTrue(groups().contains(name));
    }

    /**
     * An item click needs a view, so one is built from the grid's adapter for that position; pos
     * is passed as both position and id.
     */
    private static void pickColour(Dialog dlg, int pos) {
        GridView grid = dlg.findViewById(R.id.colorGrid);
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
    }

    private static void select(Spinner spinner, String name) {
        // Items are matched by toString; a missing name fails the test instead of leaving the
        // selection unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    private ExpandableListView list() {
        return sel.getExpandableListView();
    }

    /**
     * Tag names in adapter order, read from each group map's "TAG" entry.
     */
    private List<String> groups() {
        ExpandableListAdapter a = list().getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            names.add(((TagRecord) ((Map<?, ?>) a.getGroup(g)).get("TAG")).name);
        }
        return names;
    }

    /**
     * Category names of one tag, in adapter order; the group index comes from groups().
     */
    private List<String> children(String tag) {
        ExpandableListAdapter a = list().getExpandableListAdapter();
        int g = groups().indexOf(tag);
        List<String> names = new ArrayList<>();
        for (int c = 0; c < a.getChildrenCount(g); c++) {
            names.add(((CategoryRecord) ((Map<?, ?>) a.getChild(g, c)).get("CATEGORY")).name);
        }
        return names;
    }

    /** 画面に出した行のビュー。 */
    private View row(long packed) {
        ExpandableListView l = list();
        // A packed position is turned into a flat one, and setSelection plus idle scrolls and lays
        // it out; getChildAt needs the offset from the first visible row because off-screen rows
        // have no view.
        int flat = l.getFlatListPosition(packed);
        l.setSelection(flat);
        TestSupport.idle();
        return l.getChildAt(flat - l.getFirstVisiblePosition());
    }

    private View group(String tag) {
        return row(ExpandableListView.getPackedPositionForGroup(groups().indexOf(tag)));
    }

    private View child(String tag, String cat) {
        int g = groups().indexOf(tag);
        // Child rows get flat positions only while their group is expanded.
        if (!list().isGroupExpanded(g)) {
            list().expandGroup(g);
        }
        return row(ExpandableListView.getPackedPositionForChild(g, children(tag).indexOf(cat)));
    }

    private void click(View row) {
        ExpandableListView l = list();
        // performItemClick needs the flat position and id, both taken from the row view itself.
        int flat = l.getPositionForView(row);
        l.performItemClick(row, flat, l.getItemIdAtPosition(flat));
        TestSupport.idle();
    }

    /** 行を長押ししてコンテキストメニューのwhich番目を選ぶ。 */
    private void contextMenu(View row, int which) {
        // The long-press menu appears as an AlertDialog after idling; a second idle lets the
        // chosen action's list update settle.
        row.performLongClick();
        TestSupport.idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        TestSupport.idle();
    }
}
