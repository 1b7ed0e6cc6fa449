/*
 * Declares the object that keeps a session recoverable. YayaRTV creates one after the first login
 * succeeds, connects it with the ticket and room, and disconnects it when the session ends.
 */
package com.prinodor.sdk;

import com.prinodor.sdk.account.AuthCallback;

/**
 * Keeps a logged-in session recoverable: connect() stores it, reconnect() starts a recovery,
 * disconnect() ends both.
 */
public interface ConnectionManager {

    /**
     * authCallback receives the result of each new authentication during a recovery, and callback
     * receives its progress.
     */
    void connect(String token, String roomSeq, ConnectionListener callback, AuthCallback authCallback);

    void disconnect();

    void reconnect(int errorCode, String errorReason);
}
