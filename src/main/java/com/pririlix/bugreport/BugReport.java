/*
 * Keeps the stack trace of an uncaught exception in the app's private files.
 * registerExceptionHandler installs a ReportHandler as the process-wide default handler and wraps
 * whichever handler was there before. When a thread dies, ReportHandler writes the trace to
 * bugreport.txt, replacing any earlier report, and then hands the same exception to the wrapped
 * handler so the usual crash handling still runs.
 */
package com.pririlix.bugreport;

import android.app.Activity;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * 捕捉されなかった例外のスタックトレースをアプリの files ディレクトリに残す。
 */
public class BugReport {
    private static final String TAG = "BugReport";
    /** files ディレクトリ内のファイル名 */
    private static final String BUG_FILE = "bugreport.txt";

    private final Context mContext;

    public interface OnBugSubmitListener {
        void onFinishSubmit();
    }

    public BugReport(Activity activity) {
        // Holds the application context rather than the activity, because the handler stays
        // installed for the whole process after the activity is gone.
        mContext = activity.getApplicationContext();
    }

    /**
     * 既定のハンドラを差し替える。記録した後は元のハンドラに渡す。
     * 既に登録済みなら何もしない。
     */
    public void registerExceptionHandler() {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (prev instanceof ReportHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new ReportHandler(mContext, prev));
    }

    private static class ReportHandler implements Thread.UncaughtExceptionHandler {
        private final Context mContext;
        private final Thread.UncaughtExceptionHandler mPrev;

        ReportHandler(Context context, Thread.UncaughtExceptionHandler prev) {
            mContext = context;
            mPrev = prev;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            PrintWriter writer = null;
            try {
                FileOutputStream out = mContext.openFileOutput(BUG_FILE, Context.MODE_PRIVATE);
                writer = new PrintWriter(out);
                ex.printStackTrace(writer);
            } catch (Throwable t) {
                Log.e(TAG, "Failed to save stack trace: " + t);
            } finally {
                // Closing in finally flushes what the PrintWriter buffered; if opening the file
                // failed, writer is still null and nothing is closed.
                if (writer != null) writer.close();
            }

            if (mPrev != null) {
                mPrev.uncaughtException(thread, ex);
            } else {
                ex.printStackTrace();
            }
        }
    }
}
