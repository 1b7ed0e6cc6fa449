/*
 * Uses MemberNotify's layout unchanged; its tag alone marks the change as a mic state.
 */
package com.prinodor.sdk.tlv.protocol.info;

/**
 * A member's mic went up (state 1) or down (state 0).
 */
public class MicStateNotify extends MemberNotify {

    public MicStateNotify() {
    }

    public MicStateNotify(long fenberixId, String nickname, int state) {
        super(fenberixId, nickname, state);
    }
}
