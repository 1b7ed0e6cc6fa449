/*
 * Read-only fields, filled by JSON parsing of the recognition reply.
 */
package com.fenberix.extension.model;

/**
 * The speech service's reply to a recognition: result 0 with the recognised content, or another
 * result with its message.
 */
public class SpeechDiscernResp {
    /**
     * An Integer, so it is null when the reply lacks result, and unboxing it then throws.
     */
    private Integer result;
    private String msg;
    private String content;

    public Integer getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public String getContent() {
        return content;
    }
}
