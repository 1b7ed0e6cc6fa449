/*
 * Runs whole voice rooms against a local relay server. The SDK logs in as a listener, RelayMember
 * clients join the same room, and each member speaks through a MicRecorder whose AudioRecord reads
 * a generated sine tone paced at 8000 samples a second. Everything the SDK plays is gathered from
 * the AudioTrack shadow into one byte stream. The tests measure the latest samples of that stream
 * by RMS, wait for silence and count clipped samples. Login and mic responses arrive through a
 * proxy listener queue, and each test tears down the SDK and Point2Point state it touched.
 */
package com.prinodor.sdk.playback.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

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
 * YayaRTV listens; the other members are RelayMembers speaking through MicRecorders. Their mics
 * are other devices, so the canceller this playback feeds is taken off them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmAudioTrack.class)
public class VoiceRoomAudioTest {
    private final RTV rtv = YayaRTV.getInstance();
    /**
     * Holds the argument arrays of login and mic responses, in arrival order, for await.
     */
    private final BlockingQueue<Object[]> resp = new LinkedBlockingQueue<>();
    /**
     * Counts the encoded batches sent by every MicRecorder built by mic.
     */
    private final AtomicInteger sent = new AtomicInteger();
    /**
     * Tone state for each AudioRecord: amplitude, phase step per sample, and samples read so far.
     */
    private final Map<AudioRecord, double[]> mics = new ConcurrentHashMap<>();
    /**
     * All PCM written to any AudioTrack, as little-endian bytes, appended by sink.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener sink = (t, d, f) -> played.write(d, 0, d.length);
    private final VideoTroopsRespondListener listener = (VideoTroopsRespondListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {VideoTroopsRespondListener.class}, (p, m, a) -> {
                if (m.getName().matches("onLoginResp|onMicResp")) {
                    resp.add(a);
                }
                return null;
            });
    /**
     * Volatile because recording threads read it when a new AudioRecord makes its first read; a
     * change affects only mics created after it.
     */
    private volatile int amplitude = 8000;

