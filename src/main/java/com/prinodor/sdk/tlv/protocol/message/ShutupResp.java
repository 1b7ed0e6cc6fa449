package com.prinodor.sdk.tlv.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.prinodor.sdk.tlv.protocol.info.BaseResp;

/**
 * The answer to ShutupReq, repeating the request.
 */
public class ShutupResp extends BaseResp {
    private long targetFenberixId;
    private int time;
    private int type;
    private int state;

    public ShutupResp() {
    }

    public ShutupResp(int result, String msg, ShutupReq req) {
        super(result, msg);
        targetFenberixId = req.getTargetFenberixId();
        time = req.getTime();
        type = req.getType();
        state = req.getState();
    }

    public long getTargetFenberixId() {
        return targetFenberixId;
    }

    public int getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeLong(targetFenberixId);
        out.writeInt(time);
        out.writeInt(type);
        out.writeInt(state);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        super.read(in);
        targetFenberixId = in.readLong();
        time = in.readInt();
        type = in.readInt();
        state = in.readInt();
    }
}
