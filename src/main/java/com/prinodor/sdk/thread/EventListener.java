/*
 * One callback; implementers cast the signal to the type they registered for.
 */
package com.prinodor.sdk.thread;

import yaya.tlv.signal.TlvSignal;

/**
 * Receives the signals registered for it in ServiceRegistry, on the service looper.
 */
public interface EventListener {

    void onSignal(TlvSignal signal);
}
