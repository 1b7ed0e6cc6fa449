/*
 * A response that appends an int state after BaseResp's result and msg. The value is therefore 4
 * bytes, then msg, then 4 more bytes.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The answer to MicReq, with the state it set.
 */
public class MicResp extends BaseResp {
    private int state;

    public MicResp() {
    }

    public MicResp(int result, String msg, int state) {
        super(result, msg);
        this.state = state;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(state);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        super.read(in);
        state = in.readInt();
    }
}
