/*
 * Stand-in for the SDK's native codec library (libfenberix_native), which is not here.
 * The AMR-NB work (8 kHz, 20 ms frames of 160 samples, frames with their header byte) is handed
 * to opencore-amr; the two audio helpers are plain loops.
 */
#include <jni.h>
#include <stdint.h>
#include <opencore-amrnb/interf_dec.h>
#include <opencore-amrnb/interf_enc.h>

#define FRAME_SAMPLES 160
#define VAD_ENERGY (200 * 200) /* mean square of a voiced frame: RMS above 200 */

/* Frame sizes with the header byte, by the header's mode (0-7 speech, 8 SID, 15 no data). */
static const int frame_bytes[16] = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

/* amr2pcm's one decoder, made on first use (Native's amr2pcm is synchronized). Every other
 * stream has its own encoder or decoder, a handle from the init calls below. */
static void *shared_decoder;

/* Decodes one frame through dec; 0, or -1 for a short frame or pcm. size gets the frame's bytes. */
static int decode_frame(JNIEnv *env, void *dec, jbyteArray frame, jshortArray pcm, int *size)
{
    jsize len = (*env)->GetArrayLength(env, frame);
    jbyte *in;
    jshort *samples;

    if (len < 1 || (*env)->GetArrayLength(env, pcm) < FRAME_SAMPLES)
        return -1;
    in = (*env)->GetByteArrayElements(env, frame, NULL);
    *size = frame_bytes[(in[0] >> 3) & 0x0f];
    if (len < *size) {
        (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
        return -1;
    }
    samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    Decoder_Interface_Decode(dec, (const unsigned char *) in, samples, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, 0);
    (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1amr2pcm(
        JNIEnv *env, jclass cls, jbyteArray frame, jshortArray pcm, jintArray out)
{
    jint info[2];
    int size;

    if (shared_decoder == NULL)
        shared_decoder = Decoder_Interface_init();
    if (decode_frame(env, shared_decoder, frame, pcm, &size) != 0)
        return -1;
    if (out != NULL && (*env)->GetArrayLength(env, out) >= 2) {
        info[0] = size;
        info[1] = FRAME_SAMPLES;
        (*env)->SetIntArrayRegion(env, out, 0, 2, info);
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1init(JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) Decoder_Interface_init();
}

JNIEXPORT jint JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1decode(
        JNIEnv *env, jclass cls, jlong decoder, jbyteArray frame, jshortArray pcm)
{
    int size;

    return decode_frame(env, (void *) (intptr_t) decoder, frame, pcm, &size) != 0 ? -1 : size;
}

JNIEXPORT void JNICALL Java_com_fenberix_jni_Native_codec_1AmrDecoder_1exit(
        JNIEnv *env, jclass cls, jlong decoder)
{
    Decoder_Interface_exit((void *) (intptr_t) decoder);
}

JNIEXPORT jlong JNICALL Java_com_fenberix_jni_Native_codec_1AmrEncoder_1init(JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) Encoder_Interface_init(0);
}

JNIEXPORT jint JNICALL Java_com_fenberix_jni_Native_codec_1AmrEncoder_1encode(
        JNIEnv *env, jclass cls, jlong encoder, jint mode, jshortArray pcm, jbyteArray out)
{
    jshort *samples;
    unsigned char buf[32]; /* opencore may write up to 32 bytes whatever the mode */
    int n;

    if (mode < MR475 || mode > MR122 || (*env)->GetArrayLength(env, pcm) < FRAME_SAMPLES
            || (*env)->GetArrayLength(env, out) < frame_bytes[mode])
        return -1;
    samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    n = Encoder_Interface_Encode((void *) (intptr_t) encoder, (enum Mode) mode, samples, buf, 0);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) buf);
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL Java_com_fenberix_jni_Native_codec_1AmrEncoder_1exit(
        JNIEnv *env, jclass cls, jlong encoder)
{
    Encoder_Interface_exit((void *) (intptr_t) encoder);
}

JNIEXPORT jint JNICALL Java_com_fenberix_jni_Native_audio_1volume_1up(
        JNIEnv *env, jclass cls, jshortArray src, jshortArray dst, jfloat gain, jint len)
{
    jshort *in = (*env)->GetShortArrayElements(env, src, NULL);
    jshort *outp = (*env)->GetShortArrayElements(env, dst, NULL);
    jint i;

    for (i = 0; i < len; i++) {
        float v = in[i] * gain;
        outp[i] = v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : (jshort) v;
    }
    (*env)->ReleaseShortArrayElements(env, dst, outp, 0);
    (*env)->ReleaseShortArrayElements(env, src, in, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_fenberix_jni_Native_audio_1process_1vad(
        JNIEnv *env, jclass cls, jshortArray data, jint len)
{
    jshort *s;
    long long energy = 0;
    jint i;

    if (len <= 0)
        return 0;
    s = (*env)->GetShortArrayElements(env, data, NULL);
    for (i = 0; i < len; i++)
        energy += (long long) s[i] * s[i];
    (*env)->ReleaseShortArrayElements(env, data, s, JNI_ABORT);
    return energy / len > VAD_ENERGY ? 1 : 0;
}
