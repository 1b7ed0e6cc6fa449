/*
 * A notification whose value is a long fenberixId, then int time, then int state. The constructor
 * taking a ShutupReq copies the request's time and state. The request's type is not carried over.
 */
package com.prinodor.sdk.tlv.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * Tells the target of a ShutupReq who (fenberixId) shut it up or let it speak, and for how long.
 */
public class ShutupNotify extends TlvSignal {
    private long fenberixId;
    private int time;
    private int state;

    public ShutupNotify() {
    }

    public ShutupNotify(long fenberixId, ShutupReq req) {
        this.fenberixId = fenberixId;
        // Only time and state come from the request. Its target and type do not appear in this
        // notification.
        time = req.getTime();
        state = req.getState();
    }

    public long getFenberixId() {
        return fenberixId;
    }

    public int getTime() {
        return time;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        out.writeLong(fenberixId);
        out.writeInt(time);
        out.writeInt(state);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        fenberixId = in.readLong();
        time = in.readInt();
        state = in.readInt();
    }
}
