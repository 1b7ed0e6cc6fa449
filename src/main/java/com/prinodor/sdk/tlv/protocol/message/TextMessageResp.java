/*
 * A response that appends an expand string after result and msg. The sender can use it to match
 * the answer to the TextMessageReq it sent, since that request carries the same field.
 */
package com.prinodor.sdk.tlv.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.prinodor.sdk.tlv.protocol.info.BaseResp;

/**
 * The answer to TextMessageReq, with the message's expand.
 */
public class TextMessageResp extends BaseResp {
    private String expand;

    public TextMessageResp() {
    }

    public TextMessageResp(int result, String msg, String expand) {
        super(result, msg);
        this.expand = expand;
    }

    public String getExpand() {
        return expand;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        super.write(out);
        writeString(out, expand);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        super.read(in);
        expand = readString(in);
    }
}
