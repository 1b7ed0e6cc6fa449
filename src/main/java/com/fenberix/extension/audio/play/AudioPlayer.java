/*
 * Keeps at most one Playback as current: play stops it and starts a new Playback on a fresh
 * thread, and stop only sets that Playback's stopped flag, which the thread checks between frames
 * and while waiting for the tail. The flag also means "already reported": finish and fail set it,
 * so each playback reports at most one of completion or error, and isPlaying turns false once it
 * has. The listener is read at each event, so setPlayListener takes effect even for a playback
 * already running.
 */
package com.fenberix.extension.audio.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.prinodor.sdk.MLog;
import com.fenberix.jni.Native;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Plays an AMR-NB file ("#!AMR\n" then frames) on its own thread: each frame is decoded through
 * Native into 8 kHz PCM and written to an AudioTrack. Reports start, completion (once the track
 * has played what it got) and errors (-102) to its PlayListener; a stopped playback reports
 * nothing more.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = 160;
    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();

    private volatile PlayListener listener;
    /**
     * The Playback that play started last, or null after stop. A Playback that ends by itself
     * stays here with stopped set, which is why isPlaying checks the flag as well.
     */
    private volatile Playback current;

    public void setPlayListener(PlayListener listener) {
        this.listener = listener;
    }

    /** Stops what is playing and starts path. */
    public boolean play(String path) {
        // The previous playback is only told to stop; its thread may still be winding down while
        // the new one opens its file.
        stop();
        Playback p = new Playback(path);
        current = p;
        new Thread(p, "voice-player").start();
        // Reading and decoding happen on the new thread, so this always returns true and any
        // failure, a missing file included, is reported later through onPlayException.
        return true;
    }

    /** Returns whether something was playing. */
    public boolean stop() {
        // current is cleared before the flag is set, so isPlaying is false from here on even while
        // the thread is still running.
        Playback p = current;
        current = null;
        if (p == null || p.stopped) return false;
        p.stopped = true;
        return true;
    }

    public boolean isPlaying() {
        Playback p = current;
        return p != null && !p.stopped;
    }

    /**
     * Reads at most the length the file had when opened and trims the array to what was actually
     * read; an empty file gives zero bytes, which the header check then rejects.
     */
    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            return Arrays.copyOf(data, off);
        } finally {
            in.close();
        }
    }

    private class Playback implements Runnable {
        private final String path;
        volatile boolean stopped;

        Playback(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            AudioTrack track = null;
            try {
                byte[] data = readFile(path);
                // A file shorter than the six-byte header, or one starting with anything else,
                // fails before any AudioTrack is made.
                if (data.length < AMR_HEADER.length || !Arrays.equals(AMR_HEADER, Arrays.copyOf(data, AMR_HEADER.length))) {
                    fail("not an AMR file");
                    return;
                }
                int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The buffer holds at least four 20 ms frames: 160 samples × 2 bytes × 4 = 1280
                // bytes, or the device minimum if that is larger.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_SAMPLES * 2 * 4), AudioTrack.MODE_STREAM);
                if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                    fail("AudioTrack not initialized");
                    return;
                }
                track.play();
                PlayListener l = listener;
                // Skipped when stop came during setup, so a stopped playback stays silent.
                if (!stopped && l != null) l.onPlayStart();
                // In streaming mode AudioTrack.write blocks until its data is queued, so this
                // returns only once all but the buffered tail has played, or once the playback was
                // stopped.
                long frames = decodeAndWrite(data, track);
                // Wait until the track has played what it got, at most its length plus a second.
                long deadline = System.currentTimeMillis() + frames * 1000 / SAMPLE_RATE + 1000;
                // The returned count is in samples, the unit the head position counts; the mask
                // reads the head's int as unsigned. Example: 50 frames give 8000 samples, so the
                // wait ends at head position 8000 or after 8000 × 1000 / 8000 + 1000 = 2000 ms.
                while (!stopped && (track.getPlaybackHeadPosition() & 0xffffffffL) < frames
                        && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20);
                }
                // pause and flush drop the audio still buffered, so a stop is heard at once
                // instead of after the tail plays out.
                if (stopped) {
                    track.pause();
                    track.flush();
                }
                track.stop();
                // Does nothing when stopped is set, so a stopped playback reports no completion.
                finish();
            } catch (Exception e) {
                MLog.e(TAG, "play " + path + ": " + e);
                fail(e.toString());
            } finally {
                if (track != null) track.release();
            }
        }

        /** Decodes frame after frame until the data, or a truncated last frame, ends; returns the samples written. */
        private long decodeAndWrite(byte[] data, AudioTrack track) {
            short[] pcm = new short[FRAME_SAMPLES];
            byte[] out = new byte[FRAME_SAMPLES * 2];
            long decoder = Native.codec_AmrDecoder_init();
            long samples = 0;
            // Starts right after the header; each decode call gets a window of up to 32 bytes and
            // returns how many it consumed, which advances pos. Example: 32-byte frames take pos
            // from 6 to 38 to 70.
            int pos = AMR_HEADER.length;
            while (!stopped && pos < data.length) {
                byte[] frame = Arrays.copyOfRange(data, pos, Math.min(data.length, pos + 32));
                int size = Native.codec_AmrDecoder_decode(decoder, frame, pcm);
                if (size <= 0) break;
                pos += size;
                // Each sample is written low byte first, the little-endian layout
                // ENCODING_PCM_16BIT expects: 0x1234 becomes 0x34, 0x12.
                for (int i = 0; i < FRAME_SAMPLES; i++) {
                    out[2 * i] = (byte) pcm[i];
                    out[2 * i + 1] = (byte) (pcm[i] >> 8);
                }
                track.write(out, 0, out.length);
                samples += FRAME_SAMPLES;
            }
            Native.codec_AmrDecoder_exit(decoder);
            return samples;
        }

        /**
         * finish and fail check and set the same flag, so whichever runs first makes the only
         * report.
         */
        private void finish() {
            if (stopped) return;
            stopped = true;
            PlayListener l = listener;
            if (l != null) l.onPlayComplete();
        }

        private void fail(String msg) {
            if (stopped) return;
            stopped = true;
            PlayListener l = listener;
            if (l != null) l.onPlayException(-102, msg);
        }
    }
}
