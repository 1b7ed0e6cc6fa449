/*
 * Extends AuthResp by one trailing string, tt. Its value is result, msg, fenberixId, nickname, tt.
 * On the wire it has its own tag and is not an AuthResp, so AuthResp listeners do not receive it.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The answer to a binding of the app's user: the account, plus the ticket (tt) that
 * authenticates it again later.
 */
public class ThirdAuthResp extends AuthResp {
    private String tt;

    public ThirdAuthResp() {
    }

    public ThirdAuthResp(int result, String msg, long fenberixId, String nickname, String tt) {
        super(result, msg, fenberixId, nickname);
        this.tt = tt;
    }

    public String getTt() {
        return tt;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        super.write(out);
        writeString(out, tt);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        super.read(in);
        tt = readString(in);
    }
}
