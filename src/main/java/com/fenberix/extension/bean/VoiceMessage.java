/*
 * Same holder pattern as RichMessage without the text, one getter and setter per field and no
 * checks. msgId reads 0 until set, while the boxed fenberixId, duration and time stay null until
 * set.
 */
package com.fenberix.extension.bean;

/**
 * A voice message: the uploaded file's id (its URL) and the duration, as carried in the rich text
 * "01|&lt;file id&gt;|&lt;duration&gt;|".
 */
public class VoiceMessage {
    private long msgId;
    private String roomId;
    private Long fenberixId;
    /**
     * Holds the file id from the rich text, which serves as the file's URL.
     */
    private String fileUrl;
    private Long duration;
    private Long time;
    private String expand;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public Long getFenberixId() {
        return fenberixId;
    }

    public void setFenberixId(Long fenberixId) {
        this.fenberixId = fenberixId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
