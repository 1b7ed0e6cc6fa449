/*
 * Turns Android connectivity broadcasts into a type, 1 for Wi-Fi or 2 for mobile, for a single
 * listener. Nothing is reported until register has been called with a context.
 */
package com.fenberix.extension.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches connectivity broadcasts and tells the listener when the active network is Wi-Fi (1) or
 * mobile (2).
 */
public class NetworkMonitor {

    public interface NetworkListener {
        void onNetworkChange(int type);
    }

    private final NetworkListener listener;
    /**
     * Android calls this for every connectivity broadcast on the main thread, so the listener runs
     * there too.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A missing or unconnected network is skipped, so the listener never hears that the
            // connection was lost.
            if (info == null || !info.isConnected()) return;
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                listener.onNetworkChange(1);
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                listener.onNetworkChange(2);
            }
        }
    };

    public NetworkMonitor(NetworkListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        // Registers on the given context itself, so the receiver stays tied to that context's
        // registration.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
