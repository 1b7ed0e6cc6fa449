package com.prinodor.sdk.playback.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.fenberix.jni.Native;
import com.prinodor.sdk.Point2Point;
import com.prinodor.sdk.RTV;
import com.prinodor.sdk.VideoTroopsRespondListener;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.audio.echo.EchoCancellerHolder;
import com.prinodor.sdk.audio.playback.engine.VoiceDecoder;
import com.prinodor.sdk.audio.record.MicRecorder;
import com.prinodor.sdk.audio.user.AudioUser;
import com.prinodor.sdk.playback.SpeakerSlots;
import com.prinodor.sdk.rtv.RtvChannel;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageReq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.server.RelayMember;
import stubs.server.VoiceRelayServer;

/**
 * This JVM's YayaRTV is the listening member; the others are RelayMembers whose mics are
 * MicRecorders on their own channel. Their mics are other devices, so the canceller this playback
 * feeds is taken off them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmAudioTrack.class)
public class VoiceRoomAudioTest {
    private final RTV rtv = YayaRTV.getInstance();
    private final BlockingQueue<Object[]> micResp = new LinkedBlockingQueue<>();
    private final Map<AudioRecord, double[]> mics = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener sink = (t, d, f) -> played.write(d, 0, d.length);
    private final VideoTroopsRespondListener listener = (VideoTroopsRespondListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {VideoTroopsRespondListener.class}, (p, m, a) -> {
                if (m.getName().matches("onLoginResp|onMicResp")) {
                    micResp.add(a);
                }
                return null;
            });
    private volatile int amplitude = 8000;

    @Before
    public void setUp() {
        VoiceRelayServer.start();
        rtv.init(RuntimeEnvironment.getApplication(), "1", listener, RTV.Env.Product, RTV.Mode.Free);
        ShadowAudioTrack.addAudioDataListener(sink);
        // Each AudioRecord reads its own tone {amplitude, step, samples read} in real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                double[] mic = mics.computeIfAbsent(record, r -> new double[] {amplitude, 0.3 + 0.1 * mics.size(), 0});
                LockSupport.parkNanos(n * 125000L);
                for (int i = 0; i < n; i++) {
                    buf[off + i] = (short) (mic[0] * Math.sin(mic[1] * mic[2]++));
                }
                return n;
            }
        });
    }

    @After
    public void tearDown() {
        rtv.destroy();
        ShadowAudioTrack.removeAudioDataListener(sink);
        Point2Point.destroy();
    }

    private Object[] await() throws InterruptedException {
        Object[] a = micResp.poll(10, TimeUnit.SECONDS);
        assertTrue(a != null && (Integer.valueOf(0).equals(a[0]) || Long.valueOf(0).equals(a[0])));
        return a;
    }

    private MicRecorder mic(RelayMember member, AtomicInteger sent) {
        MicRecorder mic = new MicRecorder(7, new RtvChannel() {
            @Override
            public void sendVoice(byte[] amr, String expand) {
                sent.incrementAndGet();
                try {
                    member.send(new VoiceMessageReq(amr, expand));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, listener);
        assertTrue(mic.start());
        EchoCancellerHolder.canceller = null;
        return mic;
    }

    /** The last n samples once n more than now are played, within 10 s. */
    private short[] playMore(int n) throws InterruptedException {
        int target = played.size() + 2 * n;
        for (int i = 0; i < 200 && played.size() < target; i++) {
            Thread.sleep(50);
        }
        byte[] all = played.toByteArray();
        assertTrue(all.length >= target);
        short[] s = new short[n];
        ByteBuffer.wrap(all, all.length - 2 * n, 2 * n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** Waits, within 10 s, for 300 ms without a played sample. */
    private void quiet() throws InterruptedException {
        for (int i = 0, size = -1; size != played.size(); i++) {
            assertTrue(i < 30);
            size = played.size();
            Thread.sleep(300);
        }
    }

    static double rms(short[] s, int from) {
        double sum = 0;
        for (int i = from; i < s.length; i++) {
            sum += (double) s[i] * s[i];
        }
        return Math.sqrt(sum / (s.length - from));
    }

    @Test
    public void memberIsHeardAndOwnMicReachesTheRoom() throws Exception {
        rtv.loginBinding("{\"uid\":\"60\",\"nickname\":\"\"}", "audio");
        long me = (Long) await()[2];
        try (RelayMember ann = new RelayMember("1", "61", "Ann", "audio")) {
            AtomicInteger sent = new AtomicInteger();
            MicRecorder annMic = mic(ann, sent);
            double heard = rms(playMore(4000), 0);
            assertTrue("rms " + heard, heard > 4000 && heard < 7000);
            annMic.stop();
            int batches = sent.get();
            Thread.sleep(200);
            assertEquals(batches, sent.get());

            rtv.micUp();
            assertEquals("1", await()[2]);
            EchoCancellerHolder.canceller = null;
            // The decoder warms up over the first messages; the fifth is measured.
            VoiceMessageNotify voice = null;
            for (int i = 0; i < 5; i++) {
                voice = ann.await(VoiceMessageNotify.class);
                heard = rms(new VoiceDecoder(7).decode(voice.getMsg(), 0), 0);
            }
            assertEquals(Long.valueOf(me), voice.getFenberixId());
            assertTrue("rms " + heard, heard > 4000 && heard < 7000);
            rtv.micDown();
            assertEquals("0", await()[2]);
            for (AudioRecord record : mics.keySet()) {
                assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
            }
        }
    }
}
