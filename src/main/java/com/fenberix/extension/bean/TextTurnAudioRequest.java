/*
 * Write-only bean: it has setters and toString but no getters, because Gson reads the fields
 * directly when TextToVoiceSender serialises it. fenberixId is a primitive long, so it is sent as
 * 0 when never set, while unset String fields are left out of the JSON.
 */
package com.fenberix.extension.bean;

/**
 * A text-to-voice request, sent as JSON to the text-to-voice service by TextToVoiceSender.
 */
public class TextTurnAudioRequest {
    private String appId;
    private long fenberixId;
    private String text;
    private String expand;
    private String mode;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFenberixId(long fenberixId) {
        this.fenberixId = fenberixId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        // Lists every field, the full text included.
        return "TextTurnAudioRequest{appId=" + appId + ", fenberixId=" + fenberixId + ", text=" + text
                + ", expand=" + expand + ", mode=" + mode + "}";
    }
}
