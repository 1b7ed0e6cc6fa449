/*
 * Wraps one shared Gson instance that turns JSON text into an object of a given class.
 */
package com.fenberix.extension.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Returns null when the text is not JSON of that shape, so callers can report a bad answer.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
