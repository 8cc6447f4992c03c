/*
 * Tests ImportExport2's CSV import and export against the records and tags of a DataActivityTest
 * fixture. Each test writes its own CSV to t.csv in the activity's cache directory, runs one
 * import or export call, and then reads the database back through cursors. The cases cover an
 * export that is edited and re-imported by id, a file missing a required column, tag creation from
 * record rows, the tag-and-category file, and export with storage unmounted. The fixture supplies
 * the activity and AccData, so its setUp and tearDown must bracket every test.
 */
package jp.co.galdarel.AccountBookCore;

import static jp.co.galdarel.AccountBookCore.DataActivityTest.csv;
import static jp.co.galdarel.AccountBookCore.DataActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The CSV rules DataActivity's jobs rest on: ids, tags and the category file. */
@RunWith(RobolectricTestRunner.class)
public class ImportExport2Test {
    /**
     * The fixture is an ordinary object here rather than a runner-managed test, so its setUp and
     * tearDown are called by hand.
     */
    private final DataActivityTest t = new DataActivityTest();
    private ImportExport2 ie;
    private File file;

    @Before
    public void setUp() {
        t.setUp();
        // The importer is built on the fixture's activity and data, with a Handler on the test
        // thread's looper.
        ie = new ImportExport2(t.main, new Handler(), t.data);
        file = new File(t.main.getCacheDir(), "t.csv");
    }

    @After
    public void tearDown() {
        t.tearDown();
    }

    @Test
    public void exportOfAllRecordsImportsBackByIdAndUnknownIdsAreAdded() throws Exception {
        t.add("食費", 1200, 0);
        t.add("家賃", 5000, -70);
        assertTrue(ie.exportCsvToSD(false, file.getPath()));
        // The export is read as Shift_JIS. Replacing "1200.0" with "700.0" changes the first
        // record's amount but keeps its id, so a correct import must update that record instead of
        // adding a new one.
        String text = new String(Files.readAllBytes(file.toPath()), "Shift_JIS").replace("1200.0", "700.0");
        // The appended row's id "_1" is not among the exported ones, so it must become a new
        // record.
        Files.write(file.toPath(), (text + row("_1", "外食", "", 50)).getBytes("Shift_JIS"));

        // The two exported records were 1200 and 5000. Afterwards there are exactly three values,
        // 50, 700 and 5000: the 1200 record was overwritten with 700, and only the _1 row was
        // added.
        assertTrue(ie.ImportCsvFromSD(file.getPath(), true));
        // values() sorts numerically, so the cursor's order does not affect this comparison.
        assertEquals("[50.0, 700.0, 5000.0]", values().toString());
    }

    @Test
    public void importWithoutMandatoryColumnAddsNothing() throws Exception {
        // The file is written in the platform charset. Its header lists only these five columns,
        // so the import must return false and store nothing.
        Files.write(file.toPath(), "Category,isIncome,Currency,ExchangeRate,Date\r\n食費,0,JPY,1,2024-01-01\r\n".getBytes());
        assertFalse(ie.ImportCsvFromSD(file.getPath(), false));
        assertEquals(0, values().size());
    }

    @Test
    public void namedTagIsCreatedWithItsColourAndBlankOnesAddNoTag() throws Exception {
        AccRecords.BookRecord book = t.data.getDefaultBook();
        int before = tagNames().size();
        // One row names the tag 旅行 and the other leaves the tag blank.
        csv(file, row("", "航空券", "旅行", 100), row("", "外食", "", 200));
        assertTrue(ie.ImportCsvFromSD(file.getPath(), false));

        AccRecords.TagRecord tag = t.data.getTagByName(book, "旅行");
        assertNotNull(tag);
        // The tag's colour comes from whatever row() writes for a named tag.
        assertEquals(Color.parseColor("#123456"), tag.color);
        // Only one tag is added, so the blank-tag row created none.
        assertEquals(before + 1, tagNames().size());
        assertFalse(tagNames().contains(""));
    }

    @Test
    public void categoryFileCreatesOrUpdatesTagsWithTheirCategories() throws Exception {
        AccRecords.BookRecord book = t.data.getDefaultBook();
        int food = t.data.getTagByName(book, "食費").id;
        // The first line is a header. Each later row holds a quoted tag name, a colour, an
        // isIncome flag and then any number of quoted categories. 趣味 is new and 食費 already exists.
        Files.write(file.toPath(), ("TagName,TagColor,isIncome,Category...\r\n\"趣味\",#00ff00,0,\"盆栽\",\"切手\"\r\n"
                + "\"食費\",green,0,\"おやつ\"\r\n").getBytes("Shift_JIS"));
        assertTrue(ie.ImportCategoryCsvFromSD(file.getPath()));

        AccRecords.TagRecord hobby = t.data.getTagByName(book, "趣味");
        // "#00ff00" parses to the same int as Color.GREEN.
        assertEquals(Color.GREEN, hobby.color);
        assertEquals("[盆栽, 切手]", categories(hobby.id).toString());
        AccRecords.TagRecord food2 = t.data.getTagByName(book, "食費");
        // The existing 食費 tag is updated in place. It keeps its id, its colour reads #404040
        // rather than the row's "green", and it gains the category おやつ.
        assertEquals(food, food2.id);
        assertEquals(Color.parseColor("#404040"), food2.color);
        assertTrue(categories(food).contains("おやつ"));

        // This one-line file has no header row, and the import must then report failure.
        Files.write(file.toPath(), "\"趣味\",#00ff00,0,\"本\"\r\n".getBytes("Shift_JIS"));
        assertFalse(ie.ImportCategoryCsvFromSD(file.getPath()));
    }

    @Test
    public void categoryExportWithoutStorageFails() {
        // Unmounting external storage makes the category export return false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(new ImportExport2(t.main, new Handler(), t.data).exportCategoryCsvToSD());
    }

    /**
     * Collects the amount of every record as a string, sorted by numeric value. For example 700.0,
     * 50.0 and 5000.0 come back as [50.0, 700.0, 5000.0].
     */
    private List<String> values() {
        List<String> v = new ArrayList<>();
        Cursor c = t.data.getAllRecords();
        while (c.moveToNext()) {
            v.add(String.valueOf(new AccRecords.AccViewRecord(c).value));
        }
        c.close();
        Collections.sort(v, (a, b) -> Double.compare(Double.parseDouble(a), Double.parseDouble(b)));
        return v;
    }

    private List<String> tagNames() {
        AccRecords.BookRecord b = t.data.getDefaultBook();
        // When the default book is a group, tags are read from its first aggregated book instead.
        if (b.isGroup) {
            b = t.data.getBook(b.aggrigateBooks.get(0));
        }
        List<String> names = new ArrayList<>();
        Cursor c = t.data.getSortedTagCursor(b.bookId);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("tagname")));
        }
        c.close();
        return names;
    }

    /**
     * Names of the categories under one tag, in the cursor's order.
     */
    private List<String> categories(int tagId) {
        List<String> names = new ArrayList<>();
        Cursor c = t.data.getCategoryCursorByTag(tagId, false);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }
}
