/*
 * One instance per connection. start() sets running and launches a thread named RtvReader, which
 * loops on readFrame until running is cleared or a read throws. stop() only clears the flag, so
 * the loop ends once the current blocking read returns.
 */
package com.prinodor.sdk.thread;

import com.prinodor.sdk.MLog;

import java.io.DataInputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * Reads one connection's frames on its own thread and dispatches each signal through
 * ServiceRegistry. A read error while running is reported as a TCP error of channelId; after
 * stop() the connection's end is not reported.
 */
public class ThreadTask implements Runnable {
    private final DataInputStream in;
    private final int channelId;
    private volatile boolean running;

    public ThreadTask(DataInputStream in, int channelId) {
        this.in = in;
        this.channelId = channelId;
    }

    public void start() {
        running = true;
        new Thread(this, "RtvReader").start();
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        try {
            while (running) {
                TlvSignal signal = TlvSignal.readFrame(in);
                // running is checked again after the read because stop() may have been called
                // while the read was blocked. A null from readFrame means an unknown tag and is
                // skipped.
                if (signal != null && running) {
                    ServiceRegistry.getInstance().dispatch(signal);
                }
            }
        } catch (IOException e) {
            if (running) {
                // Clearing the flag makes isRunning() false before the error is reported.
                running = false;
                MLog.w("ThreadTask", "connection lost: " + e);
                ServiceRegistry.getInstance().notifyTcpError(channelId, e);
            }
        }
    }
}
