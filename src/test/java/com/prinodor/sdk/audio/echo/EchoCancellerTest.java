/*
 * Checks that an EchoCanceller passes talk through unchanged until playback is fed. After that it
 * scales the mic frame down by an amount set by the held playback level against the mic level. The
 * effect then fades away over silent frames.
 */
package com.prinodor.sdk.audio.echo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EchoCancellerTest {

    /**
     * Returns the factor that process applied to a flat 160-sample frame at the given level; level
     * 0 returns 0 rather than dividing by zero.
     */
    static double gain(EchoCanceller canceller, int level) {
        short[] frame = new short[160];
        Arrays.fill(frame, (short) level);
        canceller.process(frame);
        return level == 0 ? 0 : (double) frame[0] / level;
    }

    @Test
    public void playbackLowersEchoButNotTalkAndFades() {
        EchoCanceller canceller = new EchoCanceller();
        assertEquals(1.0, gain(canceller, 3000), 0.001);
        canceller.feedPlayback(new short[] {9000, -9000});
        assertEquals(0.1, gain(canceller, 3000), 0.001);
        // the louder playback is held, lowered by 0.8 a frame
        canceller.feedPlayback(new short[] {3000});
        assertEquals(9 / 9.8, gain(canceller, 27000), 0.001);
        for (int i = 0; i < 30; i++) {
            gain(canceller, 0);
        }
        // The tolerance is looser than above because thirty fading frames still leave a small
        // remainder.
        assertEquals(1.0, gain(canceller, 3000), 0.01);
    }
}
