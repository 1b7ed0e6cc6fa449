/*
 * A request that carries three strings. Its value holds them in declaration order with no field
 * tags, so the order in write must match the order in read.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * Authenticates the connection: with info (the app's user JSON, {"uid":..,"nickname":..}) the
 * server binds the user and answers ThirdAuthResp; with tt (a ticket of an earlier binding) it
 * answers AuthResp.
 */
public class AuthReq extends TlvSignal {
    private String appId;
    private String info;
    private String tt;

    public AuthReq() {
    }

    public AuthReq(String appId, String info, String tt) {
        this.appId = appId;
        this.info = info;
        this.tt = tt;
    }

    public String getAppId() {
        return appId;
    }

    public String getInfo() {
        return info;
    }

    public String getTt() {
        return tt;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // The order appId, info, tt is the wire layout. Moving a line in write without the same
        // move in read would misread every later field.
        writeString(out, appId);
        writeString(out, info);
        writeString(out, tt);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        appId = readString(in);
        info = readString(in);
        tt = readString(in);
    }
}
