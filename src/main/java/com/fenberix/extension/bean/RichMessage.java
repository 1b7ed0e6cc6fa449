/*
 * Plain holder with a getter and setter for each field and no checks, so each value is whatever a
 * setter last stored. msgId is a primitive long that reads 0 until set, while fenberixId, duration
 * and time are boxed Longs that stay null until set.
 */
package com.fenberix.extension.bean;

/**
 * A voice message with a text beside it, usually the voice's recognised text.
 */
public class RichMessage {
    private long msgId;
    private String roomId;
    /**
     * Boxed, so callers unboxing it into a long must handle null first.
     */
    private Long fenberixId;
    private String text;
    private String fileUrl;
    private Long duration;
    private Long time;
    /**
     * Stored and returned unchanged; this class never reads it.
     */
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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
