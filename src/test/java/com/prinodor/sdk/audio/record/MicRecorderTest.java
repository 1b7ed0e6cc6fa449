/*
 * Checks that MicRecorder.start returns false and tells its listener when the AudioRecord exists
 * but cannot start. A Robolectric shadow replaces the native calls, and a dynamic proxy stands in
 * for the listener, logging each call's method name and then its arguments in one list.
 */
package com.prinodor.sdk.audio.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioRecord;

import com.prinodor.sdk.VideoTroopsRespondListener;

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

    /** A mic that is there but refuses to start. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 640;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // Every start attempt fails with the generic error code that the listener is expected
            // to receive.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowBusyAudioRecord.class)
    public void micThatCannotStartIsReported() {
        List<Object> calls = new ArrayList<>();
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VideoTroopsRespondListener.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    // Arguments follow the name in the same list, so the expected list reads name,
                    // code, message and also proves no other listener method was called.
                    calls.addAll(Arrays.asList(a));
                    return null;
                });
        assertFalse(new MicRecorder(7, null, (VideoTroopsRespondListener) listener).start());
        assertEquals(Arrays.asList("audioRecordUnavailableNotify", AudioRecord.ERROR,
                "AudioRecord can't start"), calls);
    }
}
