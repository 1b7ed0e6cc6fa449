/*
 * Uses MemberNotify's layout unchanged; its tag alone marks the change as entering or leaving.
 */
package com.prinodor.sdk.tlv.protocol.info;

/**
 * A member entered (state 1) or left (state 0) the troop.
 */
public class TroopsChangeNotify extends MemberNotify {

    public TroopsChangeNotify() {
    }

    public TroopsChangeNotify(long fenberixId, String nickname, int state) {
        super(fenberixId, nickname, state);
    }
}
