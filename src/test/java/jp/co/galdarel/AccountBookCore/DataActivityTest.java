/*
 * Tests DataActivity's CSV export (menu item 5), CSV import (6), backup (7) and restore (8)
 * against the SD card under Robolectric. Each test opens the activity from AccountBook2's menu and
 * picks a folder or file in FilePicker, which is built from DataActivity's request and whose
 * result is handed back by hand. It then presses DoButton and waits for the success dialog posted
 * when the job ends on another thread. For jobs that change the data, OK on that dialog leads
 * through restart to a fresh main screen whose SumSpend total is checked. DropboxTest reuses the
 * static helpers and an instance of this class.
 */
package jp.co.galdarel.AccountBookCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * DataActivity on the SD card, started from the main screen's menu: CSV export and import through
 * FilePicker, backup and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {
    /**
     * Replaced by restart, which also refreshes data; package-private so DropboxTest can read both
     * through its instance.
     */
    AccountBook2 main;
    AccData data;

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

    @Test
    public void exportFilteredRecordsIntoPickedFolder() throws Exception {
        // One spending today and one 70 days back; with the mode at spinner position 1 the file
        // holds only 食費, as the final assertion checks.
        add("食費", 1200, 0);
        add("家賃", 5000, -70);
        File dir = new File(Environment.getExternalStorageDirectory(), "Export");
        dir.mkdirs();
        DataActivity act = open(5);
        act.findViewById(R.id.DirButton).performClick();
        FilePicker picker = child(act, FilePicker.class);
        // Two steps up from where the picker opens reach the folder holding Export, which is
        // listed with brackets as "[Export]".
        String up = act.getString(R.string.parentFolder);
        pickItem(picker, up);
        pickItem(picker, up);
        pickItem(picker, "[Export]");
        picker.findViewById(R.id.PickDirButton).performClick();
        // PickDirButton brings up a confirmation dialog that must be accepted before the picker
        // finishes.
        clickOk();
        returnTo(act, picker);
        assertEquals("/Export", text(act, R.id.DirLabel));
        ((Spinner) act.findViewById(R.id.ModeSpinner)).setSelection(1);
        TestSupport.idle();
        String name = text(act, R.id.NameEdit);
        act.findViewById(R.id.DoButton).performClick();
        waitDialog(act, R.string.CompletedSuccess);

        // The file name is whatever NameEdit proposed, plus ".csv"; it is read back as Shift_JIS.
        String csv = new String(Files.readAllBytes(new File(dir, name + ".csv").toPath()), Charset.forName("Shift_JIS"));
        assertTrue(csv, csv.contains("食費") && !csv.contains("家賃"));
    }

    @Test
    public void importAddsRecordsFromPickedFile() throws Exception {
        add("食費", 1000, 0);
        // Two rows with blank id and tag, in the backup folder the picker opens on.
        csv(new File(AccData.getBackupDir(main), "in.csv"), row("", "外食", "", 300), row("", "外食", "", 200));
        DataActivity act = open(6);
        act.findViewById(R.id.DirButton).performClick();
        FilePicker picker = child(act, FilePicker.class);
        pickItem(picker, "in.csv");
        clickOk();
        returnTo(act, picker);
        assertEquals("in.csv", text(act, R.id.FileLabel));
        ((Spinner) act.findViewById(R.id.ModeSpinner)).setSelection(1);
        act.findViewById(R.id.DoButton).performClick();
        waitDialog(act, R.string.CompletedSuccess);

        // 1000 already stored plus 300 and 200 imported gives ￥1,500, so the rows were added
        // beside the existing record.
        assertEquals("￥1,500", text(restart(act), R.id.SumSpend));
    }

    @Test
    public void backupThenRestoreChosenBackup() throws Exception {
        add("食費", 1200, 0);
        DataActivity act = open(7);
        // The backup file is named from NameEdit plus ".bak" and is expected in getBackupDir.
        String name = text(act, R.id.NameEdit) + ".bak";
        act.findViewById(R.id.DoButton).performClick();
        waitDialog(act, R.string.CompletedSuccess);
        assertTrue(new File(AccData.getBackupDir(main), name).exists());
        main = restart(act);
        // Added after the backup, so a successful restore brings the total back from 2000 to 1200.
        add("食費", 800, 0);

        act = open(8);
        act.findViewById(R.id.DirButton).performClick();
        FilePicker picker = child(act, FilePicker.class);
        pickItem(picker, name);
        clickOk();
        returnTo(act, picker);
        act.findViewById(R.id.DoButton).performClick();
        waitDialog(act, R.string.CompletedSuccess);

        assertEquals("￥1,200", text(restart(act), R.id.SumSpend));
    }

    @Test
    public void untickedAutoBackupStaysOff() {
        // With both flags on the box starts ticked; after one click a newly opened DataActivity
        // shows it unticked, so the change was stored.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("enableTimer", true)
                .putBoolean("UseAutoBackup", true).commit();
        CheckBox box = (CheckBox) open(7).findViewById(R.id.AutobackupCheck);
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(((CheckBox) open(7).findViewById(R.id.AutobackupCheck)).isChecked());
    }

    // ---- helpers ----

    /** OK on the success dialog restarts the app through its launcher; the main screen comes up again. */
    AccountBook2 restart(DataActivity act) {
        clickOk();
        android.content.Intent launch = shadowOf(act).getNextStartedActivity();
        // The relaunch targets AccountBookPro and the old screen finishes; a new main screen and
        // AccData are then taken.
        assertEquals(jp.co.galdarel.AccountBook.AccountBookPro.class.getName(), launch.getComponent().getClassName());
        assertTrue(act.isFinishing());
        main = TestSupport.startMain();
        data = AccData.getInstance(main);
        return main;
    }

    /**
     * Column order of the import file; row() fills every column in this order.
     */
    static final String HEADER = "_ID,Category,Tag,TagColor,isIncome,isCredit,Currency,ExchangeRate,Value,"
            + "ValueInYourCurrency,Date,Memo,PhotoLinks,TransactionMode,TransactionPairBook,TransactionId,BookName";

    /** One CSV row of a spending dated today in yen. */
    static String row(String id, String category, String tag, double value) {
        // Value is written twice, for Value and ValueInYourCurrency, since the rate is 1; the date
        // is today's in the database format.
        return id + "," + category + "," + tag + ",#123456,0,0,JPY,1," + value + "," + value + ","
                + Util.formatDBDate(Calendar.getInstance()) + ",,,Normal,,,";
    }

    static void csv(File f, String... rows) throws Exception {
        // CRLF line endings and Shift_JIS bytes, matching how the export is read back.
        Files.write(f.toPath(), (HEADER + "\r\n" + String.join("\r\n", rows) + "\r\n").getBytes("Shift_JIS"));
    }


    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Adds a spending record to the default book, days from today. */
    AccRecords.AccRecord2 add(String category, double value, int days) {
        AccRecords.AccRecord2 r = new AccRecords.AccRecord2();
        AccRecords.BookRecord b = data.getDefaultBook();
        // A group book has no records of its own, so its first aggregated book receives the
        // record.
        r.bookId = b.isGroup ? b.aggrigateBooks.get(0) : b.bookId;
        r.categoryName = category;
        r.currency = b.currencyCode;
        r.rate = 1;
        r.value = value;
        r.date = Calendar.getInstance();
        // Negative days give past dates, as in the export test's -70.
        r.date.add(Calendar.DATE, days);
        data.newOrUpdateRecord(r, true, 0);
        return r;
    }

    DataActivity open(int item) {
        // The activity is built from the intent the menu started, so it sees the same extras as
        // when run normally.
        ShadowActivity.IntentForResult started = TestSupport.openMenu(main, item);
        return Robolectric.buildActivity(DataActivity.class, started.intent).setup().get();
    }

    /** Starts the activity that from has asked for, as the system would. */
    static <T extends Activity> T child(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Fails if from asked for a different activity than expected.
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    static void returnTo(Activity parent, Activity child) {
        // The child must have finished; its own intent stands in as the request, and idling lets
        // the parent act on the result.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        TestSupport.idle();
    }

    static void pickItem(FilePicker picker, String label) {
        ListAdapter a = picker.getListAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i).toString().equals(label)) {
                // A null view is enough for the picker's item handler here; a missing label fails,
                // showing the folder in CurrentDir.
                picker.getListView().performItemClick(null, i, i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError(label + " not listed in " + text(picker, R.id.CurrentDir));
    }

    static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Waits for the result dialog of a job run on a worker thread. */
    static void waitDialog(Activity a, int message) {
        String want = a.getString(message);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // getMessage may be null, and String.valueOf turns it into a string that fails the
            // comparison instead of throwing.
            return d instanceof AlertDialog && d.isShowing()
                    && want.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
    }

    /** Runs the main looper until done holds (work on other threads may take a while). */
    static void waitFor(java.util.function.BooleanSupplier done) {
        // Gives up after 20 seconds; each pass idles the main looper so posted results run, then
        // sleeps 20 ms for worker threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            TestSupport.idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
