/*
 * Checks the crash handling that starting AccountBookPro sets up. A recording default handler is
 * installed first, the activity is set up twice, and then a thread dies with an uncaught
 * exception. The recorder must get that exception exactly once, and bugreport.txt in the app's
 * files directory must start with the exception's first line and mention this test class in its
 * trace. The finally block restores the earlier handler and closes the data, so later tests start
 * unaffected.
 */
package jp.co.galdarel.AccountBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.galdarel.AccountBookCore.TestSupport;

/** AccountBookPro installs BugReport's handler: a crash's stack trace is kept, then handed on. */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
    @Test
    public void crashIsKeptAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // This has to be in place before the activity starts, because the crash is expected to be
        // handed on to whatever handler was default at that point.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        try {
            TestSupport.mountStorage();
            Robolectric.buildActivity(AccountBookPro.class).setup();
            // Setting up a second time still has to end with one handed-on crash, as the size
            // check below requires.
            Robolectric.buildActivity(AccountBookPro.class).setup();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();

            assertEquals(1, handed.size());
            assertEquals("boom", handed.get(0).getMessage());
            File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bugreport.txt");
            String trace = new String(Files.readAllBytes(kept.toPath()), "UTF-8");
            assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: boom") && trace.contains("BugReportTest"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            TestSupport.closeData();
        }
    }
}
