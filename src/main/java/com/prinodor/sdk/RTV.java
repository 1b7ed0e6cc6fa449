/*
 * Declares the app-facing voice room API, implemented by YayaRTV. init comes first, then a login
 * through loginBinding; room, mic, playback and message calls follow, and logout or destroy ends
 * the session.
 */
package com.prinodor.sdk;

import android.content.Context;

import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;

/**
 * The real-time voice room: a session in one troop (room) of the voice server.
 */
public interface RTV {

    /**
     * Selects the voice server host; YayaRTV treats null like Test.
     */
    enum Env {
        Product, Test, Oversea
    }

    /**
     * Room mode; Free is the only value.
     */
    enum Mode {
        Free
    }

    interface OnLoginSuccessListener {
        /**
         * Called after the first successful login; YayaRTV passes the room seq given to
         * loginBinding as loginSession.
         */
        void onLoginSuccess(Long fenberixId, String loginSession);
    }

    interface OnTextMessageNotifyListener {
        void onTextMessageNotify(TextMessageNotify textMessageNotify);
    }

    /**
     * Must run before any other call. It delivers initComplete to listener before it returns.
     */
    void init(Context context, String appId, VideoTroopsRespondListener listener, Env env, Mode mode);

    void setNetStateListener(YayaNetStateListener listener);

    void setOnLoginSuccessListener(OnLoginSuccessListener listener);

    void setOnTextMessageNotifyListener(OnTextMessageNotifyListener listener);

    void setBackgroundVoiceLimitEnable(boolean enable);

    /**
     * info is the binding passed to the authenticator and seq is the room to enter; the result
     * arrives through onLoginResp.
     */
    void loginBinding(String info, String seq);

    void logout();

    void requestTroopsList(RequestTroopsListCallback callback);

    void micUp();

    void micDown();

    /**
     * Pauses and resumes room playback right away on the caller's thread; the background limiter
     * uses the same calls.
     */
    void pausePlay();

    void resumePlay();

    /**
     * Levels run from 0 to 10.
     */
    int getVoiceVolume();

    void setVoiceVolume(int volume);

    void sendTextMessage(String text, String expand);

    void sendVoiceMessage(String voiceUrl, String expand);

    void sendRichMessage(String text, String voiceUrl, String expand);

    void sendShutupReq(long targetFenberixId, int time, int type, int state);

    void destroy();
}
