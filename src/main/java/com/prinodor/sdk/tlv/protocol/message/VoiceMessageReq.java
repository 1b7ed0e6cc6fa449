/*
 * A request whose value is msg as a length-prefixed byte array, followed by the expand string.
 */
package com.prinodor.sdk.tlv.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * A batch of the sender's AMR frames (msg) for the troop's other members; it has no answer.
 */
public class VoiceMessageReq extends TlvSignal {
    private byte[] msg;
    private String expand;

    public VoiceMessageReq() {
    }

    public VoiceMessageReq(byte[] msg, String expand) {
        this.msg = msg;
        this.expand = expand;
    }

    public byte[] getMsg() {
        return msg;
    }

    public String getExpand() {
        return expand;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // The byte array comes first, then expand. read relies on that order.
        writeBytes(out, msg);
        writeString(out, expand);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        msg = readBytes(in);
        expand = readString(in);
    }
}
