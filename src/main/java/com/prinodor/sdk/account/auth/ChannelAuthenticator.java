/*
 * Opens the channel and sends one AuthReq, carrying either the stored login JSON or a ticket. It
 * then waits for the AuthResp or ThirdAuthResp that ServiceRegistry delivers to onSignal. A failed
 * connect and a server answer both end in done(), which notifies the registry first and then
 * clears and calls the single pending callback. Only one callback is held, so a second
 * authenticate before the answer replaces the first, and the first caller is never called back.
 */
package com.prinodor.sdk.account.auth;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.account.AccountState;
import com.prinodor.sdk.account.AuthCallback;
import com.prinodor.sdk.rtv.RtvChannel;
import com.prinodor.sdk.thread.EventListener;
import com.prinodor.sdk.thread.ServiceRegistry;
import com.prinodor.sdk.tlv.protocol.info.AuthReq;
import com.prinodor.sdk.tlv.protocol.info.AuthResp;
import com.prinodor.sdk.tlv.protocol.info.ThirdAuthResp;

import java.io.IOException;

import yaya.tlv.signal.TlvSignal;

/**
 * Authenticates the session on a new connection of its channel: recover() binds the login's user
 * again, authenticate() uses a ticket. The answer is stored in AccountState, reported to the
 * reconnect listeners (ServiceRegistry.notifyHttpError, code 0 on success) and handed to the
 * waiting AuthCallback. Runs on the service looper.
 */
public class ChannelAuthenticator implements AuthRecoveryHandler, TokenAuthenticator, EventListener {
    /**
     * The tag of an empty AuthReq, used as the request id when done() reports to the reconnect
     * listeners.
     */
    private static final int AUTH_REQUEST = new AuthReq().getTag();

    private final RtvChannel channel;
    private final String appId;
    private final String host;
    private final int port;
    /**
     * Null until setLoginInfo runs; recover() sends whatever it holds at that moment.
     */
    private String loginInfo;
    /**
     * The one callback awaiting an answer; done() clears it before calling it, so a callback that
     * starts a new authentication keeps its own.
     */
    private AuthCallback pending;

    public ChannelAuthenticator(RtvChannel channel, String appId, String host, int port) {
        this.channel = channel;
        this.appId = appId;
        this.host = host;
        this.port = port;
        // Both response types reach onSignal from construction on, before any request is sent.
        ServiceRegistry.getInstance().register(AuthResp.class, this);
        ServiceRegistry.getInstance().register(ThirdAuthResp.class, this);
    }

    /**
     * The app's user JSON of the login, bound again by recover().
     */
    public void setLoginInfo(String loginInfo) {
        this.loginInfo = loginInfo;
    }

    @Override
    public void recover(AuthCallback callback) {
        authenticate(new AuthReq(appId, loginInfo, null), callback);
    }

    @Override
    public void authenticate(String token, AuthCallback callback) {
        authenticate(new AuthReq(appId, null, token), callback);
    }

    private void authenticate(AuthReq req, AuthCallback callback) {
        // Set before connecting so that a connect failure can still report through done().
        pending = callback;
        try {
            channel.open(host, port);
        } catch (IOException e) {
            MLog.w("ChannelAuthenticator", "connect failed: " + e);
            // -1 stands for a failed connect, and no request is sent.
            done(-1, "connect failed: " + e.getMessage());
            return;
        }
        channel.send(req);
    }

    @Override
    public void onSignal(TlvSignal signal) {
        AuthResp resp = (AuthResp) signal;
        // The ThirdAuthResp check comes first so that reply is stored only as a third-party
        // answer; a nonzero result stores nothing but is still reported.
        if (resp.getResult() == 0 && resp instanceof ThirdAuthResp) {
            AccountState.getInstance().setThirdAuthResp((ThirdAuthResp) resp);
        } else if (resp.getResult() == 0) {
            AccountState.getInstance().setAuthResp(resp);
        }
        done(resp.getResult(), resp.getMsg());
    }

    private void done(int result, String msg) {
        // The listeners hear every result, success or not, before the callback does.
        ServiceRegistry.getInstance().notifyHttpError(AUTH_REQUEST, result, msg);
        AuthCallback callback = pending;
        pending = null;
        if (callback != null) {
            callback.onAuthResult(result, msg);
        }
    }
}
