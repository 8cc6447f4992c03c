/*
 * Repeats backup, restore and category export with Dropbox chosen as the storage, and checks
 * UploadService on its own. setUp points DropboxAPI.ROOT_PROPERTY at a fresh temporary folder, so
 * each upload can be checked as a file under it. DataActivityTest's setup and helpers are reused
 * through a held instance. DataActivity or FilePicker starts DropboxActivity for each transfer;
 * runDropbox waits for that request, runs it and returns its result, and only then can the caller
 * wait for the success dialog. link() stores the keys beforehand; backupGoesUpAfterLinking starts
 * unlinked instead.
 */
package jp.co.galdarel.AccountBookCore;

import static jp.co.galdarel.AccountBookCore.DataActivityTest.child;
import static jp.co.galdarel.AccountBookCore.DataActivityTest.clickOk;
import static jp.co.galdarel.AccountBookCore.DataActivityTest.pickItem;
import static jp.co.galdarel.AccountBookCore.DataActivityTest.returnTo;
import static jp.co.galdarel.AccountBookCore.DataActivityTest.text;
import static jp.co.galdarel.AccountBookCore.DataActivityTest.waitDialog;
import static jp.co.galdarel.AccountBookCore.DataActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.pririlix.dropbox.DropboxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

/**
 * The same jobs through Dropbox (the stand-in keeps the account in a local folder): DataActivity
 * uploads and downloads through DropboxActivity, FilePicker lists a Dropbox folder, and the
 * automatic backup goes up through UploadService.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * Holds the Dropbox root and local upload files; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File cloud;
    /**
     * Used only as a holder of fields and helpers; its setUp and tearDown are called by hand
     * because no runner drives it here.
     */
    private DataActivityTest t = new DataActivityTest();

    @Before
    public void setUp() throws Exception {
        cloud = tmp.newFolder("dropbox");
        // Set before the main screen starts and cleared in tearDown so it does not leak into other
        // tests.
        System.setProperty(DropboxAPI.ROOT_PROPERTY, cloud.getPath());
        t.setUp();
    }

    @After
    public void tearDown() {
        System.clearProperty(DropboxAPI.ROOT_PROPERTY);
        t.tearDown();
    }

    @Test
    public void backupGoesUpAfterLinking() {
        t.add("食費", 1200, 0);
        // Not linked yet, so runDropbox goes through sign-in; afterwards the account is linked and
        // the backup is a non-empty file under Backup.
        DataActivity act = dropboxJob(7);
        String name = text(act, R.id.NameEdit) + ".bak";
        act.findViewById(R.id.DoButton).performClick();
        runDropbox(act);
        waitDialog(act, R.string.CompletedSuccess);
        assertTrue(DropboxActivity.isLinked(act));
        assertTrue(new File(cloud, "Backup/" + name).length() > 0);
    }

    @Test
    public void restoreDownloadsBackupPickedInDropboxFolder() throws Exception {
        link();
        t.add("食費", 1200, 0);
        new File(cloud, "Backup").mkdirs();
        // The backup holding the 1200 total is written straight into the Dropbox folder; the 800
        // added next is what the restore must undo.
        AccData.backupDB(t.main, new File(cloud, "Backup/old.bak"));
        t.add("食費", 800, 0);

        DataActivity act = dropboxJob(8);
        act.findViewById(R.id.DirButton).performClick();
        FilePicker picker = child(act, FilePicker.class);
        // The picker calls DropboxActivity first to list the folder and again after OK, each run
        // handled before the result goes back.
        runDropbox(picker);
        pickItem(picker, "old.bak");
        clickOk();
        runDropbox(picker);
        returnTo(act, picker);
        assertEquals("old.bak", text(act, R.id.FileLabel));
        act.findViewById(R.id.DoButton).performClick();
        waitDialog(act, R.string.CompletedSuccess);

        assertEquals("￥1,200", text(t.restart(act), R.id.SumSpend));
    }

    @Test
    public void categoryExportIsUploaded() throws Exception {
        link();
        DataActivity act = dropboxJob(5);
        ((Spinner) act.findViewById(R.id.ModeSpinner)).setSelection(2);
        TestSupport.idle();
        String name = text(act, R.id.NameEdit) + ".csv";
        assertTrue(name, name.startsWith("category"));
        act.findViewById(R.id.DoButton).performClick();
        runDropbox(act);
        waitDialog(act, R.string.CompletedSuccess);
        String csv = new String(java.nio.file.Files.readAllBytes(new File(cloud, "CSV/" + name).toPath()), "Shift_JIS");
        assertTrue(csv, csv.startsWith("TagName,TagColor,isIncome,Category...") && csv.contains("\"食費\""));
    }

    @Test
    public void autoBackupGoesUpThroughUploadServiceKeepingNewest() throws Exception {
        link();
        // AutoBackupCount is stored as the string "2", the number of auto backups kept.
        PreferenceManager.getDefaultSharedPreferences(t.main).edit().putBoolean("autobackupDB", true)
                .putBoolean("UseAutoBackup", true).putString("AutoBackupCount", "2").commit();
        File dir = new File(cloud, "Backup");
        dir.mkdirs();
        // Two older auto backups and one book backup already exist; afterwards the oldest auto
        // file is gone, the newer one and the new upload remain, and the book file is untouched,
        // so three names are left.
        for (String n : new String[] { "auto000101-000000.bak", "auto000102-000000.bak", "book000101-000000.bak" }) {
            new File(dir, n).createNewFile();
        }
        // The broadcast is delivered by calling onReceive directly; the service it starts is then
        // built from that intent and run until it stops itself.
        new AccReceiver().onReceive(t.main, new Intent(t.main, AccReceiver.class));

        Intent start = shadowOf(t.main.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), start.getComponent().getClassName());
        ServiceController<UploadService> svc = Robolectric.buildService(UploadService.class, start).create()
                .startCommand(0, 1);
        waitFor(() -> shadowOf(svc.get()).isStoppedBySelf());
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(3, names.length);
        assertEquals("auto000102-000000.bak", names[0]);
        assertTrue(names[1].matches("auto\\d{6}-\\d{6}\\.bak") && new File(dir, names[1]).length() > 0);
        assertEquals("book000101-000000.bak", names[2]);
    }

    @Test
    public void uploadServiceStartedAgainWhileUploadingSendsBoth() throws Exception {
        link();
        File a = tmp.newFile("a.bak"), b = tmp.newFile("b.bak");
        ServiceController<UploadService> svc = Robolectric.buildService(UploadService.class, upload(a)).create()
                .startCommand(0, 1);
        File up = new File(cloud, "Backup/a.bak");
        // Polls up to 1000 times at 10 ms until the first upload appears, so the second start
        // arrives while the service is still running.
        for (int i = 0; i < 1000 && !up.exists(); i++) {
            Thread.sleep(10);
        }
        // Start id 2 while id 1 is still running; the service must send b.bak as well before
        // stopping itself.
        svc.withIntent(upload(b)).startCommand(0, 2);
        waitFor(() -> new File(cloud, "Backup/b.bak").exists() && shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(up.exists());
    }

    private Intent upload(File f) {
        // Each upload is a FilePair of local path and remote path under /Backup.
        return new Intent(t.main, UploadService.class).putExtra("EXTRA_FILES",
                new DropboxActivity.FilePair(f.getPath(), "/Backup/" + f.getName()));
    }

    /** The user linked Dropbox before. */
    private void link() {
        // The session's token constants are stored under the preference keys that mark Dropbox as
        // linked.
        PreferenceManager.getDefaultSharedPreferences(t.main).edit().putString("dbkey", AndroidAuthSession.TOKEN_KEY)
                .putString("dbsecret", AndroidAuthSession.TOKEN_SECRET).commit();
    }

    /** Opens DataActivity from the menu and chooses Dropbox as the storage. */
    private DataActivity dropboxJob(int item) {
        DataActivity act = t.open(item);
        ((Spinner) act.findViewById(R.id.StorageSpinner)).setSelection(1);
        TestSupport.idle();
        return act;
    }

    /**
     * Runs the DropboxActivity that from has started (it signs in first when not linked: the
     * sign-in screen returns to it) and hands its result back.
     */
    static void runDropbox(Activity from) {
        // The request may come from a worker thread, so this waits for it; peek leaves it in place
        // for the get below.
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
            return next != null && next.intent.getComponent().getClassName().equals(DropboxActivity.class.getName());
        });
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Read before the activity runs, since running it can link the account.
        boolean linked = DropboxActivity.isLinked(from);
        ActivityController<DropboxActivity> c = Robolectric.buildActivity(DropboxActivity.class, started.intent)
                .setup();
        if (!linked) {
            // Pausing and resuming stands for returning from the sign-in screen, which lets
            // DropboxActivity go on with the transfer.
            c.pause().resume();
        }
        // The transfer runs in the background, so the result is handed back only once
        // DropboxActivity has finished.
        waitFor(() -> c.get().isFinishing());
        returnTo(from, c.get());
    }
}
