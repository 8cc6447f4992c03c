/*
 * Filters log output by one process-wide minimum level kept in sLevel. Every v, d, i, w and e call
 * checks its own priority through enabled before forwarding to android.util.Log. The level can be
 * set either from a string, such as a settings value, or from an int.
 */
package com.pririlix.bugreport;

import java.util.Locale;

/**
 * android.util.Log へ委譲するログ出力。設定したレベル未満の出力は捨てる。
 * レベルの値は android.util.Log の定数 (VERBOSE=2 ... ASSERT=7) と同じ意味で、
 * ASSERT より大きい値 (例: 10) は何も出力しない。
 * 未設定の間と、設定文字列が null または解釈できないときは WARN。
 */
public class Log {
    /** この値以上なら何も出力しない */
    public static final int SILENT = 10;
    private static final int DEFAULT_LEVEL = android.util.Log.WARN;

    private static int sLevel = DEFAULT_LEVEL;

    private Log() {
    }

    /**
     * レベル名 (VERBOSE/DEBUG/INFO/WARN/ERROR/ASSERT/SILENT、頭文字も可) または数値の文字列。
     */
    public static void setLogLevel(String level) {
        if (level == null) {
            sLevel = DEFAULT_LEVEL;
            return;
        }
        // Trimming and upper-casing with Locale.US makes " debug " match DEBUG whatever the device
        // language is.
        String s = level.trim().toUpperCase(Locale.US);
        if (s.equals("V") || s.equals("VERBOSE")) {
            sLevel = android.util.Log.VERBOSE;
        } else if (s.equals("D") || s.equals("DEBUG")) {
            sLevel = android.util.Log.DEBUG;
        } else if (s.equals("I") || s.equals("INFO")) {
            sLevel = android.util.Log.INFO;
        } else if (s.equals("W") || s.equals("WARN") || s.equals("WARNING")) {
            sLevel = android.util.Log.WARN;
        } else if (s.equals("E") || s.equals("ERROR")) {
            sLevel = android.util.Log.ERROR;
        } else if (s.equals("A") || s.equals("ASSERT")) {
            sLevel = android.util.Log.ASSERT;
        } else if (s.equals("S") || s.equals("SILENT") || s.equals("NONE") || s.equals("OFF")) {
            sLevel = SILENT;
        } else {
            try {
                // Any other text is read as a raw level number, so "3" gives DEBUG and "10" gives
                // SILENT; the number is not range-checked.
                sLevel = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                sLevel = DEFAULT_LEVEL;
            }
        }
    }

    public static void setLogLevel(int level) {
        // Stored as given, so any value at or below VERBOSE (2) lets every message through.
        sLevel = level;
    }

    private static boolean enabled(int level) {
        // A message passes when its priority is at least the set level: with WARN (5), d at 3 is
        // dropped and e at 6 is written.
        return level >= sLevel;
    }

    public static void v(String tag, String msg) {
        if (enabled(android.util.Log.VERBOSE)) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (enabled(android.util.Log.DEBUG)) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled(android.util.Log.INFO)) android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (enabled(android.util.Log.INFO)) android.util.Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (enabled(android.util.Log.WARN)) android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (enabled(android.util.Log.ERROR)) android.util.Log.e(tag, msg);
    }
}
