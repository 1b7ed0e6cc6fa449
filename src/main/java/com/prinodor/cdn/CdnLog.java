/*
 * Thin wrappers over android.util.Log that pass a tag and message at verbose, debug, info, warn or
 * error level, each dropping the call while the shared static enabled flag is false.
 */
package com.prinodor.cdn;

import android.util.Log;

/**
 * Log switch
 */
public class CdnLog {

    /**
     * Package-private so YayaCdn.setLogEnable can flip it; it starts true, so logging is on until
     * switched off.
     */
    static boolean enabled = true;

    public static void verbose(String tag, String content) {
        if (!enabled) {
            return;
        }

        Log.v(tag, content);
    }

    public static void debug(String tag, String content) {
        if (!enabled) {
            return;
        }

        Log.d(tag, content);
    }

    public static void info(String tag, String content) {
        if (!enabled) {
            return;
        }

        Log.i(tag, content);
    }

    public static void warn(String tag, String content) {
        if (!enabled) {
            return;
        }

        Log.w(tag, content);
    }

    public static void error(String tag, String content) {
        if (!enabled) {
            return;
        }

        Log.e(tag, content);
    }
}
