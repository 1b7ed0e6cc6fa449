/*
 * The shared layout of member notifications: a long fenberixId, a nickname string, then an int
 * state. MicStateNotify and TroopsChangeNotify add nothing, so the frame's tag is the only thing
 * that tells them apart.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * A change of one troop member told to the others: who, and the new state (1 or 0).
 */
public abstract class MemberNotify extends TlvSignal {
    private long fenberixId;
    private String nickname;
    private int state;

    protected MemberNotify() {
    }

    protected MemberNotify(long fenberixId, String nickname, int state) {
        this.fenberixId = fenberixId;
        this.nickname = nickname;
        this.state = state;
    }

    public long getFenberixId() {
        return fenberixId;
    }

    public String getNickname() {
        return nickname;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // The order fenberixId, nickname, state must match read. Both subclasses depend on it
        // because neither overrides write or read.
        out.writeLong(fenberixId);
        writeString(out, nickname);
        out.writeInt(state);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        fenberixId = in.readLong();
        nickname = readString(in);
        state = in.readInt();
    }
}
