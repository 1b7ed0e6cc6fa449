/*
 * Owns one background HandlerThread named "YayaThread", and every method locks the instance so the
 * thread field stays consistent. start does nothing while the thread is alive, and stop quits it
 * and clears the field so a later start makes a fresh thread.
 */
package com.prinodor.sdk.thread;

import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import com.prinodor.sdk.MLog;

class ThreadManager {
    private HandlerThread thread;

    public synchronized void start() {
        MLog.d("YayaThreadManager", "start");
        if (thread != null && thread.isAlive()) {
            return;
        }
        this.thread = new HandlerThread("YayaThread");
        this.thread.start();
    }

    public synchronized boolean isRunning() {
        if (thread == null) {
            return false;
        }
        return thread.isAlive();
    }

    public synchronized Looper getLooper() {
        if (thread == null) {
            return null;
        }
        // HandlerThread.getLooper waits until the looper is ready and gives null if the thread is
        // no longer alive.
        return thread.getLooper();
    }

    public synchronized void stop() {
        MLog.d("YayaThreadManager", "stop");
        if (thread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely lets messages already due run first; plain quit, the only choice on
                // older API levels, drops pending messages.
                thread.quitSafely();
            } else {
                thread.quit();
            }
        }
        thread = null;
    }
}
