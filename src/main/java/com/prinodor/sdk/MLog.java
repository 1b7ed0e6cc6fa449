/*
 * Writes Android log messages through five level methods that share two static switches, enable
 * and sLevel. Each method prints only while logging is enabled and sLevel reaches its level: e
 * needs at least 1, w 2, i 3, d 4 and v 5. setLogLevel sets both switches together.
 */
package com.prinodor.sdk;

import android.util.Log;

/**
 * 日志类
 */
public final class MLog {


    public static boolean enable = true;
    public static int sLevel = 5;

    /**
     * Only flips the on/off switch; sLevel keeps its value, so the per-level checks still apply
     * once logging is re-enabled.
     */
    public static void setLogEnable(boolean enable) {
        MLog.enable = enable;
    }

    /**
     * Level 0 turns logging off, 1 to 5 turn it on and are stored as given, and any other value
     * turns it on at level 5; for example, 9 or -2 both end up as sLevel 5.
     */
    public static void setLogLevel(int level) {
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                setLogEnable(true);
                break;
            case 0:
                setLogEnable(false);
                break;
            default:
                setLogEnable(true);
                level = 5;
                break;
        }

        sLevel = level;
    }

    public static void v(String tag, String msg) {

        if (!enable || !(sLevel > 4)) {
            return;
        }

        // Concatenating with an empty string turns a null message into the text "null".
        Log.v(tag, "" + msg);

    }

    public static void d(String tag, String msg) {

        if (!enable || !(sLevel > 3)) {
            return;
        }

        Log.d(tag, "" + msg);

    }

    public static void i(String tag, String msg) {

        if (!enable || !(sLevel > 2)) {
            return;
        }

        Log.i(tag, "" + msg);

    }

    public static void w(String tag, String msg) {

        if (!enable || !(sLevel > 1)) {
            return;
        }

        Log.w(tag, "" + msg);

    }

    public static void e(String tag, String msg) {

        if (!enable || !(sLevel > 0)) {
            return;
        }

        Log.e(tag, "" + msg);

    }

}
