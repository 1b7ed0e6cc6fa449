/*
 * Static readers of the device's build fields and its Wi-Fi MAC address. They keep no state.
 */
package com.prinodor.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * What the phone says about itself.
 */
public class TelephonyUtil {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getTelephonyModel() {
        return Build.MODEL;
    }

    public static String getTelephonyVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The Wi-Fi MAC address, or "" when there is none.
     */
    public static String getMac(Context context) {
        // Uses the application context for the Wi-Fi service. Each missing step (no service, no
        // connection info, no address) falls through to the empty string.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }
}
