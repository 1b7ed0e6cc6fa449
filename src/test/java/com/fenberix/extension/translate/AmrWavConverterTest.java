/*
 * Encodes a synthetic tone into an AMR file with the native encoder and converts it with
 * AmrWavConverter. It then checks the WAV header fields, and the decoded signal's pitch by zero
 * crossings and its level by RMS. A missing input file yields null.
 */
package com.fenberix.extension.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenberix.jni.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AmrWavConverterTest {

    @Test
    public void convertsAmrToneToWav() throws Exception {
        // 50 frames (1 s) of a 440 Hz tone, amplitude 8000, encoded at 12.2 kbit/s
        File amr = File.createTempFile("tone", ".amr");
        try (FileOutputStream out = new FileOutputStream(amr)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            short[] pcm = new short[160];
            byte[] frame = new byte[32];
            long enc = Native.codec_AmrEncoder_init();
            for (int f = 0; f < 50; f++) {
                for (int i = 0; i < 160; i++) {
                    // The sample index f * 160 + i keeps the sine's phase continuous across frame
                    // boundaries.
                    pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 160 + i) / 8000.0));
                }
                // Each mode-7 frame comes out as exactly 32 bytes, written back to back with no
                // separators.
                assertEquals(32, Native.codec_AmrEncoder_encode(enc, 7, pcm, frame));
                out.write(frame);
            }
            Native.codec_AmrEncoder_exit(enc);
        }
        byte[] wav = new AmrWavConverter().convertAmrToWav(amr.getPath());
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // 50 frames × 160 samples × 2 bytes = 16000 data bytes after a 44-byte header; the RIFF
        // size at offset 4 counts everything after its own 8 bytes, which is 36 + 16000.
        assertEquals(44 + 16000, wav.length);
        assertEquals(36 + 16000, b.getInt(4));
        assertEquals(1, b.getShort(22));
        assertEquals(8000, b.getInt(24));
        // Byte rate = 8000 samples/s × 2 bytes = 16000, with a block align of 2 and 16 bits per
        // sample.
        assertEquals(16000, b.getInt(28));
        assertEquals(2, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals(16000, b.getInt(40));

        // past the codec's start-up: 440 Hz crosses zero 880 times a second, RMS near 8000/sqrt(2)
        int crossings = 0;
        double energy = 0;
        // Counting starts after sample 800 (0.1 s), leaving 7199 samples, from 801 to 7999.
        short prev = b.getShort(44 + 2 * 800);
        for (int i = 801; i < 8000; i++) {
            short s = b.getShort(44 + 2 * i);
            crossings += (prev < 0) != (s < 0) ? 1 : 0;
            energy += s * (double) s;
            prev = s;
        }
        // 880 crossings/s × 7199 / 8000 s ≈ 792, within ±20; the RMS of a sine of amplitude 8000
        // is 8000/√2 ≈ 5657, within ±1000.
        assertEquals(880 * 7199 / 8000.0, crossings, 20);
        assertEquals(5657, Math.sqrt(energy / 7199), 1000);

        assertNull(new AmrWavConverter().convertAmrToWav(amr.getPath() + ".missing"));
        amr.delete();
    }
}
