/*
 * Holds process-wide static state: an open flag, a current position, a map from byte positions to
 * flags, and a timestamp listener. clear resets the first three, and destroy also drops the
 * listener.
 */
package com.prinodor.sdk;

import java.util.HashMap;
import java.util.Map;

public class Point2Point {

    public static boolean sIsOpen = false;
    /**
     * -1 is the value clear restores when no position is held.
     */
    public static byte sPosition = -1;
    public static Map<Byte, Boolean> sMap = new HashMap<>();
    public static TimestampCallback sTimestampCallback = null;

    public interface TimestampCallback {
        void onTimestampCallback(byte position, long timestamp);
    }

    public static class PositionEntry {
        public byte position;
        public long timestamp;
    }

    public static void clear() {
        sIsOpen = false;
        sPosition = -1;
        sMap.clear();
    }

    public static void destroy() {
        clear();
        sTimestampCallback = null;
    }
}
