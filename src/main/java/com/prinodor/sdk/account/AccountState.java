/*
 * Keeps the current login's results as one shared instance. A binding sets thirdAuthResp and its
 * ticket tt, and a ticket authentication sets authResp. The id lookup prefers authResp. Each field
 * is volatile, but clear and setThirdAuthResp change several fields without a lock, so a reader at
 * that moment can see them half updated.
 */
package com.prinodor.sdk.account;

import com.prinodor.sdk.tlv.protocol.info.AuthResp;
import com.prinodor.sdk.tlv.protocol.info.ThirdAuthResp;

/**
 * The logged-in account: the last binding (ThirdAuthResp, with its ticket tt) and the last
 * authentication by ticket (AuthResp). clear() forgets both at logout.
 */
public class AccountState {
    private static final AccountState instance = new AccountState();

    private volatile AuthResp authResp;
    private volatile ThirdAuthResp thirdAuthResp;
    private volatile String tt;

    public static AccountState getInstance() {
        return instance;
    }

    public AuthResp getAuthResp() {
        return authResp;
    }

    public void setAuthResp(AuthResp authResp) {
        this.authResp = authResp;
    }

    public ThirdAuthResp getThirdAuthResp() {
        return thirdAuthResp;
    }

    public void setThirdAuthResp(ThirdAuthResp thirdAuthResp) {
        this.thirdAuthResp = thirdAuthResp;
        // The ticket is copied here and kept when authResp later changes; only clear removes it.
        this.tt = thirdAuthResp.getTt();
    }

    public String getTt() {
        return tt;
    }

    /**
     * The fenberix id of the latest authentication, null before any.
     */
    public Long getFenberixId() {
        // The assignment compiles only because ThirdAuthResp is an AuthResp. Example: after a
        // binding alone, the binding's id is returned; after a later ticket authentication, that
        // newer id is returned.
        AuthResp resp = authResp != null ? authResp : thirdAuthResp;
        return resp == null ? null : resp.getFenberixId();
    }

    public void clear() {
        authResp = null;
        thirdAuthResp = null;
        tt = null;
    }
}
