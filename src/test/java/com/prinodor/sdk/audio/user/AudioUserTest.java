/*
 * Checks how AudioUser holds queued packets. A lone packet is held about 200 ms before advance
 * takes it, while a second queued packet lets advance take the first at once. Packets come out in
 * offer order, and offerPacket refuses a packet once 20 are waiting.
 */
package com.prinodor.sdk.audio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinodor.sdk.playback.track.AudioDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioUserTest {

    /**
     * Builds a one-sample packet whose value tags it, so the current packet can be identified.
     */
    static AudioPacket packet(int value) {
        AudioPacket p = new AudioPacket();
        p.samples = new short[] {(short) value};
        return p;
    }

    @Test
    public void lonePacketWaits200msAndQueueHolds20() throws Exception {
        AudioDispatcher dispatcher = new AudioDispatcher();
        AudioUser user = new AudioUser(7);
        long offered = System.currentTimeMillis();
        user.offerPacket(packet(1), dispatcher);
        assertFalse(user.advance());
        // Polls every 5 ms; the 2 s bound makes a packet that is never released fail instead of
        // hanging.
        while (!user.advance()) {
            assertTrue(System.currentTimeMillis() - offered < 2000);
            Thread.sleep(5);
        }
        assertTrue(System.currentTimeMillis() - offered >= 200);
        assertFalse(user.advance());
        // a second packet ends the wait at once
        user.offerPacket(packet(2), dispatcher);
        user.offerPacket(packet(3), dispatcher);
        assertTrue(user.advance());
        assertEquals(2, user.getCurrentPacket().samples[0]);
        // Packet 3 is still queued after 2 was taken, so 19 more fill the queue to 20 and the next
        // offer is refused.
        for (int i = 0; i < 19; i++) {
            assertTrue(user.offerPacket(packet(4), dispatcher));
        }
        assertFalse(user.offerPacket(packet(5), dispatcher));
    }
}
