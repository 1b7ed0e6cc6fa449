/*
 * Holds the code and payload of one MessageEvent. In the shown senders, -1 marks a stream's last
 * chunk that could not reach the service.
 */
package com.fenberix.extension.event;

/**
 * Code 0 means success and then the payload holds the result.
 */
public class EventRespInfo {
    private int code;
    /**
     * Typed Object, so a reader casts it. Events from UploadHttpClient carry an EventPayload.
     */
    private Object payload;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "EventRespInfo{code=" + code + ", payload=" + payload + "}";
    }
}
