/*
 * The shared head of every response value: an int result, then a msg string. Subclasses call
 * super.write and super.read first and append their own fields after these.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * The voice server's answer to a request: result 0 is success, msg says why otherwise.
 */
public abstract class BaseResp extends TlvSignal {
    private int result;
    private String msg;

    protected BaseResp() {
    }

    protected BaseResp(int result, String msg) {
        this.result = result;
        this.msg = msg;
    }

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // The int is written as 4 bytes big-endian and msg as a length-prefixed string. Subclass
        // fields start right after msg.
        out.writeInt(result);
        writeString(out, msg);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        result = in.readInt();
        msg = readString(in);
    }
}
