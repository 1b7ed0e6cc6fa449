/*
 * An immutable pair of a listener key and its response. UploadHttpClient.postEvent builds it and
 * hands it to EventBus.
 */
package com.fenberix.extension.event;

/**
 * An event for the listener registered under its key: 1 the second stream's text, 2 the primary
 * stream's recognition.
 */
public class MessageEvent {
    /**
     * The shown senders use only 1 or 2; this class checks no range.
     */
    private final int key;
    private final EventRespInfo respInfo;

    public MessageEvent(int key, EventRespInfo respInfo) {
        this.key = key;
        this.respInfo = respInfo;
    }

    public int getKey() {
        return key;
    }

    public EventRespInfo getRespInfo() {
        return respInfo;
    }

    @Override
    public String toString() {
        return "MessageEvent{key=" + key + ", respInfo=" + respInfo + "}";
    }
}
