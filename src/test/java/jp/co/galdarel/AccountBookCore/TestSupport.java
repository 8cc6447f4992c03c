package jp.co.galdarel.AccountBookCore;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * テストの共通処理：SDカードの準備、AccDataの後始末、メイン画面の起動と読み込み待ち。
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** SDカード（外部ストレージ）を使える状態にする。 */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** AccDataの共有インスタンスを閉じ、次のテストが新しいデータベースを開くようにする。 */
    public static void closeData() {
        if (AccData.hasInstance()) {
            AccData data = AccData.getInstance(RuntimeEnvironment.getApplication());
            data.lock = false;
            data.close();
        }
    }

    /** アプリと同じくAccountBookProからAccountBook2を起動し、最初の読み込みを待つ。 */
    public static AccountBook2 startMain() {
        ActivityController<jp.co.galdarel.AccountBook.AccountBookPro> pro = Robolectric
                .buildActivity(jp.co.galdarel.AccountBook.AccountBookPro.class).setup();
        Intent next = shadowOf(pro.get()).getNextStartedActivity();
        AccountBook2 main = Robolectric.buildActivity(AccountBook2.class, next).setup().get();
        waitForLoad(main);
        return main;
    }

    /** メインスレッドに溜まった処理を実行する。 */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 読み込みの終わった結果が画面に渡るまでメインスレッドを回す。 */
    public static void waitForLoad(AccountBook2 main) {
        long end = System.currentTimeMillis() + 20000;
        do {
            idle();
            if (!main.getSupportLoaderManager().hasRunningLoaders()) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** メイン画面のメニューを開いてitem番目を選び、起動された画面のIntentを返す。 */
    public static ShadowActivity.IntentForResult openMenu(AccountBook2 main, int item) {
        main.findViewById(R.id.menuButton).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** 起動した画面の結果をメイン画面に返し、再読み込みを待つ。 */
    public static void returnResult(AccountBook2 main, ShadowActivity.IntentForResult started, int resultCode,
            Intent data) {
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        waitForLoad(main);
    }
}
