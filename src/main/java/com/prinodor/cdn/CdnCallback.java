/*
 * Declares the callback that a host-by-host CDN request uses. It takes OkHttp's per-attempt
 * results, plus one more event for when no host in the list is left to try.
 */
package com.prinodor.cdn;

import okhttp3.Callback;

/**
 * OkHttp's callback for each host tried, plus the end of the host list. Called on OkHttp's threads.
 */
public interface CdnCallback extends Callback {

    /**
     * Called once after the last host has been tried without success; it arrives on an OkHttp
     * thread like the other events.
     */
    void onAllHostsFailure();
}
