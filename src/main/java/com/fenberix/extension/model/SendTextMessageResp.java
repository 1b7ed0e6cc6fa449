/*
 * Reports a plain text send: its result code, a message, the text concerned and an expand string
 * kept as given.
 */
package com.fenberix.extension.model;

/**
 * The outcome of sendTextMessage: result 0 sent, -2 no text.
 */
public class SendTextMessageResp {
    /**
     * Defaults to 0, so a response whose result was never set reads as sent.
     */
    private int result;
    private String msg;
    private String text;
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

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}
