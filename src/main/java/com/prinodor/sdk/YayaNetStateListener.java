/*
 * Declares the listener for changes in the voice server connection, reported as a state and a
 * channel id.
 */
package com.prinodor.sdk;

/**
 * state is 1 when the voice server connection is up and 0 when it is lost; channel names the
 * connection (RtvChannel.CHANNEL_ID).
 */
public interface YayaNetStateListener {

    /**
     * YayaRTV sends 0 with the failing channel on a TCP error, and 1 only after a successful
     * connect.
     */
    void onNetStateUpdate(long state, long channel);
}
