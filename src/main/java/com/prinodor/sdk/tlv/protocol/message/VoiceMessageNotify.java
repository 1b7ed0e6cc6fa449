/*
 * A notification whose value is a long fenberixId, then msg as a length-prefixed byte array, then
 * an expand string.
 */
package com.prinodor.sdk.tlv.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * A member's AMR frames (msg) as the others receive them, with the sender's fenberix id.
 */
public class VoiceMessageNotify extends TlvSignal {
    private long fenberixId;
    private byte[] msg;
    private String expand;

    public VoiceMessageNotify() {
    }

    public VoiceMessageNotify(long fenberixId, byte[] msg, String expand) {
        this.fenberixId = fenberixId;
        this.msg = msg;
        this.expand = expand;
    }

    /**
     * Returns a boxed Long built from the primitive field, so it is never null here.
     */
    public Long getFenberixId() {
        return fenberixId;
    }

    public byte[] getMsg() {
        return msg;
    }

    public String getExpand() {
        return expand;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        out.writeLong(fenberixId);
        // writeBytes writes the 4-byte length before the frames, so read knows exactly how many
        // bytes belong to msg.
        writeBytes(out, msg);
        writeString(out, expand);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        fenberixId = in.readLong();
        msg = readBytes(in);
        expand = readString(in);
    }
}
