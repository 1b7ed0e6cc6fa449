/*
 * A request whose value is a long target, then the ints time, type and state, for 20 bytes in all.
 * type is serialized but has no getter, so the other classes here can only pass it along on the
 * wire.
 */
package com.prinodor.sdk.tlv.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * Asks that the troop member targetFenberixId be shut up (state 1) or let speak (state 0) for
 * time seconds; type says what is shut.
 */
public class ShutupReq extends TlvSignal {
    private long targetFenberixId;
    private int time;
    private int type;
    private int state;

    public ShutupReq() {
    }

    public ShutupReq(long targetFenberixId, int time, int type, int state) {
        this.targetFenberixId = targetFenberixId;
        this.time = time;
        this.type = type;
        this.state = state;
    }

    public long getTargetFenberixId() {
        return targetFenberixId;
    }

    public int getTime() {
        return time;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // The layout is 8 bytes of target, then 4 bytes each of time, type and state, in exactly
        // the order read uses.
        out.writeLong(targetFenberixId);
        out.writeInt(time);
        out.writeInt(type);
        out.writeInt(state);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        targetFenberixId = in.readLong();
        time = in.readInt();
        type = in.readInt();
        state = in.readInt();
    }
}
