/*
 * One static flag, recording, guards the microphone across every Recorder, and capture holds this
 * instance's running Capture. startRecord opens the file and the AudioRecord on the calling
 * thread, so setup errors are reported before it returns, then hands both to a Capture thread that
 * owns and closes them. stopRecord only raises the Capture's stopped flag; the thread completes
 * its current read, frees everything, and clears the flag and capture before its last callback, so
 * a listener may start a new recording from within that callback.
 */
package com.fenberix.extension.audio.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.prinodor.sdk.MLog;
import com.fenberix.jni.Native;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the microphone at 16 kHz mono on its own thread. Each 20 ms goes to onWbFrame as PCM and,
 * halved to 8 kHz, is encoded to one AMR-NB 12.2 kbit/s frame that is written to the file (after
 * the "#!AMR\n" header) and handed to onNbFrame. The duration is the recorded frames' length in ms.
 */
public class Recorder {
    private static final String TAG = "Recorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int WB_SAMPLES = 320;
    private static final int AMR_MODE = 7;
    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();

    /**
     * Static, so only one recording runs across all Recorder instances; compareAndSet claims it,
     * and the Capture thread or a failed start releases it.
     */
    public static final AtomicBoolean recording = new AtomicBoolean(false);
    private volatile Capture capture;

    /**
     * Returns false when already recording, leaving that recording alone, or, after
     * onRecordError(-102, …), when the capture can't start.
     */
    public boolean startRecord(String path, RecorderListener listener, String expand) {
        // Atomic claim: two threads calling at once get one true and one false.
        if (!recording.compareAndSet(false, true)) {
            MLog.w(TAG, "already recording");
            return false;
        }
        OutputStream out = null;
        AudioRecord record = null;
        // If anything here throws, the file may already exist holding just the header; the stream
        // and AudioRecord are closed and the flag released before onRecordError.
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            out.write(AMR_HEADER);
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer holds at least four 20 ms reads: 320 samples × 2 bytes × 4 = 2560 bytes,
            // or the device minimum if that is larger.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, WB_SAMPLES * 2 * 4));
            if (record.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("AudioRecord not initialized");
            record.startRecording();
            // startRecording can return without the recording state changing, so the state is
            // checked rather than assumed.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                throw new IllegalStateException("AudioRecord did not start");
        } catch (Exception e) {
            MLog.e(TAG, "record can't start: " + e);
            close(out);
            if (record != null) record.release();
            recording.set(false);
            listener.onRecordError(-102, "record can't start: " + e.getMessage());
            return false;
        }
        // onRecordStart runs on the calling thread before the Capture thread starts, so it comes
        // before any frame or finish callback.
        Capture c = new Capture(record, out, path, listener, expand);
        capture = c;
        listener.onRecordStart();
        new Thread(c, "voice-recorder").start();
        return true;
    }

    /** Asks the recording to end; onRecordFinish follows on the recorder's thread. */
    public boolean stopRecord() {
        // Returns false when nothing is recording or a stop is already pending; the loop checks
        // the flag before each read, so the current read completes first.
        Capture c = capture;
        if (c == null || c.stopped) return false;
        c.stopped = true;
        return true;
    }

    private static void close(OutputStream out) {
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            MLog.e(TAG, "close: " + e);
        }
    }

    private class Capture implements Runnable {
        private final AudioRecord record;
        private final OutputStream out;
        private final String path;
        private final RecorderListener listener;
        private final String expand;
        volatile boolean stopped;

        Capture(AudioRecord record, OutputStream out, String path, RecorderListener listener, String expand) {
            this.record = record;
            this.out = out;
            this.path = path;
            this.listener = listener;
            this.expand = expand;
        }

        @Override
        public void run() {
            short[] wb = new short[WB_SAMPLES];
            short[] nb = new short[WB_SAMPLES / 2];
            // One mode 7 frame fits in these 32 bytes; encode returns how many it used.
            byte[] amr = new byte[32];
            long encoder = Native.codec_AmrEncoder_init();
            long frames = 0;
            int filled = 0;
            String error = null;
            try {
                while (!stopped) {
                    // read may return fewer samples than asked, and filled keeps the frame's
                    // position across reads. Example: reads of 200 and then 120 samples complete
                    // one 320-sample, 20 ms frame.
                    int n = record.read(wb, filled, WB_SAMPLES - filled);
                    if (n < 0) {
                        error = "AudioRecord read " + n;
                        break;
                    }
                    filled += n;
                    // continue goes back through the stopped check, so a stop can discard a
                    // partial frame.
                    if (filled < WB_SAMPLES) continue;
                    filled = 0;
                    byte[] pcm = new byte[WB_SAMPLES * 2];
                    for (int i = 0; i < WB_SAMPLES; i++) {
                        pcm[2 * i] = (byte) wb[i];
                        pcm[2 * i + 1] = (byte) (wb[i] >> 8);
                    }
                    listener.onWbFrame(pcm);
                    for (int i = 0; i < nb.length; i++) {
                        // Halves 16 kHz to 8 kHz by averaging each pair of samples: 100 and 300
                        // give 200. The sum is an int, so it can't overflow before the division.
                        nb[i] = (short) ((wb[2 * i] + wb[2 * i + 1]) / 2);
                    }
                    int size = Native.codec_AmrEncoder_encode(encoder, AMR_MODE, nb, amr);
                    // A non-positive size ends the recording with an error instead of writing an
                    // empty frame.
                    if (size <= 0) {
                        error = "AMR encode " + size;
                        break;
                    }
                    byte[] frame = Arrays.copyOf(amr, size);
                    out.write(frame);
                    frames++;
                    listener.onNbFrame(frame);
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                // Runs on every way out of the loop, so the encoder, the AudioRecord and the file
                // are freed before any callback.
                Native.codec_AmrEncoder_exit(encoder);
                record.stop();
                record.release();
                close(out);
            }
            // Cleared before the callback, so a startRecord from within onRecordFinish or
            // onRecordError succeeds.
            capture = null;
            recording.set(false);
            if (error != null) {
                MLog.e(TAG, error);
                listener.onRecordError(-102, error);
            } else {
                // Each frame is 20 ms, so 150 frames report 3000 ms; a partial frame discarded at
                // stop adds nothing.
                listener.onRecordFinish(path, frames * 20, expand);
            }
        }
    }
}
