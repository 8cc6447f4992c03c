/*
 * Exercises the settings activity the way the main screen opens it. setUp starts main, opens the
 * menu entry that starts AccPreference, and builds AccPreference from the started intent. Tests
 * then tap preference rows through the list adapter and answer the dialogs that come up. Effects
 * are checked in shared preferences, the alarm manager, Dropbox link state, and AccountBookPro's
 * login gate. One test hands the settings result back to main through the same intent, then reads
 * the results there: layout, calendar labels, period filter, CSV export and a reminder
 * notification.
 */
package jp.co.galdarel.AccountBookCore;

import static jp.co.galdarel.AccountBookCore.DataActivityTest.clickOk;
import static jp.co.galdarel.AccountBookCore.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pririlix.dropbox.DropboxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import jp.co.galdarel.AccountBook.AccountBookPro;

/**
 * The settings screen as the main screen's menu opens it: password, auto backup and its alarm,
 * Dropbox link and unlink, and the preferences the other screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class AccPreferenceTest {
    /**
     * Fresh for each test: the main screen, the intent it started for the settings menu entry, and
     * the settings activity built from that intent.
     */
    private AccountBook2 main;
    private ShadowActivity.IntentForResult started;
    private AccPreference p;

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        main = TestSupport.startMain();
        // 10 is the menu entry that starts settings here. The returned intent both builds
        // AccPreference below and later carries its result back to main.
        started = TestSupport.openMenu(main, 10);
        p = Robolectric.buildActivity(AccPreference.class, started.intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        TestSupport.closeData();
    }

    @Test
    public void passwordSetChangedAndErased() {
        // Turning the check on brings up a dialog without an old-password field. A wrong old
        // password, 0000, gives the PwError toast and keeps 1234, which the successful 1234 to
        // 5678 change that follows shows.
        click("PasswordCheck");
        password(null, "1234", "1234");
        assertTrue(checked("PasswordCheck"));
        click("PasswordPref");
        password("0000", "5678", "5678");
        assertEquals(p.getString(R.string.PwError), ShadowToast.getTextOfLatestToast());
        click("PasswordPref");
        password("1234", "5678", "5678");
        assertTrue(checked("PasswordCheck"));

        // Drains every activity already recorded as started, so the checks after the wrong
        // password see only what AccountBookPro starts.
        while (shadowOf(p).getNextStartedActivity() != null) {
        }
        // With a password set, AccountBookPro shows the login dialog instead of opening main. The
        // old 1234 starts nothing, and only the current 5678 starts AccountBook2.
        AccountBookPro pro = Robolectric.buildActivity(AccountBookPro.class).setup().get();
        password("1234", null, null);
        assertNull(shadowOf(pro).getNextStartedActivity());
        password("5678", null, null);
        assertEquals(AccountBook2.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());

        // Unchecking also asks for the current password. Once it is cleared, AccountBookPro goes
        // straight to AccountBook2 with no dialog.
        click("PasswordCheck");
        password("5678", null, null);
        assertFalse(checked("PasswordCheck"));
        pro = Robolectric.buildActivity(AccountBookPro.class).setup().get();
        assertEquals(AccountBook2.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoBackupArmsTheAlarmAtRemindTime() {
        // The hour is chosen before auto backup is enabled, so the alarm armed on enabling fires
        // at hour 21 and repeats every day.
        choose("RemindTime", "21");
        click("UseAutoBackup");
        // Confirms the dialog that enabling shows. The checkbox, the enableTimer flag and the
        // scheduled alarm are only read after this confirmation.
        clickOk();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(p);
        assertTrue(checked("UseAutoBackup") && pref.getBoolean("UseAutoBackup", false));
        assertTrue(pref.getBoolean("enableTimer", false));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) p.getSystemService(Activity.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }

    @Test
    public void autobackupDBAsksToLinkDropboxAndUnlinkTurnsItOff() {
        click("autobackupDB");
        clickOk();
        // Completes the Dropbox sign-in that the confirmation started. Afterwards the account is
        // linked and autobackupDB stays checked.
        DropboxTest.runDropbox(p);
        assertTrue(DropboxActivity.isLinked(p) && checked("autobackupDB"));

        // Unlinking clears both the Dropbox link and the autobackupDB check in one tap.
        click("unlinkDB");
        assertFalse(DropboxActivity.isLinked(p) || checked("autobackupDB"));

        // Backing out of the sign-in leaves it off.
        click("autobackupDB");
        clickOk();
        // Answers the sign-in request that settings started with RESULT_CANCELED and no data.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(checked("autobackupDB"));
    }

    @Test
    public void settingsTakeEffectOnMainScreen() throws Exception {
        // Reuses DataActivityTest's add helper on the shared AccData to store a record, then marks
        // it for reminders and saves it again. This gives the receiver at the end one record to
        // notify about.
        DataActivityTest t = new DataActivityTest();
        t.data = AccData.getInstance(main);
        AccRecords.AccRecord2 tomorrow = t.add("家賃", 500, 1);
        tomorrow.reminder = true;
        t.data.newOrUpdateRecord(tomorrow, true, 0);
        assertEquals("家計簿 1.0 #1", String.valueOf(p.findPreference("about").getSummary()));
        choose("StartDayOfMonth", "25");
        choose("StartMonthOfYear", "4");
        click("AdjustStartDayisHoliday");
        click("StartOnMonday");
        click("ExcludeCredit");
        click("ShowPrevBalance");
        choose("CSVEncoding", "UTF-8");
        choose("RemindDate", "prevDay");
        choose("RemindTime", "21");
        click("UseAutoBackup");
        clickOk();
        // The hour changes again after auto backup is on, so main's alarm must follow the later
        // value, 7, not 21.
        choose("RemindTime", "7");
        // BCancel closes settings. Its own result code goes back to main through the intent main
        // started, so main can apply the changed settings.
        p.findViewById(R.id.BCancel).performClick();
        TestSupport.returnResult(main, started, shadowOf(p).getResultCode(), null);

        // The toggles above show up on main as TableRow03 hidden and the card sum drawn in
        // #909090.
        assertEquals(View.GONE, main.findViewById(R.id.TableRow03).getVisibility());
        assertEquals(Color.parseColor("#909090"), ((TextView) main.findViewById(R.id.SumCard)).getCurrentTextColor());
        // Month and week starts and the alarm's hour apply at once.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf((AlarmManager) main.getSystemService(Activity.ALARM_SERVICE))
                .getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        AccRecords.FilterRecord f = AccData.getInstance(main).getCurFilter();
        // The original start is the 25th. The holiday adjustment may move the actual start, so for
        // that date only the weekday is checked.
        assertEquals(25, f.orgStartDate.get(Calendar.DATE));
        assertEquals(Util.formatMediumDate(f.startDate) + " - " + Util.formatMediumDate(f.endDate),
                ((TextView) main.findViewById(R.id.periodTitle)).getText().toString());
        int dow = f.startDate.get(Calendar.DAY_OF_WEEK);
        assertTrue(dow != Calendar.SATURDAY && dow != Calendar.SUNDAY);
        GridView labels = (GridView) main.findViewById(R.id.calLabel);
        // With StartOnMonday on, the calendar's first weekday label is 月.
        assertEquals("月", ((TextView) labels.getAdapter().getView(0, null, labels)).getText().toString());
        // With dateFilterMode set to 3 and StartMonthOfYear set to 4, getPeriod must begin the
        // period in Calendar.APRIL, which is month index 3.
        f.dateFilterMode = 3;
        Util.getPeriod(main, f, Calendar.getInstance(), 1, false);
        assertEquals(Calendar.APRIL, f.startDate.get(Calendar.MONTH));

        File file = new File(main.getCacheDir(), "c.csv");
        // The export was set to UTF-8, so the file must decode as UTF-8 and contain the category
        // 食費.
        new ImportExport2(main, null, AccData.getInstance(main)).exportCategoryCsvToSD(file.getPath());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("食費"));
        // The reminder for tomorrow's records comes the day before.
        new AccReceiver().onReceive(main, new Intent(main, AccReceiver.class));
        assertEquals(1, shadowOf((NotificationManager) main.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) p.findPreference(key)).isChecked();
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        // Only rows present in the list adapter count. A key that the screen does not list fails
        // with "not shown" instead of being clicked through findPreference.
        ListAdapter a = p.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
                p.getListView().performItemClick(null, i, a.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /**
     * Opens the list preference's dialog and clicks the entry at the index that findIndexOfValue
     * gives for value. An unknown value gives -1.
     */
    private void choose(String key, String value) {
        click(key);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                .clickOnItem(((ListPreference) p.findPreference(key)).findIndexOfValue(value));
        idle();
    }

    /** Fills the shown password dialog (null: field not shown) and presses OK. */
    private static void password(String old, String pw, String conf) {
        // The latest dialog must be the password one. The login form is recognised by having no
        // OldPw field, and only its password field is filled, with old.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] ids = { R.id.OldPw, R.id.NewPw, R.id.ConfPw };
        String[] texts = { old, pw, conf };
        if (d.findViewById(R.id.OldPw) == null) {
            ((EditText) d.findViewById(R.id.password)).setText(old);
        } else {
            // The change form has three fields in a fixed order. A null text means that field must
            // be GONE, and it is set to an empty string.
            for (int i = 0; i < 3; i++) {
                EditText e = (EditText) d.findViewById(ids[i]);
                assertEquals(texts[i] == null, e.getVisibility() == View.GONE);
                e.setText(texts[i] == null ? "" : texts[i]);
            }
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
