/*
 * A response that extends BaseResp's layout. The value is result, msg, then fenberixId and
 * nickname.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The authenticated account: its fenberix id and nickname.
 */
public class AuthResp extends BaseResp {
    private long fenberixId;
    private String nickname;

    public AuthResp() {
    }

    public AuthResp(int result, String msg, long fenberixId, String nickname) {
        super(result, msg);
        this.fenberixId = fenberixId;
        this.nickname = nickname;
    }

    public long getFenberixId() {
        return fenberixId;
    }

    public String getNickname() {
        return nickname;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // super.write goes first so the BaseResp fields lead. ThirdAuthResp appends tt after
        // these, so this order must stay fixed.
        super.write(out);
        out.writeLong(fenberixId);
        writeString(out, nickname);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        super.read(in);
        fenberixId = in.readLong();
        nickname = readString(in);
    }
}
