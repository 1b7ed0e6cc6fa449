/*
 * Converts the config protocol's request and reply objects to and from JSON with one shared Gson
 * instance.
 */
package com.prinodor.cdn.util;

import com.google.gson.Gson;

/**
 * JSON of the config protocol's requests and replies.
 */
public class JsonUtil {
    /**
     * One Gson instance is shared by all callers; Gson instances may be used from several threads.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
