/*
 * A lazily made singleton whose client is built once with 10-second connect, read and write
 * timeouts, so every caller of getClient() shares one OkHttpClient.
 */
package com.prinodor.sdk.http;

import com.prinodor.sdk.httpdns.TimeoutDns;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * The one OkHttpClient the SDK's HTTP calls share, resolving names through TimeoutDns.
 */
public class HttpManager {
    private static HttpManager instance;

    private final OkHttpClient client;

    private HttpManager() {
        client = new OkHttpClient.Builder()
                .dns(TimeoutDns.instance)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so two first callers can't build two clients.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
