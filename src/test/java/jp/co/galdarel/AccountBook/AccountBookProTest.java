/*
 * Robolectric tests for the AccountBookPro start screen. With no stored password it goes straight
 * to AccountBook2. With one, it shows a password dialog, answers a wrong entry with a dialog
 * titled WrongPassword, and opens AccountBook2 only after the right entry. Each test starts with
 * TestSupport.mountStorage and ends with TestSupport.closeData.
 */
package jp.co.galdarel.AccountBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.galdarel.AccountBookCore.AccountBook2;
import jp.co.galdarel.AccountBookCore.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AccountBookProTest {
    @Before
    public void setUp() {
        TestSupport.mountStorage();
    }

    @After
    public void tearDown() {
        TestSupport.closeData();
    }

    @Test
    public void startOpensMainScreen() {
        AccountBookPro pro = Robolectric.buildActivity(AccountBookPro.class).setup().get();
        Intent next = shadowOf(pro).getNextStartedActivity();
        assertEquals(AccountBook2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void passwordIsAskedBeforeTheMainScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("Password", "1234".hashCode()).commit();
        AccountBookPro pro = Robolectric.buildActivity(AccountBookPro.class).setup().get();

        enterPassword("0000");
        // getNextStartedActivity takes intents off the recorded queue, so null here means the
        // wrong entry started nothing.
        assertNull(shadowOf(pro).getNextStartedActivity());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pro.getString(R.string.WrongPassword), shadowOf(again).getTitle().toString());

        enterPassword("1234");
        assertEquals(AccountBook2.class.getName(),
                shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
    }

    private void enterPassword(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(text);
        // Clicking the positive button submits the entry; TestSupport.idle follows before callers
        // inspect the dialog or the started activities.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }
}
