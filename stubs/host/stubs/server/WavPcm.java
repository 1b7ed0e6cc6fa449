/*
 * Helper of the stand-ins TranslateService and TtsService (no real service of its own): reads a
 * 16-bit PCM WAV file into samples of its first channel.
 */
package stubs.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class WavPcm {
    final int sampleRate;
    final short[] samples;

    private WavPcm(int sampleRate, short[] samples) {
        this.sampleRate = sampleRate;
        this.samples = samples;
    }

    /** The WAV's first channel, or null when the data is not a 16-bit PCM WAV. */
    static WavPcm parse(byte[] data) {
        if (data.length < 12 || !"RIFF".equals(new String(data, 0, 4)) || !"WAVE".equals(new String(data, 8, 4))) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0;
        int channels = 0;
        int pos = 12;
        while (pos + 8 <= data.length) {
            String id = new String(data, pos, 4);
            int size = in.getInt(pos + 4);
            int start = pos + 8;
            if (id.equals("fmt ") && size >= 16) {
                if (in.getShort(start) != 1 || in.getShort(start + 14) != 16) {
                    return null;
                }
                channels = in.getShort(start + 2);
                rate = in.getInt(start + 4);
            } else if (id.equals("data") && channels > 0) {
                // espeak-ng writing to a pipe leaves the size unset: take what is there.
                int len = size < 0 || start + size > data.length ? data.length - start : size;
                short[] pcm = new short[len / 2 / channels];
                for (int i = 0; i < pcm.length; i++) {
                    pcm[i] = in.getShort(start + i * 2 * channels);
                }
                return new WavPcm(rate, pcm);
            }
            pos = start + size + (size & 1);
        }
        return null;
    }

    /** Seconds of 20 ms windows whose RMS passes 200, the VAD's threshold. */
    double voicedSeconds() {
        int window = Math.max(1, sampleRate / 50);
        int voiced = 0;
        for (int start = 0; start + window <= samples.length; start += window) {
            long energy = 0;
            for (int i = start; i < start + window; i++) {
                energy += samples[i] * samples[i];
            }
            if (energy / window > 200 * 200) {
                voiced++;
            }
        }
        return voiced / 50.0;
    }

    double seconds() {
        return sampleRate == 0 ? 0 : samples.length / (double) sampleRate;
    }
}
