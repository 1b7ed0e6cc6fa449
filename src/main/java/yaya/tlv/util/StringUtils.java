/*
 * Static helpers with no state of their own, so they can be called in any order from any thread;
 * both conversions always use UTF-8, whatever the platform default.
 */
package yaya.tlv.util;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversions for the wire's string fields (null stays null both ways), and the empty test.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        // The null test comes first, so a null text counts as empty without calling length().
        return text == null || text.length() == 0;
    }

    public static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromBytes(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
