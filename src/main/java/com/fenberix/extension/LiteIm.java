/*
 * Declares the SDK's voice and IM surface as one interface with nested enums and callback
 * interfaces, so each asynchronous call names the callback type that carries its answer.
 * Recording, playing and messaging reuse the listener types: RecordListener for startVoiceRecord,
 * PlayListener for both play calls, and OnMessageNotifyListener for incoming messages and for
 * TextSendind. init receives the Context, the RTV.Env and the app id; the Env is the same type
 * TextToVoiceSender uses to choose between the service's test and live address.
 */
package com.fenberix.extension;

import android.content.Context;

import com.prinodor.sdk.RTV;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.audio.record.RecordListener;
import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.TextMessage;
import com.fenberix.extension.bean.VoiceMessage;
import com.fenberix.extension.model.SendRichMessageResp;
import com.fenberix.extension.model.SendTextMessageResp;
import com.fenberix.extension.model.SendVoiceMessageResp;
import com.fenberix.extension.model.SpeechDiscernResp;
import com.fenberix.extension.model.UploadFileRespInfo;
import com.fenberix.extension.translate.ResultCallback;
import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;

/**
 * The voice message and IM calls of the SDK; YayaLiteIM.getInstance() returns the one
 * implementation.
 */
public interface LiteIm {

    /**
     * LANGUAGE and TYPE are taken only by speechDiscern and speechDiscernByUrl, together with a
     * DURATION.
     */
    enum LANGUAGE {Chinese, English, Cantonese}

    enum TYPE {SimplifiedChinese, TraditionalChinese}

    /** How long the service keeps a recognised file. */
    enum DURATION {Permanent, OneYear, SixMonth, ThreeMonth, OneMonth, TwoWeek, OneWeek, ThreeDay, OneDay, SixHour}

    /**
     * Incoming messages arrive as the three beans that getTextMessage, getVoiceMessage and
     * getRichMessage return for a TextMessageNotify; TextSendind's answer comes through this same
     * listener.
     */
    interface OnMessageNotifyListener {
        void onTextMessage(TextMessage message);

        void onVoiceMessage(VoiceMessage message);

        void onRichMessage(RichMessage message);

        /** Result of TextSendind: code "0" with the voice file's url, or a failure code and message. */
        void onTextVoiceMeassage(String code, String msg, String voiceUrl);
    }

    /**
     * Declares no methods, so a listener set through setVolumeNotifyListener receives no calls
     * through this type.
     */
    interface VolumeNotifyListener {
    }

    interface UploadVoiceMessageCallback {
        void onUploadVoiceMessageFail(int code, String message);

        void onUploadVoiceMessageSuccess(UploadFileRespInfo info);
    }

    /**
     * onSpeechDiscernSuccess receives an expand string beside the result, matching the expand
     * argument both speech calls take.
     */
    interface SpeechDiscernCallback {
        void onSpeechDiscernFail(int code, String message);

        void onSpeechDiscernSuccess(SpeechDiscernResp resp, String expand);
    }

    interface UploadAndSendVoiceMessageCallBack {
        void onSendFail(String message);

        void onSendSuccess(VoiceMessage message);
    }

    interface UploadAndSendRichMessageCallBack {
        void onSendFail(String message);

        void onSendSuccess(RichMessage message);
    }

    /**
     * These three answer the separate send calls, each with its own response model rather than a
     * success and failure pair.
     */
    interface SendTextMessageCallBack {
        void onSendTextMessage(SendTextMessageResp resp);
    }

    interface SendVoiceMessageCallBack {
        void onSendVoiceMessage(SendVoiceMessageResp resp);
    }

    interface SendRichMessageCallBack {
        void onSendRichMessage(SendRichMessageResp resp);
    }

    void init(Context context, RTV.Env env, String appId);

    void TextSendind(String text, String expand, OnMessageNotifyListener listener);

    void deleFormPath(String path);

    /**
     * The three overloads differ only in the extra int mode and int length; all return a boolean
     * and report through RecordListener, whose onRecordFinish also carries an expand string.
     */
    boolean startVoiceRecord(String filePath, RecordListener listener, String expand);

    boolean startVoiceRecord(String filePath, int mode, RecordListener listener, String expand);

    boolean startVoiceRecord(String filePath, int mode, int length, RecordListener listener, String expand);

    boolean stopVoiceRecord();

    /**
     * startPlayVoice takes a local path; startPlayVoiceByUrl takes a URL and an md5, as
     * downloadVoiceByUrl does, and reports through the same PlayListener type.
     */
    boolean startPlayVoice(String path, PlayListener listener);

    boolean stopPlayVoice();

    void downloadVoiceByUrl(String url, String md5, ResultCallback callback);

    void startPlayVoiceByUrl(String url, String md5, PlayListener listener);

    void setVolumeNotifyListener(VolumeNotifyListener listener);

    void setIsProxy(boolean isProxy);

    void setMaxVoiceCacheSize(int size);

    void sendShutupReq(long targetFenberixId, int time, int type, int state);

    void sendTextMessage(String text, String expand, SendTextMessageCallBack callback);

    void sendVoiceMessage(String url, long length, String expand, SendVoiceMessageCallBack callback);

    void sendRichMessage(String text, String url, long length, String expand, SendRichMessageCallBack callback);

    void uploadVoiceMessage(String file, UploadVoiceMessageCallback callback);

    /**
     * The three translation calls answer through ResultCallback, typed with each call's own result
     * model.
     */
    void querySupportLang(String from, String to, ResultCallback<QuerySupportLanguageRes> callback);

    void translateVoice(String src_url, String from_lang_name, String to_lang_name, String duration, String expand, ResultCallback<VoiceTranslateRes> callback);

    void queryVoiceTranslateResult(String transid, String delete, ResultCallback<QueryVoiceTranslateResultRes> callback);

    void destroy();

    boolean isRecording();

    boolean isPlaying();

    void setOnMessageNotifyListener(OnMessageNotifyListener listener);

    /**
     * Each returns a message bean for a TextMessageNotify; VoiceMessage describes the rich text
     * layout its fields are carried in.
     */
    TextMessage getTextMessage(TextMessageNotify textMessageNotify);

    VoiceMessage getVoiceMessage(TextMessageNotify textMessageNotify);

    RichMessage getRichMessage(TextMessageNotify textMessageNotify);

    /**
     * Both take a local file path and a length and answer once through their callback: onSendFail
     * with a message, or onSendSuccess with the finished message bean, so upload and send report
     * as one result.
     */
    void uploadAndSendVoiceMessage(String filePath, long length, UploadAndSendVoiceMessageCallBack callback);

    void uploadAndSendRichMessage(String filePath, long length, UploadAndSendRichMessageCallBack callback);

    void speechDiscernByUrl(LANGUAGE language, TYPE type, String url, DURATION duration, SpeechDiscernCallback callback, String expand);

    void speechDiscern(LANGUAGE language, TYPE type, String filePath, DURATION duration, SpeechDiscernCallback callback, String expand);
}
