/*
 * Declares the app's listener for every room answer and notice. YayaRTV calls it from onSignal,
 * from login and logout handling, and from the reconnect callbacks.
 */
package com.prinodor.sdk;

import com.prinodor.sdk.tlv.protocol.message.ShutupNotify;
import com.prinodor.sdk.tlv.protocol.message.ShutupResp;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;

/**
 * The voice room's answers and notifications. Except initComplete, they arrive on the SDK's
 * service thread; onRecordVolumeNotify comes from the recording thread.
 */
public interface VideoTroopsRespondListener {

    void initComplete();

    /**
     * As YayaRTV calls it, pushSwitch is always 0, openCloseSwitch is false, ret repeats
     * resultCode, and fenberixUid is 0 when it is unknown.
     */
    void onLoginResp(int resultCode, String msg, long fenberixUid, byte pushSwitch, boolean openCloseSwitch, int ret);

    void onLogoutResp(long ret, String msg);

    /**
     * session is the room seq from loginBinding; in YayaRTV, state 0 also frees the member's
     * speaker slot.
     */
    void onTroopsListChangeNotify(String session, long fenberixId, String nickname, int state);

    /**
     * strMic is the mic state written in decimal, such as "1" for mic up.
     */
    void onMicResp(long ret, String msg, String strMic);

    void onMicStateChangeNotify(String session, long uid, String nickname, int state);

    void onSendTextMessageResp(long ret, String msg, String expand);

    void onTextMessageNotify(TextMessageNotify notify);

    void onShutUpMeassage(ShutupResp resp);

    void onNotifyShutUpMessage(ShutupNotify notify);

    /**
     * These three follow a recovery that starts after the first login; a failed first login comes
     * through onLoginResp instead.
     */
    void onReconnectStart();

    void onReconnectSuccess();

    void onReconnectFail(int result, String msg);

    void audioRecordUnavailableNotify(int result, String msg);

    void onPlayVolumeNotify(float avgVolume, float maxVolume);

    void onRecordVolumeNotify(float avgVolume, float maxVolume);

    void onRealTimeVoiceMessageNotify(String session, long senderId, String base64Voice);

    void onSendRealTimeVoiceMessageResp(long ret, String msg);

    void onProxyQueryNotification(String msg, int arg1, int arg2);

    void onModeSettingResp(long ret, String msg, RTV.Mode mode);

    void onTroopsModeChangeNotify(RTV.Mode mode, boolean arg1);

    @Deprecated
    void onGetRoomResp(long ret, String msg);

    @Deprecated
    void onAuthResp(long ret, String msg);
}
