/*
 * All socket state is guarded by the instance lock: open, send and close are synchronized, so a
 * voice batch from the mic thread and a request from the looper never interleave on the stream.
 * The reader task is kept in ServiceRegistry rather than here, and close() stops whatever task is
 * registered there. A write failure only closes the socket and nulls out, so later sends return
 * false until the next open().
 */
package com.prinodor.sdk.rtv;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.thread.ServiceRegistry;
import com.prinodor.sdk.thread.ThreadTask;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageReq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import yaya.tlv.signal.TlvSignal;

/**
 * The session's one TCP connection to the voice server. open() replaces any earlier connection
 * and starts its reader (a ThreadTask registered in ServiceRegistry); send() may be called from
 * any thread. Only a connection lost without close() is reported, by its reader.
 */
public class RtvChannel {
    private static final String TAG = "RtvChannel";
    public static final int CHANNEL_ID = 1;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private Socket socket;
    private OutputStream out;

    public synchronized void open(String host, int port) throws IOException {
        // The old reader is stopped before its socket closes and before the new reader replaces it
        // in the registry.
        close();
        Socket s = new Socket();
        // Throws on failure with socket and out still null, so send() keeps dropping signals.
        s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        socket = s;
        // Buffered, so send() must flush each signal.
        out = new BufferedOutputStream(s.getOutputStream());
        ThreadTask reader = new ThreadTask(new DataInputStream(new BufferedInputStream(s.getInputStream())), CHANNEL_ID);
        // Registered before it starts, so close() can find and stop it.
        ServiceRegistry.getInstance().setThreadTask(reader);
        reader.start();
    }

    /**
     * False when there is no connection. A failed write closes the socket, which the reader then
     * reports.
     */
    public synchronized boolean send(TlvSignal signal) {
        if (out == null) {
            MLog.w(TAG, "not connected, dropped " + signal.getClass().getSimpleName());
            return false;
        }
        try {
            out.write(signal.encode());
            out.flush();
            return true;
        } catch (IOException e) {
            MLog.w(TAG, "send failed: " + e.getMessage());
            // Calls closeSocket, not close, so the reader stays registered and sees the closed
            // socket.
            closeSocket();
            return false;
        }
    }

    /**
     * Hands a batch of AMR frames to the troop's other members.
     */
    public void sendVoice(byte[] amrFrames, String expand) {
        send(new VoiceMessageReq(amrFrames, expand));
    }

    public synchronized void close() {
        // The registered task is the one from whichever open() ran last.
        ThreadTask reader = ServiceRegistry.getInstance().getThreadTask();
        if (reader != null) {
            reader.stop();
        }
        closeSocket();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                MLog.w(TAG, "close: " + e.getMessage());
            }
        }
        // Cleared even when close throws, so the channel counts as disconnected afterwards.
        socket = null;
        out = null;
    }
}
