/*
 * Adds no fields; its value is BaseResp's result and msg alone.
 */
package com.prinodor.sdk.tlv.protocol.info;

/**
 * The answer to LogoutReq.
 */
public class LogoutResp extends BaseResp {

    public LogoutResp() {
    }

    public LogoutResp(int result, String msg) {
        super(result, msg);
    }
}
