package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The answer to LoginReq, naming the troop entered.
 */
public class LoginResp extends BaseResp {
    private String troopsId;

    public LoginResp() {
    }

    public LoginResp(int result, String msg, String troopsId) {
        super(result, msg);
        this.troopsId = troopsId;
    }

    public String getTroopsId() {
        return troopsId;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        super.write(out);
        writeString(out, troopsId);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        super.read(in);
        troopsId = readString(in);
    }
}
