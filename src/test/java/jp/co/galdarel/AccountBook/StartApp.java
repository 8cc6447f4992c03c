/*
 * Drives the app from storage setup to the main screen, draws the window's decor view into an ARGB
 * bitmap of the same size, and writes it as a PNG to target/start-screen.png, printing the
 * absolute path. The +w400dp-h720dp qualifier fixes the window size, and native graphics mode
 * makes the drawing produce real pixels.
 */
package jp.co.galdarel.AccountBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.galdarel.AccountBookCore.AccountBook2;
import jp.co.galdarel.AccountBookCore.TestSupport;

/**
 * アプリの起動：AccountBookProからメイン画面まで進み、その画面をtarget/start-screen.pngに保存する。
 * 通常のテストには含めず、READMEのコマンドで実行する。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w400dp-h720dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.mountStorage();
        AccountBook2 main = TestSupport.startMain();
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        TestSupport.closeData();
    }
}
