/*
 * Robolectric tests for the reminder alarm and the automatic backup that AccReceiver runs when
 * that alarm fires. They cover arming the daily alarm from the record editor and from settings,
 * re-arming it after boot or clock changes, the notification and the reminder list it opens, and
 * backups that follow the interval, count and failure rules. Settings are passed through the
 * default SharedPreferences. Every test mounts storage first and closes the data afterwards.
 */
package jp.co.galdarel.AccountBookCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test arranges its preferences and records, then drives the app the way the system would: by
 * broadcasts, fired alarms or direct onReceive calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {
    /**
     * Robolectric application: the source of system services and default preferences for every
     * helper below.
     */
    private Application app;

    @Before
    public void setUp() {
        // Storage is mounted before the application is fetched, since the backup tests create
        // files under the external storage directory.
        TestSupport.mountStorage();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestSupport.closeData();
    }


    /**
     * The AlarmManager shadow lets a test list, peek at and fire alarms without real time passing.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
    }

    /**
     * Returns every notification posted so far, so tests can count them or read the first one.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * commit writes synchronously, so a receiver called on the next line already sees the value.
     */
    private void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** 予定日dayOffset日後のリマインダー付き記録を作る。 */
    private void reminderRecord(int dayOffset, String category) {
        AccData d = AccData.getInstance(app);
        AccRecords.AccRecord2 r = new AccRecords.AccRecord2();
        r.bookId = d.getDefaultRealBook().bookId;
        r.currency = d.getDefaultRealBook().currencyCode;
        r.categoryName = category;
        r.value = 100;
        r.reminder = true;
        // Moves the due date dayOffset days forward from the date the new record starts with: 0 is
        // today, 1 is tomorrow.
        r.date.add(Calendar.DATE, dayOffset);
        d.newOrUpdateRecord(r, true, 0);
    }

    /**
     * Follows the alarm from start to end: the editor's reminder button arms it, a saved reminder
     * record gives one notification, and tapping that notification opens the reminder list.
     */
    @Test
    public void reminderButtonArmsAlarmWhoseNotificationOpensReminderList() {
        AccountBook2 main = TestSupport.startMain();
        main.findViewById(R.id.addButton).performClick();
        ShadowActivity.IntentForResult ed = shadowOf(main).getNextStartedActivityForResult();
        // The editor is built from the intent that main started, so it gets the same extras as a
        // real launch.
        RecordEditor2 editor = Robolectric.buildActivity(RecordEditor2.class, ed.intent).setup().get();
        editor.findViewById(R.id.Reminder).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The alarm is captured before the record is saved and is fired later, so the notification
        // reflects the saved record.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // With no RemindTime set here, the alarm goes off at 8 o'clock and repeats every day.
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        editor.findViewById(R.id.Button05).performClick();
        ((TextView) editor.findViewById(R.id.RECategoryText)).setText("歯医者");
        editor.findViewById(R.id.REcommit).performClick();
        // Hands the editor's result back to main the way the framework would after the editor
        // finishes.
        TestSupport.returnResult(main, ed, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        alarms().fireAlarm(alarm);
        TestSupport.idle();
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        // The count "1" in the title matches the one reminder record saved above.
        assertEquals("1件の予定があります", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("VIEW_REMINDER", tap.getAction());
        // The list fills only after waitForLoad, so its adapter is read after that call.
        AccountBook2 reminders = Robolectric.buildActivity(AccountBook2.class, tap).setup().get();
        TestSupport.waitForLoad(reminders);
        assertEquals(app.getString(R.string.Reminder),
                ((TextView) reminders.findViewById(R.id.periodTitle)).getText().toString());
        ListView lv = (ListView) reminders.findViewById(android.R.id.list);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("歯医者", ((TextView) row.findViewById(R.id.RViewCategory)).getText().toString());
    }

    /**
     * With RemindTime "21", each of the three broadcasts must leave exactly one alarm at 21
     * o'clock.
     */
    @Test
    public void bootAndTimeChangesArmAlarmAgain() {
        pref("RemindTime", "21");
        String[] actions = { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED };
        for (String action : actions) {
            // The alarm is cancelled and lastBackup reset on every pass, so each assertion shows
            // what that one broadcast did.
            AccReceiver.cancelAlarm(app);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastBackup", 123).commit();
            app.sendBroadcast(new Intent(action));
            TestSupport.idle();
            List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
            // The action string is the assertion message, which names the broadcast that failed.
            assertEquals(action, 1, armed.size());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(armed.get(0).getTriggerAtMs());
            assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
            // 再起動では最後のバックアップ時刻はそのまま、時刻の変更では0に戻す
            assertEquals(action == actions[0] ? 123 : 0,
                    PreferenceManager.getDefaultSharedPreferences(app).getLong("lastBackup", -1));
        }
    }

    /**
     * Cancelling the editor's enable dialog leaves no alarm and enableTimer false; accepting the
     * same offer from settings arms one alarm and sets both flags.
     */
    @Test
    public void enableDialogCancelKeepsAlarmOffAndOkFromSettingsArmsIt() {
        TestSupport.startMain();
        RecordEditor2 editor = Robolectric.buildActivity(RecordEditor2.class).setup().get();
        editor.findViewById(R.id.Reminder).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enableTimer", false));

        AccPreference settings = Robolectric.buildActivity(AccPreference.class).setup().get();
        android.preference.CheckBoxPreference backup =
                (android.preference.CheckBoxPreference) settings.findPreference("UseAutoBackup");
        // Calling the change listener directly stands in for ticking the box; the box ends up
        // checked only after OK.
        backup.getOnPreferenceChangeListener().onPreferenceChange(backup, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(backup.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enableTimer", false));
    }

    /**
     * With interval 2 and count 2, a backup one day old is skipped, a backup three days old is
     * made and the oldest files are pruned, and turning UseAutoBackup off stops backups.
     */
    @Test
    public void alarmBacksUpOnlyAfterIntervalKeepingAutoBackupCount() throws Exception {
        AccData.getInstance(app);
        File dir = new File(Environment.getExternalStorageDirectory() + app.getString(R.string.SD_BACKUP_DIR));
        dir.mkdirs();
        long now = System.currentTimeMillis();
        // i = 1, 2, 3 gives files 9, 8 and 7 days old, so auto240101 is the oldest and auto240103
        // the newest.
        for (int i = 1; i <= 3; i++) {
            File f = new File(dir, "auto24010" + i + "-000000.bak");
            f.createNewFile();
            f.setLastModified(now - (10 - i) * AlarmManager.INTERVAL_DAY);
        }
        pref("AutoBackupInterval", "2");
        pref("AutoBackupCount", "2");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastBackup", now - AlarmManager.INTERVAL_DAY)
                .commit();
        // An Intent with no action is handed straight to onReceive, which these tests use as an
        // alarm run.
        new AccReceiver().onReceive(app, new Intent());
        // One day since lastBackup is less than the 2-day interval, so no file is added.
        assertEquals(3, dir.list().length);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("lastBackup", now - 3 * AlarmManager.INTERVAL_DAY).commit();
        new AccReceiver().onReceive(app, new Intent());
        String[] names = dir.list();
        Arrays.sort(names);
        // Three days exceeds the interval: one new file is written and the two oldest are removed,
        // so 3 + 1 − 2 = 2 files are left.
        assertEquals(2, names.length);
        assertEquals("auto240103-000000.bak", names[0]);
        assertTrue(names[1], names[1].matches("auto[0-9]{6}-[0-9]{6}\\.bak") && !names[1].startsWith("auto2401"));
        long last = PreferenceManager.getDefaultSharedPreferences(app).getLong("lastBackup", 0);
        // After a backup, lastBackup is about ten minutes before now, within one minute either
        // way.
        assertTrue(Math.abs(now - 10 * 60 * 1000 - last) < 60 * 1000);

        // lastBackup 0 would be overdue, so the unchanged count shows that the disabled flag alone
        // stopped the backup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseAutoBackup", false)
                .putLong("lastBackup", 0).commit();
        new AccReceiver().onReceive(app, new Intent());
        assertEquals(2, dir.list().length);
    }

    /** バックアップ先に書けなければ最後のバックアップ時刻を進めず、複写元がなければ複写は失敗を返す。 */
    @Test
    public void backupThatCannotBeWrittenIsNotCountedAsDone() throws Exception {
        AccData.getInstance(app);
        File dir = new File(Environment.getExternalStorageDirectory() + app.getString(R.string.SD_BACKUP_DIR));
        assertTrue(dir.createNewFile()); // フォルダの名前でファイルがある
        // lastBackup 0 means a backup is due on this run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastBackup", 0).commit();
        new AccReceiver().onReceive(app, new Intent());
        // The backup folder path is a plain file, so the write fails and lastBackup is left at 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastBackup", -1));
        try {
            // A missing source has to raise IOException and must not leave a partial destination
            // file.
            Util.copyFile(new File(app.getCacheDir(), "none.bak"), new File(app.getCacheDir(), "copy.bak"));
            fail();
        } catch (IOException e) {
            assertFalse(new File(app.getCacheDir(), "copy.bak").exists());
        }
    }

    /**
     * RemindDate picks the reminders to notify about: "day" takes today's, "prevDay" takes
     * tomorrow's, and "both" takes the two together; the record two days ahead never counts.
     */
    @Test
    public void remindDateChoosesTodayTomorrowOrBoth() {
        TestSupport.startMain();
        // Auto backup is turned off so these receiver runs deal only with reminders.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("UseAutoBackup", false).commit();
        reminderRecord(1, "明日の分");
        new AccReceiver().onReceive(app, new Intent());
        // With RemindDate unset, a record due only tomorrow posts no notification.
        assertTrue(notifications().isEmpty());
        reminderRecord(0, "今日の分");
        reminderRecord(2, "明後日の分");
        // Each case is the setting, the expected count and text the body must contain; "both"
        // gives 2 and its body contains "...".
        String[][] cases = { { "day", "1", "今日の分" }, { "prevDay", "1", "明日の分" }, { "both", "2", "..." } };
        for (String[] c : cases) {
            pref("RemindDate", c[0]);
            new AccReceiver().onReceive(app, new Intent());
            Notification n = notifications().get(0);
            assertEquals(c[0], c[1] + "件の予定があります", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            assertTrue(text, text.contains(c[2]));
        }
    }
}
