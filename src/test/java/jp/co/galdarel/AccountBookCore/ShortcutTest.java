package jp.co.galdarel.AccountBookCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.docomozemi.lms.navi.service.ILMSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutTest.LegacyServiceIntent.class)
public class ShortcutTest {
    /**
     * Robolectricは暗黙のサービスIntentを常に拒むが、実機はtargetSdkVersion 21未満のアプリ
     * (このアプリは19)には許す。DocomoAuthの暗黙のbindServiceを実機と同じく通す。
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class LegacyServiceIntent extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
        }
    }

    private Application app;

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        app = RuntimeEnvironment.getApplication();
        TestSupport.startMain();
    }

    @After
    public void tearDown() {
        TestSupport.closeData();
    }


    private ShortcutSelector selector;

    /** ホーム画面のショートカット作成からitem番目の帳簿を選び、結果のIntentを返す。 */
    private Intent createShortcut(int item) {
        selector = Robolectric.buildActivity(ShortcutSelector.class, new Intent(Intent.ACTION_CREATE_SHORTCUT))
                .setup().get();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        return shadowOf(selector).getResultIntent();
    }

    /** ショートカットを起動し、解決された画面を作る。 */
    private RecordEditor2 launch(Intent shortcut) {
        assertEquals(RecordEditor2.class.getName(), // マニフェストのEditShortcutで解決される
                app.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
        RecordEditor2 editor = Robolectric.buildActivity(RecordEditor2.class, shortcut).setup().get();
        TestSupport.idle();
        return editor;
    }

    private static String book(RecordEditor2 editor) {
        return ((TextView) editor.findViewById(R.id.RECredit)).getText().toString();
    }

    @Test
    public void shortcutForChosenBookOpensEditorOnThatBook() {
        Intent result = createShortcut(1);
        String name = app.getString(R.string.DefaultBookName2);
        assertEquals(name, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(selector.isFinishing());
        RecordEditor2 editor = launch((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        assertEquals(name, book(editor));
        editor.findViewById(R.id.Button07).performClick();
        ((TextView) editor.findViewById(R.id.RECategoryText)).setText("電車");
        editor.findViewById(R.id.REcommit).performClick();
        assertTrue(editor.isFinishing());
        AccData d = AccData.getInstance(app);
        Cursor c = d.getReadOnlyDB().rawQuery("select value from acctable where book = ?",
                new String[] { "" + d.getBook(name).bookId });
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void cancellingBookChoiceClosesSelector() {
        selector = Robolectric.buildActivity(ShortcutSelector.class, new Intent(Intent.ACTION_CREATE_SHORTCUT))
                .setup().get();
        ShadowDialog.getLatestDialog().cancel();
        TestSupport.idle();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
    }

    @Test
    public void groupOpensFirstMemberAndMissingBookFallsBackByNameThenToDefault() {
        AccData d = AccData.getInstance(app);
        Intent shortcut = (Intent) createShortcut(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        AccRecords.BookRecord group = d.getDefaultBook();
        assertTrue(group.isGroup);
        shortcut.putExtra("bookid", group.bookId);
        assertEquals(d.getBook(group.aggrigateBooks.get(0)).name, book(launch(shortcut)));

        shortcut.putExtra("bookid", 99999L); // 復元などでidが変わった帳簿は名前で探す
        assertEquals(app.getString(R.string.DefaultBookName2), book(launch(shortcut)));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        d.deleteBook(d.getBook(app.getString(R.string.DefaultBookName2)));
        assertEquals(d.getDefaultRealBook().name, book(launch(shortcut)));
        assertEquals(app.getString(R.string.NoBook), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void docomoLicenceRefusalClosesEditorBeforeItShows() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isDocomo", true).commit();
        Intent shortcut = (Intent) createShortcut(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        RecordEditor2 editor = launch(shortcut);
        assertTrue(editor.isFinishing());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.rootLayout).getVisibility());

        AccData.getInstance(app).deleteBook(AccData.getInstance(app).getBook(app.getString(R.string.DefaultBookName2)));
        editor = launch(shortcut);
        assertTrue(editor.isFinishing());

        RecordEditor2 plain = Robolectric.buildActivity(RecordEditor2.class).setup().get();
        TestSupport.idle();
        assertFalse(plain.isFinishing());
    }

    @Test
    public void noLicenceServiceShowsInstallDialog() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isDocomo", true).commit();
        shadowOf(app).declareActionUnbindable(ILMSService.class.getName());
        Intent shortcut = (Intent) createShortcut(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        RecordEditor2 editor = launch(shortcut);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_os_not_found), shadowOf(dlg).getTitle().toString());
        assertFalse(editor.isFinishing());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.rootLayout).getVisibility());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent download = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(app.getString(R.string.OSAPP_DOWNLOAD_URL), download.getDataString());
        assertTrue(editor.isFinishing());

        editor = launch(shortcut);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(editor.isFinishing());
    }
}
