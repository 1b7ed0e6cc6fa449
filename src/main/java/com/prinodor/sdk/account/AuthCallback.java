/*
 * Declares the single-method callback for the result of an authentication; YayaRTV uses it to
 * decide whether to send its LoginReq.
 */
package com.prinodor.sdk.account;

/**
 * Told the result of an authentication started by AuthRecoveryHandler or TokenAuthenticator;
 * result 0 is success.
 */
public interface AuthCallback {

    void onAuthResult(int result, String msg);
}
