/*
 * Declares the listener that reports the progress of a session recovery; YayaRTV passes the
 * reconnect events on to the app's VideoTroopsRespondListener.
 */
package com.prinodor.sdk;

/**
 * Told how a recovery of the session goes.
 */
public interface ConnectionListener {

    /**
     * Sent when a recovery begins; success or failure follows.
     */
    void onReconnecting();

    void onReconnectSuccess();

    void onReconnectFailed(int code, String msg);
}
