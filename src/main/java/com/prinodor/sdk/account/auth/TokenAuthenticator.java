/*
 * One method: send the ticket and report the server's result to the callback.
 */
package com.prinodor.sdk.account.auth;

import com.prinodor.sdk.account.AuthCallback;

/**
 * Authenticates with a ticket (tt) handed out by an earlier login.
 */
public interface TokenAuthenticator {

    void authenticate(String token, AuthCallback callback);
}
