/*
 * LiteIm.startVoiceRecord takes this listener; unlike RecorderListener it gets no raw frames, only
 * the start, the finished file with its texts, or an error code.
 */
package com.fenberix.extension.audio.record;

/**
 * The caller's view of a voice message recording.
 */
public interface RecordListener {
    void onRecordStart();

    /** The file, its duration in ms, the recognised text and the second stream's text (null when not streamed). */
    void onRecordFinish(String path, long length, String discernText, String translateText, String expand);

    void onRecordException(int code, String msg);
}
