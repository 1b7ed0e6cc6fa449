/*
 * Test helpers used by the voice tests. mic installs a scripted AudioRecord source, which stays in
 * place until another call replaces it. await and lite drive the Robolectric main looper while
 * polling for a result; lite consumes the native callback log held by ShadowAppActivity.
 * upCrossings and rms measure decoded PCM, amr encodes 8 kHz PCM with the native AMR encoder, and
 * Rec turns record callbacks into lines for assertions.
 */
package com.fenberix.extension;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenberix.extension.audio.record.RecordListener;
import com.fenberix.jni.Native;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.engine.ShadowAppActivity;

/** Shared steps of the voice message tests: a microphone sample, waits, AMR files, a record listener. */
final class VoiceTestKit {
    private VoiceTestKit() {
    }

    /** 16 kHz: 1 s of a 300 Hz tone, then 0.6 s of silence (80 frames of 20 ms). */
    static short[] sample() {
        // 25600 samples at 16 kHz are 1.6 s; the first 16000 hold the tone and the rest stay zero.
        short[] s = new short[25600];
        for (int i = 0; i < 16000; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 16000.0));
        return s;
    }

    /**
     * Feeds AudioRecord: the sample once, then atEnd runs and reads give nothing; with no sample,
     * an endless tone. paced: each 20 ms read takes 20 ms, as a microphone's does.
     */
    static void mic(final short[] sample, final boolean paced, final Runnable atEnd) {
        final short[] tone = sample();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Read position in the current source; it belongs to this one source, so each mic()
            // call starts at 0.
            int pos;

            @Override
            public int readInShortArray(short[] b, int off, int len, boolean blocking) {
                // 16 samples per ms at 16 kHz, so a 320-sample read sleeps 20 ms.
                if (paced) sleep(len / 16);
                short[] src = sample == null ? tone : sample;
                // The endless tone wraps at 16000, the end of its tone part, so it never reaches
                // the silence or the end of the array.
                if (sample == null) pos %= 16000;
                if (pos >= src.length) {
                    // pos equals the length only on the first read past the end, so atEnd runs
                    // once; later reads just return 0.
                    if (pos++ == src.length) atEnd.run();
                    return 0;
                }
                // Never copies past the end of the source, even when the reader asks for more.
                int n = Math.min(len, src.length - pos);
                System.arraycopy(src, pos, b, off, n);
                pos += n;
                return n;
            }
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrows the interruption unchecked, so callers and lambdas need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // The condition is checked before any idling, so a condition that is already true
            // returns at once; otherwise the test fails after 20 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** The next native callback line of the voice message side. */
    static String lite() {
        final String[] line = new String[1];
        await(() -> {
            // Lines that do not start with yvLiteResp are taken off the queue and discarded.
            String l = ShadowAppActivity.CALLS.poll();
            if (l != null && l.startsWith("yvLiteResp")) line[0] = l;
            return line[0] != null;
        });
        return line[0];
    }

    static int upCrossings(short[] s, int from, int to) {
        int n = 0;
        // Counts steps from negative to non-negative in [from, to), one per sine cycle; for
        // example, 300 Hz over 4000 samples at 8 kHz gives about 150.
        for (int i = from + 1; i < to; i++) if (s[i - 1] < 0 && s[i] >= 0) n++;
        return n;
    }

    static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += (double) s[i] * s[i];
        // Root mean square over [from, to); for example, a sine of amplitude 8000 gives about
        // 5657.
        return Math.sqrt(sum / (to - from));
    }

    /** An AMR-NB file of 8 kHz samples at 12.2 kbit/s. */
    static File amr(File file, short[] pcm8k) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The AMR file header; encoded frames follow it directly.
            out.write("#!AMR\n".getBytes("US-ASCII"));
            short[] pcm = new short[160];
            byte[] frame = new byte[32];
            long enc = Native.codec_AmrEncoder_init();
            // Encodes whole 160-sample frames only, so any trailing samples fewer than 160 are
            // dropped; encode returns the number of frame bytes to write.
            for (int f = 0; f + 160 <= pcm8k.length; f += 160) {
                System.arraycopy(pcm8k, f, pcm, 0, 160);
                out.write(frame, 0, Native.codec_AmrEncoder_encode(enc, 7, pcm, frame));
            }
            Native.codec_AmrEncoder_exit(enc);
        }
        return file;
    }

    /** Keeps each event as one line: "start", "finish <ms> <discern> <translate>", "error <code> <msg>". */
    static class Rec implements RecordListener {
        /**
         * Copy-on-write, so the test thread can read while callbacks append.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        String path;

        @Override
        public void onRecordStart() {
            got.add("start");
        }

        @Override
        public void onRecordFinish(String path, long length, String discernText, String translateText, String expand) {
            this.path = path;
            got.add("finish " + length + " " + discernText + " " + translateText);
        }

        @Override
        public void onRecordException(int code, String msg) {
            got.add("error " + code + " " + msg);
        }

        String last() {
            // The first event is normally "start", so this waits for a second one and returns the
            // newest; a start followed by an error also ends the wait.
            await(() -> got.size() > 1);
            return got.get(got.size() - 1);
        }
    }
}
