/*
 * Keeps five native AMR decoder handles in a static array, one per playback slot, so each sender's
 * decoder state advances only with that sender's frames. init() and release() swap the array under
 * the class lock, and decode() makes its native calls under the same lock, so a handle is not
 * freed mid-frame. Instances carry only the frame size of their mode.
 */
package com.prinodor.sdk.audio.playback.engine;

import com.fenberix.jni.Native;
import com.prinodor.sdk.MLog;
import com.prinodor.sdk.util.CodeTable;

/**
 * Decodes the voice messages of the room: AMR-NB frames of CodeTable.codeFor(mode) bytes each,
 * header byte first, each into 160 samples through the slot's own decoder. Messages are decoded
 * only between init() and release() (the playback's cycle), and only for a sender that holds a
 * playback slot (0 to 4).
 */
public class VoiceDecoder {

    private static final String TAG = "VoiceDecoder";
    private static final int FRAME_SAMPLES = 160;
    private static final int SLOTS = 5;

    /**
     * Volatile so decode() can refuse quickly without the lock; the array is checked again under
     * the lock.
     */
    private static volatile boolean ready;
    private static long[] decoders;

    private final int frameBytes;

    /**
     * When CodeTable gives zero or less, every decode() on this instance returns null.
     */
    public VoiceDecoder(int mode) {
        this.frameBytes = CodeTable.codeFor(mode);
    }

    public static synchronized void init() {
        // Frees decoders left from an earlier init, so calling init twice doesn't leak handles.
        release();
        decoders = new long[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            decoders[i] = Native.codec_AmrDecoder_init();
        }
        ready = true;
    }

    public static synchronized void release() {
        ready = false;
        if (decoders != null) {
            for (long decoder : decoders) {
                Native.codec_AmrDecoder_exit(decoder);
            }
            decoders = null;
        }
    }

    /**
     * Returns the message's samples, or null when the decoder is not ready, the slot is not 0 to 4,
     * the mode is unknown, the message holds no whole frame or a frame does not decode. Bytes after
     * the last whole frame are ignored.
     */
    public short[] decode(byte[] msg, int slot) {
        if (!ready || slot < 0 || slot >= SLOTS || frameBytes <= 0 || msg == null) {
            return null;
        }
        // Example: with 13-byte frames, a 70-byte message gives 5 frames, or 800 samples, and its
        // last 5 bytes are dropped.
        int count = msg.length / frameBytes;
        if (count == 0) {
            return null;
        }
        // Buffers are made outside the lock to keep the locked part short.
        short[] samples = new short[count * FRAME_SAMPLES];
        byte[] frame = new byte[frameBytes];
        short[] pcm = new short[FRAME_SAMPLES];
        // Under the class lock, so release() can't free the decoder while it is in use.
        synchronized (VoiceDecoder.class) {
            // release() may have run between the ready check and taking the lock.
            if (decoders == null) {
                return null;
            }
            for (int i = 0; i < count; i++) {
                System.arraycopy(msg, i * frameBytes, frame, 0, frameBytes);
                if (Native.codec_AmrDecoder_decode(decoders[slot], frame, pcm) < 0) {
                    MLog.w(TAG, "bad frame " + i + " from slot " + slot);
                    // One bad frame drops the whole message rather than leave a gap in it.
                    return null;
                }
                System.arraycopy(pcm, 0, samples, i * FRAME_SAMPLES, FRAME_SAMPLES);
            }
        }
        return samples;
    }
}
