/*
 * Stand-in for the pay SDK (a billing service that can't be had here). It logs the order it is
 * handed and answers unpaid on the main thread; only a test's own call to setPaid may change that.
 */
package com.iapppay.sdk.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iapppay.interfaces.callback.IPayResultCallback;

public class IAppPay {
    private static final int PAY_SUCCESS = 0;
    private static final int PAY_ERROR = 4;
    private static final String TAG = "IAppPay";
    private static boolean paid = false;

    public static void init(Activity activity, int screenType, String appId) {
        Log.i(TAG, "init appid=" + appId);
    }

    public static void startPay(Activity activity, final String signData, final IPayResultCallback callback) {
        Log.i(TAG, "startPay " + signData);
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer) {
                    callback.onPayResult(PAY_SUCCESS, "", "paid");
                } else {
                    callback.onPayResult(PAY_ERROR, "", "unpaid: no pay service here");
                }
            }
        });
    }

    /** For a test's own call only. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
