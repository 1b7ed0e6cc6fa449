/*
 * start() builds and starts an AudioRecord under the instance lock and hands it to a new thread
 * running run(). stop() clears running, clears the shared canceller and waits up to a second for
 * that thread. From then on run() owns the record and the native encoder: it reads whole frames,
 * cancels echo, encodes and batches. When its loop ends it frees the encoder, then stops and
 * releases the record. running is the only signal between the calling threads and the recording
 * thread.
 */
package com.prinodor.sdk.audio.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.fenberix.jni.Native;
import com.prinodor.sdk.MLog;
import com.prinodor.sdk.Point2Point;
import com.prinodor.sdk.VideoTroopsRespondListener;
import com.prinodor.sdk.audio.echo.EchoCanceller;
import com.prinodor.sdk.audio.echo.EchoCancellerHolder;
import com.prinodor.sdk.rtv.RtvChannel;
import com.prinodor.sdk.util.JsonUtil;

import java.io.ByteArrayOutputStream;

/**
 * The mic while it is up: 8 kHz mono 16-bit frames of 160 samples read on their own thread, each
 * through the echo canceller, AMR-encoded at the room's mode and sent to the room in batches of
 * BATCH_FRAMES (100 ms). Each batch also reports its level to onRecordVolumeNotify.
 */
public class MicRecorder implements Runnable {

    private static final String TAG = "MicRecorder";
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 160;
    private static final int BATCH_FRAMES = 5;
    // One canceller for the process: PlayoutTrack keeps feeding the first one it finds.
    private static final EchoCanceller ECHO = new EchoCanceller();

    private final int mode;
    private final RtvChannel channel;
    private final VideoTroopsRespondListener listener;
    /**
     * Set by start() just before the thread starts; run() reads it once.
     */
    private AudioRecord record;
    private Thread thread;
    /**
     * Checked by run() before each send and by readFrame between reads, so stop() is noticed
     * within one read.
     */
    private volatile boolean running;

    public MicRecorder(int mode, RtvChannel channel, VideoTroopsRespondListener listener) {
        this.mode = mode;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * Starts recording, or fires audioRecordUnavailableNotify and returns false when AudioRecord
     * can't be made or can't start.
     */
    public synchronized boolean start() {
        // A second start while recording does nothing and reports success.
        if (running) {
            return true;
        }
        // The device minimum for this format; the size used is that or 3200 bytes (2 batches × 5
        // frames × 160 samples × 2 bytes), whichever is larger.
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minSize <= 0) {
            return unavailable(minSize, "no buffer size for 8 kHz mono 16-bit");
        }
        // At least two batches of 16-bit samples.
        int size = Math.max(minSize, 2 * BATCH_FRAMES * FRAME_SAMPLES * 2);
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            // startRecording is called only on a record that initialized; any other record fails
            // the recording-state check below.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
            }
        } catch (Exception e) {
            // Construction or start can throw; audioRecord may then be null or not recording, and
            // the check below handles both.
            MLog.w(TAG, "AudioRecord:" + e.getMessage());
        }
        // Both a null record and one that didn't start end here, and a record that was made is
        // released so the mic isn't held.
        if (audioRecord == null
                || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            if (audioRecord != null) {
                audioRecord.release();
            }
            // AudioRecord.ERROR is the code given for every construction or start failure.
            return unavailable(AudioRecord.ERROR, "AudioRecord can't start");
        }
        record = audioRecord;
        // Set before the thread starts so the first frame already goes through it.
        EchoCancellerHolder.canceller = ECHO;
        running = true;
        thread = new Thread(this, "MicRecorder");
        thread.start();
        return true;
    }

    /** Stops recording; no batch is sent after this returns. */
    public void stop() {
        Thread recorder;
        // Only the fields are swapped under the lock; the join runs outside it.
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            recorder = thread;
            thread = null;
        }
        // Cleared before the join, so playback stops feeding it and run() skips cancellation for
        // any last frames.
        EchoCancellerHolder.canceller = null;
        try {
            // Waits at most one second for run() to finish its cleanup.
            recorder.join(1000);
        } catch (InterruptedException e) {
            MLog.w(TAG, "interrupt");
        }
    }

    private boolean unavailable(int code, String msg) {
        MLog.w(TAG, msg + " " + code);
        listener.audioRecordUnavailableNotify(code, msg);
        return false;
    }

    @Override
    public void run() {
        // Urgent audio priority keeps the reads from falling behind the record buffer.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioRecord audioRecord = record;
        long encoder = Native.codec_AmrEncoder_init();
        short[] pcm = new short[FRAME_SAMPLES];
        // Room for one encoded frame; encode returns how many bytes it used.
        byte[] amr = new byte[32];
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        int frames = 0;
        double sum = 0;
        int peak = 0;
        // Time of the batch's first frame, sent in the location JSON.
        long timestamp = System.currentTimeMillis();
        while (running) {
            // A failed read, or a stop in the middle of a frame, ends the loop without encoding
            // the partial frame.
            if (!readFrame(audioRecord, pcm)) {
                break;
            }
            EchoCanceller canceller = EchoCancellerHolder.canceller;
            if (canceller != null) {
                canceller.process(pcm);
            }
            for (short s : pcm) {
                sum += (double) s * s;
                peak = Math.max(peak, Math.abs(s));
            }
            int len = Native.codec_AmrEncoder_encode(encoder, mode, pcm, amr);
            // A frame that encodes to nothing is left out of the batch but still counts toward
            // BATCH_FRAMES.
            if (len > 0) {
                batch.write(amr, 0, len);
            }
            if (++frames == BATCH_FRAMES) {
                // Checked again so no batch is sent once stop() has cleared running.
                if (!running) {
                    break;
                }
                // expand is empty unless Point2Point is open; then it carries the position and the
                // batch timestamp.
                String expand = Point2Point.sIsOpen ? JsonUtil.locationToJson(
                        String.valueOf(Point2Point.sPosition), String.valueOf(timestamp)) : "";
                channel.sendVoice(batch.toByteArray(), expand);
                // The mean is over all 800 samples of the batch, and the peak is squared so both
                // go through the same dB scale.
                listener.onRecordVolumeNotify(toVolume(sum / (frames * FRAME_SAMPLES)),
                        toVolume((double) peak * peak));
                batch.reset();
                frames = 0;
                sum = 0;
                peak = 0;
                timestamp = System.currentTimeMillis();
            }
        }
        // Cleanup runs on this thread whatever ended the loop, so the record and the encoder are
        // each freed once.
        Native.codec_AmrEncoder_exit(encoder);
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            MLog.w(TAG, "AudioRecord:" + e.getMessage());
        }
        audioRecord.release();
    }

    /** Fills pcm from the record; false when the record fails. */
    private boolean readFrame(AudioRecord audioRecord, short[] pcm) {
        int got = 0;
        // read can return fewer samples than asked, so it loops until the frame is full; a return
        // of zero is retried.
        while (got < pcm.length && running) {
            int n = audioRecord.read(pcm, got, pcm.length - got);
            if (n < 0) {
                MLog.w(TAG, "read:" + n);
                return false;
            }
            got += n;
        }
        // False when stop() cut the frame short.
        return got == pcm.length;
    }

    /** A square level in dB, divided by 100 and clamped to [0, 1], as for the play volume. */
    private static float toVolume(double square) {
        // Example: a peak of 32767 squares to about 1.07e9, or 90.3 dB, giving 0.903; a mean
        // square of 1 or less gives 0.
        double db = square > 0 ? 10 * Math.log10(square) : 0;
        return (float) Math.min(1.0d, Math.max(0.0d, db / 100));
    }
}
