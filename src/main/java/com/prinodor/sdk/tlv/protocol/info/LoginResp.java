/*
 * Adds no fields; its value is BaseResp's result and msg alone.
 */
package com.prinodor.sdk.tlv.protocol.info;

/**
 * The answer to LoginReq.
 */
public class LoginResp extends BaseResp {

    public LoginResp() {
    }

    public LoginResp(int result, String msg) {
        super(result, msg);
    }
}
