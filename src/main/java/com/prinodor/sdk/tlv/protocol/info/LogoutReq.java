/*
 * A request with an empty value. encode yields only the 8-byte header, with length 0.
 */
package com.prinodor.sdk.tlv.protocol.info;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import yaya.tlv.signal.TlvSignal;

/**
 * Leaves the troop; it has no fields.
 */
public class LogoutReq extends TlvSignal {

    @Override
    protected void write(DataOutputStream out) {
    }

    @Override
    protected void read(DataInputStream in) {
    }
}
