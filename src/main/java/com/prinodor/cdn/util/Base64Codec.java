/*
 * Converts the config protocol's encrypted bytes to single-line Base64 text and back, using
 * Android's codec.
 */
package com.prinodor.cdn.util;

import android.util.Base64;

/**
 * Base64 text of the config protocol's encrypted bodies, on one line.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        // NO_WRAP leaves out line breaks, so the text fits in one JSON string.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
