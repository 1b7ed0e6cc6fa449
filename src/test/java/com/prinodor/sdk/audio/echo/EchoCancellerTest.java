package com.prinodor.sdk.audio.echo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EchoCancellerTest {

    static short[] tone(int amplitude) {
        short[] s = new short[160];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 8000));
        }
        return s;
    }

    static double gain(EchoCanceller canceller, int amplitude) {
        short[] frame = tone(amplitude);
        canceller.process(frame);
        return (double) frame[5] / tone(amplitude)[5];
    }

    @Test
    public void playbackLowersEchoButNotTalkAndFades() {
        EchoCanceller canceller = new EchoCanceller();
        assertEquals(1.0, gain(canceller, 3000), 0.001);
        canceller.feedPlayback(tone(9000));
        assertEquals(0.1, gain(canceller, 3000), 0.01);
        canceller.feedPlayback(tone(3000));
        // The louder playback is still held, lowered by 0.8: 9000^2 * 0.8 against 27000^2.
        assertEquals(9 / (9 + 0.8), gain(canceller, 27000), 0.01);
        for (int i = 0; i < 30; i++) {
            gain(canceller, 0);
        }
        assertEquals(1.0, gain(canceller, 3000), 0.05);
    }
}
