/*
 * Loads the native library once, on first use of the class, and exposes static codec and audio
 * functions. Encoders and decoders are handles: init creates one, encode or decode uses it, and
 * exit frees it. Each handle must follow that order, and exit must run once.
 */
package com.fenberix.jni;

/**
 * The SDK's native library: AMR-NB speech codec (8 kHz, 20 ms frames of 160 samples, each frame
 * with its header byte) and two helpers for playback audio.
 */
public class Native {

    static {
        // A missing library throws UnsatisfiedLinkError at first use; after that, any use of the
        // class fails with NoClassDefFoundError.
        System.loadLibrary("fenberix_native");
    }

    /**
     * Decodes one AMR-NB frame (header byte first, size given by the header's mode, e.g. 32 bytes
     * at 12.2 kbit/s) into 160 samples. out[0] gets the frame's byte count, out[1] the samples
     * written. Returns 0, or -1 when the frame is shorter than its header says or pcm holds fewer
     * than 160 samples.
     */
    public static synchronized native int codec_AmrDecoder_amr2pcm(byte[] frame, short[] pcm, int[] out);

    /** A new encoder, for one stream; free it with codec_AmrEncoder_exit. */
    public static native long codec_AmrEncoder_init();

    /**
     * Encodes one 160-sample frame at mode 0-7 (7 = 12.2 kbit/s) into out, header byte first.
     * Returns the frame's byte count (32 at mode 7), or -1 for a bad mode or short buffers.
     */
    public static native int codec_AmrEncoder_encode(long encoder, int mode, short[] pcm, byte[] out);

    /**
     * Frees a handle from codec_AmrEncoder_init; the handle must not be used afterwards.
     */
    public static native void codec_AmrEncoder_exit(long encoder);

    /** A new decoder, for one stream; free it with codec_AmrDecoder_exit. */
    public static native long codec_AmrDecoder_init();

    /**
     * Decodes one frame (header byte first) into 160 samples. Returns the frame's byte count, or -1
     * when the frame is shorter than its header says or pcm holds fewer than 160 samples.
     */
    public static native int codec_AmrDecoder_decode(long decoder, byte[] frame, short[] pcm);

    /**
     * Frees a handle from codec_AmrDecoder_init; any later decode with that handle is invalid.
     */
    public static native void codec_AmrDecoder_exit(long decoder);

    /**
     * dst[i] = src[i] * gain, clipped to 16 bits, for the first len samples. Returns 0.
     */
    public static native int audio_volume_up(short[] src, short[] dst, float gain, int len);

    /**
     * Returns 1 when the first len samples carry voice (their mean energy passes a threshold),
     * 0 for silence.
     */
    public static native int audio_process_vad(short[] data, int len);
}
