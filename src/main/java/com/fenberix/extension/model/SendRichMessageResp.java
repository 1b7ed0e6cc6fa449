/*
 * Reports a rich send that has both text and voice: its result code and message, the text, the
 * voice URL and duration it concerns, and an expand string kept as given.
 */
package com.fenberix.extension.model;

/**
 * The outcome of sendRichMessage: result 0 sent, -1 no url, -2 no text, -3 upload failed.
 */
public class SendRichMessageResp {
    /**
     * A plain int, so a response whose result was never set reads 0, the same as sent.
     */
    private int result;
    private String msg;
    private String text;
    private String voiceUrl;
    /**
     * A long with no unit fixed in this class; it is only stored and returned.
     */
    private long voiceDuration;
    /**
     * Opaque to this class; it is only stored and returned.
     */
    private String expand;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public long getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(long voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
