/*
 * Stores the SDK's CDN host list in a private shared-preferences file. The list is saved as one
 * comma-joined string and split again on reading.
 */
package com.prinodor.cdn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinodor.cdn.HostStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the HostStore that keeps the SDK's own CDN hosts in shared preferences.
 */
public class HostStoreFactory {
    private static final String PREFS = "yaya_cdn";
    private static final String KEY_HOSTS = "self_cdn_hosts";

    public static HostStore create(Context context) {
        // Read once here; the returned store keeps this preferences object for every later call.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new HostStore() {
            @Override
            public List<String> getHosts() {
                List<String> hosts = new ArrayList<>();
                // An empty or missing value splits into one empty string, and the length check
                // drops it. Example: "a,b" gives [a, b] and "" gives []. Hosts must not contain
                // commas, because a comma inside a host would split it in two.
                for (String host : prefs.getString(KEY_HOSTS, "").split(",")) {
                    if (host.length() > 0) {
                        hosts.add(host);
                    }
                }
                return hosts;
            }

            @Override
            public void saveHosts(List<String> hosts) {
                // apply() writes to disk in the background, but a later getHosts on this process
                // already sees the new value.
                prefs.edit().putString(KEY_HOSTS, TextUtils.join(",", hosts)).apply();
            }
        };
    }
}