    @Before
    public void setUp() {
        VoiceRelayServer.start();
        // The slot registry is a singleton, so slots taken in an earlier test are released here.
        SpeakerSlots.getInstance().clear();
        rtv.init(RuntimeEnvironment.getApplication(), "1", listener, RTV.Env.Product, RTV.Mode.Free);
        ShadowAudioTrack.addAudioDataListener(sink);
        // Each AudioRecord reads its own tone {amplitude, step, samples read} in real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                // The step grows by 0.1 with each recorder already in the map, so members' tones
                // differ.
                double[] mic = mics.computeIfAbsent(record, r -> new double[] {amplitude, 0.3 + 0.1 * mics.size(), 0});
                // Sleeps 125 µs per requested sample, so reads deliver 8000 samples a second in
                // real time.
                LockSupport.parkNanos(n * 125000L);
                for (int i = 0; i < n; i++) {
                    // A peak of 8000 gives an RMS near 8000 / sqrt 2, about 5657, which is why the
                    // tests accept 4000 to 7000.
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

    /**
     * Waits up to 10 s for the next response and requires its first argument, the result code, to
     * be 0; callers read the payload at index 2.
     */
    private Object[] await() throws InterruptedException {
        Object[] a = resp.poll(10, TimeUnit.SECONDS);
        assertEquals(0L, ((Number) a[0]).longValue());
        return a;
    }

    private MicRecorder mic(RelayMember member) {
        // The channel forwards each encoded batch over the member's relay connection as a
        // VoiceMessageReq, so the room hears it from that member.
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
        // Cleared only after start returns; the class comment says why these mics run without the
        // canceller.
        EchoCancellerHolder.canceller = null;
        return mic;
    }

    /** The last n samples once n more than now are played, within 10 s. */
    private short[] playMore(int n) throws InterruptedException {
        // Two bytes per sample: n = 4000 waits for 8000 more bytes, half a second of audio at 8000
        // samples a second.
        int target = played.size() + 2 * n;
        // 200 polls of 50 ms bound the wait; the assertion below fails if the target was not
        // reached.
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
        // Starting at -1 forces at least one sleep; the loop ends once the size is unchanged
        // across a 300 ms sleep and fails after 30 rounds.
        for (int i = 0, size = -1; size != played.size(); i++) {
            assertTrue(i < 30);
            size = played.size();
            Thread.sleep(300);
        }
    }

    static double rms(short[] s) {
        double sum = 0;
        for (short v : s) {
            sum += (double) v * v;
        }
        // An empty array gives 0 / 0, which is NaN.
        return Math.sqrt(sum / s.length);
    }

    @Test
    public void memberIsHeardAndOwnMicReachesTheRoom() throws Exception {
        rtv.loginBinding("{\"uid\":\"60\",\"nickname\":\"\"}", "audio");
        // The third login argument is this client's id, checked later against the sender of the
        // voice messages.
        long me = (Long) await()[2];
        try (RelayMember ann = new RelayMember("1", "61", "Ann", "audio")) {
            MicRecorder annMic = mic(ann);
            // The first half second is discarded so that start-up delays do not lower the measured
            // RMS.
            playMore(4000);
            double heard = rms(playMore(4000));
            assertTrue("rms " + heard, heard > 4000 && heard < 7000);
            annMic.stop();
            int batches = sent.get();
            // No batch may be sent in the 200 ms after stop.
            Thread.sleep(200);
            assertEquals(batches, sent.get());

            rtv.micUp();
            assertEquals("1", await()[2]);
            // Cleared again after micUp, for the same reason as in mic.
            EchoCancellerHolder.canceller = null;
            // Ann's device decodes with a decoder of its own, which warms up over the first messages.
            VoiceDecoder.init();
            VoiceMessageNotify voice = null;
            // Only the fifth message's RMS is kept for the check.
            for (int i = 0; i < 5; i++) {
                voice = ann.await(VoiceMessageNotify.class);
                heard = rms(new VoiceDecoder(7).decode(voice.getMsg(), 0));
            }
            assertEquals(Long.valueOf(me), voice.getFenberixId());
            assertTrue("rms " + heard, heard > 4000 && heard < 7000);
            rtv.micDown();
            assertEquals("0", await()[2]);
            // After micDown, every recorder seen must be stopped, including the members'
            // recorders.
            for (AudioRecord record : mics.keySet()) {
                assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
            }
        }
    }

    @Test
    public void twoAreMixedPauseAndMutedPositionAreNotPlayed() throws Exception {
        rtv.loginBinding("{\"uid\":\"62\",\"nickname\":\"\"}", "audio2");
        await();
        // At 20000, two tones can add up to 40000, beyond the 16-bit range, so the mix must clamp
        // some samples.
        amplitude = 20000;
        try (RelayMember ann = new RelayMember("1", "63", "Ann", "audio2");
                RelayMember bob = new RelayMember("1", "64", "Bob", "audio2")) {
            MicRecorder annMic = mic(ann);
            MicRecorder bobMic = mic(bob);
            int clamped = 0;
            playMore(4000);
            for (short v : playMore(4000)) {
                clamped += v == Short.MAX_VALUE || v == Short.MIN_VALUE ? 1 : 0;
            }
            assertTrue("clamped " + clamped, clamped > 0);

            // After the pause, the written stream must go still; after the resume, at least 800
            // more samples, a tenth of a second, must play.
            rtv.pausePlay();
            quiet();
            rtv.resumePlay();
            playMore(800);

            List<String> stamps = new CopyOnWriteArrayList<>();
            // Records each timestamp callback as the position and whether its time was positive.
            Point2Point.sTimestampCallback = (position, time) -> stamps.add(position + ":" + (time > 0));
            // With position 3 set in the map and the session open, nothing may play (quiet), yet
            // position 3 must still report a positive timestamp.
            Point2Point.sPosition = 3;
            Point2Point.sMap.put((byte) 3, true);
            Point2Point.sIsOpen = true;
            quiet();
            assertTrue(stamps.contains("3:true"));
            // Clearing the entry lets playback go on, which the next playMore proves.
            Point2Point.sMap.put((byte) 3, false);
            playMore(800);
            annMic.stop();
            bobMic.stop();
        }
    }

    @Test
    public void leavingMembersFreeTheirSlotsForTheSixthSpeaker() throws Exception {
        rtv.loginBinding("{\"uid\":\"65\",\"nickname\":\"\"}", "audio3");
        await();
        // Six members join and leave in turn and each must be heard, so a leaving member's slot
        // must be freed for the next one; quiet lets the previous voice drain first.
        for (int i = 1; i <= 6; i++) {
            try (RelayMember member = new RelayMember("1", "7" + i, "M" + i, "audio3")) {
                MicRecorder memberMic = mic(member);
                double heard = rms(playMore(1600));
                assertTrue("speaker " + i + " rms " + heard, heard > 4000);
                memberMic.stop();
            }
            quiet();
        }
    }

    @Test
    public void sixthSenderHasNoSlotAndIsNotDecoded() {
        VoiceDecoder.init();
        byte[] amr = new byte[32];
        amr[0] = 0x3c; // an MR122 frame header
        Map<Long, AudioUser> users = new HashMap<>();
        VoiceNotifyListener notify = new VoiceNotifyListener(users, new AudioDispatcher(), 7, null);
        // Ids 1 to 12 map to senders (id + 1) / 2, that is 1,1,2,2,...,6,6: two messages for each
        // of six senders.
        for (long id = 1; id <= 12; id++) {
            notify.onSignal(new VoiceMessageNotify((id + 1) / 2, amr, ""));
        }
        for (long id = 1; id <= 6; id++) {
            // Two queued packets let advance take one at once, without the 200 ms wait.
            assertTrue(users.get(id).advance());
            // The first five senders get decoded samples; the sixth gets a packet without samples
            // because no slot was left.
            assertEquals(id < 6, users.get(id).getCurrentPacket().samples != null);
        }
    }
}
