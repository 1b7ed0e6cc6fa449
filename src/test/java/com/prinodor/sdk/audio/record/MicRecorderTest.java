package com.prinodor.sdk.audio.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.AudioRecord;

import com.prinodor.sdk.VideoTroopsRespondListener;
import com.prinodor.sdk.audio.echo.EchoCancellerHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class MicRecorderTest {

    /** A mic that gives a buffer size but refuses to start. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 640;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowBusyAudioRecord.class)
    public void micThatCannotStartIsReported() {
        final List<Object> calls = new ArrayList<>();
        VideoTroopsRespondListener listener = (VideoTroopsRespondListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VideoTroopsRespondListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    calls.addAll(Arrays.asList(args));
                    return null;
                });
        assertFalse(new MicRecorder(7, null, listener).start());
        assertEquals(Arrays.asList("audioRecordUnavailableNotify", AudioRecord.ERROR,
                "AudioRecord can't start"), calls);
        assertNull(EchoCancellerHolder.canceller);
    }
}
