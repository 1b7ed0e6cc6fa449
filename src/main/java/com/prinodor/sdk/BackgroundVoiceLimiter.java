/*
 * Counts the app's started activities through the activity lifecycle callbacks. It tells the room
 * to pause playback when the count drops to zero and to resume it on any start, but only while it
 * is enabled. YayaRTV registers it in init when its context is an Application and removes it in
 * destroy.
 */
package com.prinodor.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * While enabled, pauses the room's playback when the app's last visible activity stops and
 * resumes it when one starts again.
 */
class BackgroundVoiceLimiter implements Application.ActivityLifecycleCallbacks {
    private final RTV rtv;
    /**
     * Written by setBackgroundVoiceLimitEnable on the app's thread and read in the lifecycle
     * callbacks, hence volatile.
     */
    private volatile boolean enabled = true;
    /**
     * Changed only in the lifecycle callbacks, which Android runs on the main thread.
     */
    private int visibleActivities;

    BackgroundVoiceLimiter(RTV rtv) {
        this.rtv = rtv;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Resumes on every start, not only when the count leaves zero; resumePlay is called again
        // even when playback is already running.
        visibleActivities++;
        if (enabled) {
            rtv.resumePlay();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The activity that called init() was started before this was registered, hence the floor.
        visibleActivities = Math.max(0, visibleActivities - 1);
        // Pauses only when no started activity is left and the limit is enabled.
        if (enabled && visibleActivities == 0) {
            rtv.pausePlay();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
