/*
 * A request whose value is one length-prefixed string, troopsId. read and write handle only that
 * single field, so their order cannot drift.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * Enters the authenticated user into troop (room) troopsId.
 */
public class LoginReq extends TlvSignal {
    private String troopsId;

    public LoginReq() {
    }

    public LoginReq(String troopsId) {
        this.troopsId = troopsId;
    }

    public String getTroopsId() {
        return troopsId;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeString(out, troopsId);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        troopsId = readString(in);
    }
}
