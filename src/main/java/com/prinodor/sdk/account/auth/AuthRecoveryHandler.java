/*
 * Declares the object that repeats the session's original authentication, with the result going to
 * the given AuthCallback; YayaRTV also starts its first login through it.
 */
package com.prinodor.sdk.account.auth;

import com.prinodor.sdk.account.AuthCallback;

/**
 * Authenticates again the way the session first logged in.
 */
public interface AuthRecoveryHandler {

    void recover(AuthCallback callback);
}
