/*
 * Both methods are called on UploadHttpClient's stream executor thread, and there isSuccess is
 * false.
 */
package com.fenberix.extension.net.upload;

/**
 * Outcome of a streamed chunk that did not get through. onStreamEnd: the service can't be reached,
 * the stream can't go on. onStreamFailed: the service refused the chunk, the stream goes on.
 */
public interface StreamCallback {
    void onStreamEnd(boolean isSuccess);

    void onStreamFailed(boolean isSuccess, String status_msg);
}
