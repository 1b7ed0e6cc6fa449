/*
 * Same layout as RichMessage minus fileUrl and duration, with a getter and setter per field and no
 * checks. msgId reads 0 until set; the boxed fenberixId and time stay null, so they must be
 * checked before unboxing.
 */
package com.fenberix.extension.bean;

/**
 * A text message received from the room, as handed to OnMessageNotifyListener.onTextMessage.
 */
public class TextMessage {
    private long msgId;
    private String roomId;
    private Long fenberixId;
    private String text;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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
