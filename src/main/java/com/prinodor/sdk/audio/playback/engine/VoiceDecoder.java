package com.prinodor.sdk.audio.playback.engine;

import com.fenberix.jni.Native;
import com.prinodor.sdk.MLog;
import com.prinodor.sdk.util.CodeTable;

import java.util.Arrays;

/**
 * Decodes the voice messages of the room: AMR-NB frames of CodeTable.codeFor(mode) bytes each,
 * header byte first, each into 160 samples through Native's decoder. Messages are decoded only
 * between init() and release() (the playback's cycle), and only for a sender that holds a
 * playback slot (0 to 4). init() resets Native's one decoder with AMR's decoder homing frame, so a
 * cycle does not start from the state another stream left (which can turn a tone into noise).
 */
public class VoiceDecoder {

    private static final String TAG = "VoiceDecoder";
    private static final int FRAME_SAMPLES = 160;
    private static final int SLOTS = 5;

    private static volatile boolean ready;
    private static byte[] homingFrame;

    private final int frameBytes;

    public VoiceDecoder(int mode) {
        this.frameBytes = CodeTable.codeFor(mode);
    }

    public static synchronized void init() {
        if (homingFrame == null) {
            // After the encoder homing frame (every sample 8) the encoder resets, so a second one
            // encodes to the decoder homing frame.
            short[] encoderHoming = new short[FRAME_SAMPLES];
            Arrays.fill(encoderHoming, (short) 8);
            byte[] frame = new byte[32];
            Native.codec_AmrEncoder_pcm2amr(7, encoderHoming, frame);
            homingFrame = Arrays.copyOf(frame, Native.codec_AmrEncoder_pcm2amr(7, encoderHoming, frame));
        }
        Native.codec_AmrDecoder_amr2pcm(homingFrame, new short[FRAME_SAMPLES], new int[2]);
        ready = true;
    }

    public static void release() {
        ready = false;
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
        int count = msg.length / frameBytes;
        if (count == 0) {
            return null;
        }
        short[] samples = new short[count * FRAME_SAMPLES];
        byte[] frame = new byte[frameBytes];
        short[] pcm = new short[FRAME_SAMPLES];
        int[] info = new int[2];
        for (int i = 0; i < count; i++) {
            System.arraycopy(msg, i * frameBytes, frame, 0, frameBytes);
            if (Native.codec_AmrDecoder_amr2pcm(frame, pcm, info) != 0) {
                MLog.w(TAG, "bad frame " + i + " from slot " + slot);
                return null;
            }
            System.arraycopy(pcm, 0, samples, i * FRAME_SAMPLES, FRAME_SAMPLES);
        }
        return samples;
    }
}
