/*
 * A request whose value is one 4-byte int, state. With state 1, encode gives a 12-byte frame: tag
 * 11, length 4, value 00 00 00 01.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * Puts the caller's mic up (state 1) or down (state 0).
 */
public class MicReq extends TlvSignal {
    private int state;

    public MicReq() {
    }

    public MicReq(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        out.writeInt(state);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        state = in.readInt();
    }
}
