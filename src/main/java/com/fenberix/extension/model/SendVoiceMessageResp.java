/*
 * Reports a voice send: its result code and message, the voice URL and duration, and an expand
 * string that is only stored.
 */
package com.fenberix.extension.model;

/**
 * The outcome of sendVoiceMessage: result 0 sent, -1 no url, -3 upload failed.
 */
public class SendVoiceMessageResp {
    /**
     * Defaults to 0, so a response whose result was never set reads as sent rather than as an
     * error.
     */
    private int result;
    private String msg;
    private String voiceUrl;
    /**
     * A long with no unit fixed here.
     */
    private long voiceDuration;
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
