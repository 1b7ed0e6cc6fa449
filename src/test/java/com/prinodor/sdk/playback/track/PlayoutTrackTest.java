/*
 * Runs PlayoutTrack on its own thread over a queue of 160-sample frames and captures every short
 * write it makes to the AudioTrack. One test checks the optional boost and its clipping. The other
 * checks that the playback level reaches the listener and that the Bluetooth route is applied
 * once, at start. The static flags PlayoutTrack reads are reset in finally blocks, and stopping
 * needs one extra frame so the thread can notice the stop.
 */
package com.prinodor.sdk.playback.track;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.prinodor.sdk.RTV;
import com.prinodor.sdk.VideoTroopsRespondListener;
import com.prinodor.sdk.YayaRTV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayoutTrackTest.WrittenAudio.class)
public class PlayoutTrackTest {

    @Implements(AudioTrack.class)
    public static class WrittenAudio extends ShadowAudioTrack {
        /**
         * Static because Robolectric creates the shadow instances; both tests share it, so the
         * second clears it first.
         */
        static final BlockingQueue<short[]> written = new LinkedBlockingQueue<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Copies the written range so that later reuse of the caller's array cannot change
            // what was captured.
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            // Reporting the full size as written means the track never sees a short write.
            return size;
        }
    }

    /**
     * Receives the second argument of each onPlayVolumeNotify call.
     */
    private final BlockingQueue<Float> peaks = new LinkedBlockingQueue<>();

    /**
     * Initialises the SDK singleton with a proxy listener that ignores everything except play
     * volume notifications.
     */
    private void initRoom() {
        YayaRTV.getInstance().init(RuntimeEnvironment.getApplication(), "1",
                (VideoTroopsRespondListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {VideoTroopsRespondListener.class}, (p, m, a) -> {
                            if (m.getName().equals("onPlayVolumeNotify")) {
                                peaks.add((Float) a[1]);
                            }
                            return null;
                        }),
                RTV.Env.Test, RTV.Mode.Free);
    }

    @Test
    public void enhanceWritesBoostedFrames() throws Exception {
        initRoom();
        BlockingQueue<short[]> frames = new LinkedBlockingQueue<>();
        PlayoutTrack track = new PlayoutTrack(frames);
        Thread thread = new Thread(track);
        short[] frame = new short[160];
        short[] boosted = new short[160];
        for (int i = 0; i < 160; i++) {
            // Cycles 1000, -1000, 30000, -30000; boosted by 1.5 these become 1500, -1500, 45000
            // and -45000, and the last two clip to 32767 and -32768.
            frame[i] = new short[] {1000, -1000, 30000, -30000}[i % 4];
            boosted[i] = new short[] {1500, -1500, 32767, -32768}[i % 4];
        }
        try {
            PlayoutTrack.enhanceEnabled = true;
            thread.start();
            frames.add(frame);
            assertArrayEquals(boosted, WrittenAudio.written.poll(5, TimeUnit.SECONDS));
            PlayoutTrack.enhanceEnabled = false;
            frames.add(frame);
            // With the flag off, the same frame is written unchanged.
            assertArrayEquals(frame, WrittenAudio.written.poll(5, TimeUnit.SECONDS));
        } finally {
            PlayoutTrack.enhanceEnabled = false;
            // After stop, one more frame wakes the thread if it is waiting for a frame, so join
            // can return.
            track.stop();
            frames.add(frame);
            thread.join(5000);
        }
    }

    @Test
    public void bluetoothRouteIsSetOnceAndThePeakIsOneSample() throws Exception {
        initRoom();
        WrittenAudio.written.clear();
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        am.setBluetoothA2dpOn(true);
        BlockingQueue<short[]> frames = new LinkedBlockingQueue<>();
        PlayoutTrack track = new PlayoutTrack(frames);
        Thread thread = new Thread(track);
        short[] frame = new short[160];
        Arrays.fill(frame, (short) 1000);
        try {
            thread.start();
            frames.add(frame);
            assertNotNull(WrittenAudio.written.poll(5, TimeUnit.SECONDS));
            // each sample squares to 1e6, 60 dB
            assertEquals(0.6f, peaks.poll(5, TimeUnit.SECONDS), 0.001f);
            // Changing the mode after playback began shows whether later frames set the route
            // again.
            am.setMode(AudioManager.MODE_NORMAL);
            for (int i = 0; i < 2; i++) {
                frames.add(frame);
                assertNotNull(WrittenAudio.written.poll(5, TimeUnit.SECONDS));
            }
            // the Bluetooth route was set when playback began, not again for each frame
            assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        } finally {
            // Puts the static speakerOn back to true so later tests start with it set.
            PlayoutTrack.speakerOn = true;
            track.stop();
            frames.add(frame);
            thread.join(5000);
        }
    }
}
