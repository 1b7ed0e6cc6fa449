package com.prinodor.sdk.playback.track;

import static org.junit.Assert.assertArrayEquals;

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
        static final BlockingQueue<short[]> written = new LinkedBlockingQueue<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            written.add(Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    @Test
    public void enhanceWritesBoostedFrames() throws Exception {
        YayaRTV.getInstance().init(RuntimeEnvironment.getApplication(), "1",
                (VideoTroopsRespondListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {VideoTroopsRespondListener.class}, (p, m, a) -> null),
                RTV.Env.Test, RTV.Mode.Free);
        BlockingQueue<short[]> frames = new LinkedBlockingQueue<>();
        PlayoutTrack track = new PlayoutTrack(frames);
        Thread thread = new Thread(track);
        short[] frame = new short[160];
        short[] boosted = new short[160];
        for (int i = 0; i < 160; i++) {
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
            assertArrayEquals(frame, WrittenAudio.written.poll(5, TimeUnit.SECONDS));
        } finally {
            PlayoutTrack.enhanceEnabled = false;
            track.stop();
            frames.add(frame);
            thread.join(5000);
        }
    }
}
