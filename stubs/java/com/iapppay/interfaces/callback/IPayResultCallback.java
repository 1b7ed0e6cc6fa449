/*
 * Stand-in for the pay SDK's result callback (a billing service that can't be had here).
 */
package com.iapppay.interfaces.callback;

public interface IPayResultCallback {
    void onPayResult(int resultCode, String signvalue, String resultInfo);
}
