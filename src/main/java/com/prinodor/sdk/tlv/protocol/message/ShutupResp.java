/*
 * A response that appends the request's long target after result and msg. The constructor takes
 * that target from the ShutupReq being answered.
 */
package com.prinodor.sdk.tlv.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.prinodor.sdk.tlv.protocol.info.BaseResp;

/**
 * The answer to ShutupReq, naming its target.
 */
public class ShutupResp extends BaseResp {
    private long targetFenberixId;

    public ShutupResp() {
    }

    public ShutupResp(int result, String msg, ShutupReq req) {
        super(result, msg);
        targetFenberixId = req.getTargetFenberixId();
    }

    public long getTargetFenberixId() {
        return targetFenberixId;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        super.write(out);
        // The target follows BaseResp's fields, matching the order in read.
        out.writeLong(targetFenberixId);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        super.read(in);
        targetFenberixId = in.readLong();
    }
}
