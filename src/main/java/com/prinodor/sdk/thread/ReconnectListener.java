/*
 * Three separate events; onHttpError's requestId is a request tag, as ChannelAuthenticator passes
 * AuthReq's tag.
 */
package com.prinodor.sdk.thread;

/**
 * Told of the session's connection events, on the service looper. onHttpError carries every
 * authentication result (code 0 is success); onTcpError a lost connection; onConnectResult the
 * result of entering the room.
 */
public interface ReconnectListener {

    void onHttpError(int requestId, int responseCode, String errorReason);

    void onTcpError(int channelId, Exception exception);

    void onConnectResult(int code, String msg);
}
