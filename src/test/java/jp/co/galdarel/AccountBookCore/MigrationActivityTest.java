/*
 * Tests MigrationActivity's save and restore of the whole database through the AWS SDK, against an
 * AwsStandInServer listening on port 443 that is started and stopped around each test. Saving
 * uploads the database file to BUCKET under KEY. Restoring downloads that object, asks for
 * confirmation with its upload time, replaces the data and restarts the app through its launch
 * intent. Invalid logins must be rejected before any network call. The activity is reached from
 * AccountBook2's menu. press() enters the login, clicks a button and polls until the dialog that
 * ends the network work appears, and click() answers that dialog.
 */
package jp.co.galdarel.AccountBookCore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import awsstandin.AwsStandInServer;

/**
 * データ移行画面：AWS SDKで127.0.0.1:443のAwsStandInServer（S3とCognitoの代わり）に保存・復元する。
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MigrationActivityTest {
    private static final String BUCKET = "example-backup-bucket";
    private static final String USER = "taro@example.com";
    private static final String PASS = "pass"; // 4文字ちょうど
    /**
     * The object key the activity is expected to use: the MD5 of the user name followed by the
     * password.
     */
    private static final String KEY = Util.getMD5(USER + PASS);

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AwsStandInServer server;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before each test, and the server is bound to 443 so the SDK's HTTPS
        // endpoints reach it.
        TestSupport.mountStorage();
        server = new AwsStandInServer();
        server.start(443);
    }

    @After
    public void tearDown() {
        // The data is closed before the server stops, and the next test reopens it.
        TestSupport.closeData();
        server.stop();
    }

    @Test
    public void saveStoresDatabaseAndRemembersLogin() throws Exception {
        AccountBook2 main = TestSupport.startMain();
        MigrationActivity m = open(main);
        AlertDialog done = press(m, USER, PASS, R.id.save);
        assertEquals(m.getString(R.string.migrate_save_success), shadowOf(done).getMessage().toString());
        // The uploaded object must be byte-for-byte the database file.
        assertArrayEquals(Files.readAllBytes(new File(AccData.getDBPath(ctx)).toPath()), server.getObject(BUCKET, KEY));
        // The default value is PASS, so this fails both when the preference is missing and when it
        // holds the password as plain text.
        assertNotEquals(PASS, PreferenceManager.getDefaultSharedPreferences(ctx).getString("migratePass", PASS));

        click(done, DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog only finishes the screen and starts nothing.
        assertTrue(m.isFinishing());
        assertNull(shadowOf(m).getNextStartedActivity());
        // A second visit prefills the remembered user and password.
        MigrationActivity again = open(main);
        assertEquals(USER, text(again, R.id.login_name));
        assertEquals(PASS, text(again, R.id.login_password));
    }

    @Test
    public void restoreOnFreshDatabaseRestartsOnSavedRecords() throws Exception {
        TestSupport.startMain();
        AccData data = AccData.getInstance(ctx);
        AccRecords.AccRecord2 rec = new AccRecords.AccRecord2();
        rec.value = 1234;
        rec.categoryName = "朝食";
        rec.currency = "JPY";
        rec.bookId = data.getDefaultBook().bookId;
        data.newOrUpdateRecord(rec, true, 0);
        // The data is closed so the database file is complete before its bytes are uploaded.
        TestSupport.closeData();
        // Upload time is bracketed by before and after because the confirmation shows the object's
        // time to the minute, and the upload may cross a minute boundary.
        long before = System.currentTimeMillis();
        server.putObject(BUCKET, KEY, Files.readAllBytes(new File(AccData.getDBPath(ctx)).toPath()));
        long after = System.currentTimeMillis();
        // The database and preferences are wiped so the app starts empty and holds no remembered
        // login.
        AccData.clearDB(ctx);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();

        AccountBook2 fresh = TestSupport.startMain();
        assertEquals(0, fresh.getCurCusor().getCount());
        MigrationActivity m = open(fresh);
        AlertDialog confirm = press(m, USER, PASS, R.id.restore);
        String msg = shadowOf(confirm).getMessage().toString();
        // Either minute is accepted. For example, with before at 10:59:59.9 and after at
        // 11:00:00.1, the message may show 10:59 or 11:00.
        assertTrue(msg, msg.equals(confirmation(m, before)) || msg.equals(confirmation(m, after)));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(m.getString(R.string.migrate_restore_success), shadowOf(done).getMessage().toString());
        click(done, DialogInterface.BUTTON_POSITIVE);

        // アプリの起動Intentで起動し直す
        Intent launch = shadowOf(m).getNextStartedActivity();
        // The restart must use the same component as the package's launch intent.
        assertEquals(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).getComponent(),
                launch.getComponent());
        // The launch activity is built first, and AccountBook2 is then built from the intent it
        // starts.
        jp.co.galdarel.AccountBook.AccountBookPro pro = Robolectric
                .buildActivity(jp.co.galdarel.AccountBook.AccountBookPro.class, launch).setup().get();
        AccountBook2 main = Robolectric.buildActivity(AccountBook2.class, shadowOf(pro).getNextStartedActivity())
                .setup().get();
        TestSupport.waitForLoad(main);
        // The restored data holds the single 1234 record saved before the wipe.
        assertEquals(1, main.getCurCusor().getCount());
        assertEquals(1234, AccData.getInstance(ctx).getTotalSpend(), 0);
    }

    @Test
    public void badLoginCallsNothingAndMissingBackupShowsError() throws Exception {
        AccountBook2 main = TestSupport.startMain();
        MigrationActivity m = open(main);
        Dialog menu = ShadowDialog.getLatestDialog();
        // The first login has no "@" in the user name. The second has a three-character password.
        String[][] bad = { { "taro.example.com", PASS }, { USER, "abc" } };
        for (String[] login : bad) {
            // Toasts are reset so that each login counts only its own two toasts.
            ShadowToast.reset();
            enter(m, login[0], login[1], R.id.save);
            enter(m, login[0], login[1], R.id.restore);
            assertEquals(m.getString(R.string.migrate_username_error), ShadowToast.getTextOfLatestToast());
            // Each login produces exactly two toasts, one from save and one from restore, both
            // with the user-name error.
            assertEquals(2, ShadowToast.shownToastCount());
        }
        // No dialog appeared after the menu, so neither button started any network work.
        assertTrue(ShadowDialog.getLatestDialog() == menu);
        // The SDK's auth preference file stays empty, and no user name was remembered.
        assertTrue(ctx.getSharedPreferences("com.amazonaws.android.auth", 0).getAll().isEmpty());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(ctx).getString("migrateUser", ""));

        // This login is valid, but the server holds no object under KEY, so the restore ends in
        // the error dialog.
        AlertDialog error = press(m, USER, PASS, R.id.restore);
        assertEquals(m.getString(R.string.migrate_restore_error), shadowOf(error).getMessage().toString());
        click(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    private static MigrationActivity open(AccountBook2 main) {
        // Menu item 9 is opened through TestSupport, which returns the intent main started.
        Intent intent = TestSupport.openMenu(main, 9).intent;
        shadowOf(main).getNextStartedActivity(); // 同じ起動の記録を消し、再起動のIntentだけが残るようにする
        return Robolectric.buildActivity(MigrationActivity.class, intent).setup().get();
    }

    private static String confirmation(Context c, long time) {
        // Builds the confirmation text for a given time, formatted to the minute in the same
        // pattern as the message.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(time));
        return c.getString(R.string.migrate_restore_confirmation_message, date);
    }

    private static String text(MigrationActivity m, int id) {
        return ((EditText) m.findViewById(id)).getText().toString();
    }

    private static void enter(MigrationActivity m, String user, String pass, int button) {
        ((EditText) m.findViewById(R.id.login_name)).setText(user);
        ((EditText) m.findViewById(R.id.login_password)).setText(pass);
        m.findViewById(button).performClick();
        TestSupport.idle();
    }

    /** 入力してボタンを押し、通信の終わりに出るダイアログを待つ。 */
    private static AlertDialog press(MigrationActivity m, String user, String pass, int button) throws Exception {
        // The dialog shown before the click is remembered so that press() does not return it.
        Dialog prev = ShadowDialog.getLatestDialog();
        enter(m, user, pass, button);
        // The network work runs off the test thread, so press() polls in real time for up to 60
        // seconds. Each round idles the main looper and then sleeps 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            TestSupport.idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // A ProgressDialog shown during the request is skipped, and so is any dialog already
            // dismissed. If no dialog ever appeared, d and prev are both null and the loop keeps
            // waiting.
            if (d != prev && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog");
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestSupport.idle();
    }
}
