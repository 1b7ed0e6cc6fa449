package com.prinodor.sdk.playback.track;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinodor.sdk.audio.user.AudioPacket;
import com.prinodor.sdk.audio.user.AudioUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTaskTest {

    static AudioPacket packet(int value) {
        AudioPacket p = new AudioPacket();
        p.samples = new short[160];
        Arrays.fill(p.samples, (short) value);
        return p;
    }

    @Test
    public void lonePacketWaits200msAndQueueHolds20() throws Exception {
        AudioDispatcher dispatcher = new AudioDispatcher();
        AudioUser user = new AudioUser(7);
        long offered = System.currentTimeMillis();
        user.offerPacket(packet(1), dispatcher);
        assertFalse(user.advance());
        while (!user.advance()) {
            assertTrue(System.currentTimeMillis() - offered < 2000);
            Thread.sleep(5);
        }
        assertTrue(System.currentTimeMillis() - offered >= 200);
        assertFalse(user.advance());
        // A second packet ends the wait at once.
        user.offerPacket(packet(2), dispatcher);
        user.offerPacket(packet(3), dispatcher);
        assertTrue(user.advance());
        assertEquals(2, user.getCurrentPacket().samples[0]);
        for (int i = 0; i < 19; i++) {
            assertTrue(user.offerPacket(packet(4), dispatcher));
        }
        assertFalse(user.offerPacket(packet(5), dispatcher));
        assertEquals(23, dispatcher.drain().size());
    }

    @Test
    public void mixesSendersClampedAndTellsDelays() throws Exception {
        BlockingQueue<short[]> frames = new LinkedBlockingQueue<>();
        final List<String> delays = Collections.synchronizedList(new ArrayList<String>());
        SpeakerTask task = new SpeakerTask(new PlaybackDelayListener() {
            public void onPlaybackDelay(long serialNo) {
                delays.add("delay " + serialNo);
            }

            public void onPlaybackDelayEnd(long serialNo) {
                delays.add("end " + serialNo);
            }
        }, new HashMap<Long, AudioUser>(), frames, 7);
        AudioUser a = new AudioUser(1);
        AudioUser b = new AudioUser(2);
        a.offerPacket(packet(30000), task.getDispatcher());
        a.offerPacket(packet(-30000), task.getDispatcher());
        b.offerPacket(packet(10000), task.getDispatcher());
        b.offerPacket(packet(-10000), task.getDispatcher());
        Thread thread = new Thread(task);
        thread.start();
        assertArrayEquals(packet(32767).samples, frames.poll(2, TimeUnit.SECONDS));
        assertArrayEquals(packet(-32768).samples, frames.poll(2, TimeUnit.SECONDS));
        waitFor(delays, 1);
        a.offerPacket(packet(500), task.getDispatcher());
        a.offerPacket(packet(600), task.getDispatcher());
        assertArrayEquals(packet(500).samples, frames.poll(2, TimeUnit.SECONDS));
        assertArrayEquals(packet(600).samples, frames.poll(2, TimeUnit.SECONDS));
        waitFor(delays, 3);
        task.stop();
        thread.join(2000);
        assertEquals(Arrays.asList("delay 0", "end 0", "delay 1"), delays);
        assertTrue(frames.isEmpty());
    }

    static void waitFor(List<?> list, int size) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (list.size() < size && System.currentTimeMillis() - start < 2000) {
            Thread.sleep(5);
        }
    }
}
