/*
 * onRecordStart comes on the thread that called startRecord, the rest on the capture thread; each
 * 20 ms gives onWbFrame before onNbFrame, and a recording ends with onRecordFinish or
 * onRecordError, never both.
 */
package com.fenberix.extension.audio.record;

/**
 * Recorder's events. onNbFrame gets each AMR-NB frame (8 kHz, header byte first) as it is written
 * to the file, onWbFrame each 20 ms of 16 kHz 16-bit mono PCM (little-endian). Frames and
 * onRecordFinish come on the recorder's thread.
 */
public interface RecorderListener {
    void onRecordStart();

    void onRecordFinish(String path, long length, String expand);

    void onRecordError(int code, String status_msg);

    void onNbFrame(byte[] data);

    void onWbFrame(byte[] data);
}
