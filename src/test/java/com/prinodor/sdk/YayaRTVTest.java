/*
 * Runs YayaRTV against the VoiceRelayServer stub, with every listener replaced by a recording
 * proxy that files each call's arguments in a queue per method name. Each test starts from init
 * and waits for initComplete, then logs in through loginBinding. A RelayMember client joins troop
 * "7" as a second member, so mic state, text messages and shut-up requests can be checked from
 * both sides. The second test drops the connection twice and checks the net-state and reconnect
 * events, and the member's view of the leave and the rejoin. destroy ends the session on the
 * shared instance after each test.
 */
package com.prinodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.prinodor.sdk.account.AccountState;
import com.prinodor.sdk.tlv.protocol.info.MicReq;
import com.prinodor.sdk.tlv.protocol.info.MicStateNotify;
import com.prinodor.sdk.tlv.protocol.info.TroopsChangeNotify;
import com.prinodor.sdk.tlv.protocol.message.ShutupNotify;
import com.prinodor.sdk.tlv.protocol.message.ShutupReq;
import com.prinodor.sdk.tlv.protocol.message.ShutupResp;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.TextMessageReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.RelayMember;
import stubs.server.VoiceRelayServer;

@RunWith(RobolectricTestRunner.class)
public class YayaRTVTest {
    /**
     * uid 42 with an empty nickname; an empty nickname shows up in troop lists as "id:" with
     * nothing after the colon.
     */
    private static final String ME = "{\"uid\":\"42\",\"nickname\":\"\"}";
    /**
     * All recorders share this map, so two listeners with the same method name feed one queue,
     * which the text-notify assertions rely on.
     */
    private final Map<String, BlockingQueue<Object[]>> events = new ConcurrentHashMap<>();
    private final RTV rtv = YayaRTV.getInstance();

    /** Records each call as its arguments, by method name. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                // Object's own methods are answered without recording, so proxies can be compared,
                // hashed and printed; equals is identity.
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "recorder";
            }
            // A no-argument call has a null args array, which is stored as an empty array because
            // a BlockingQueue rejects null.
            events.computeIfAbsent(m.getName(), k -> new LinkedBlockingQueue<>()).add(a == null ? new Object[0] : a);
            return null;
        }));
    }

    /** The next call's arguments, within 10 s; the main looper and the clock move on meanwhile. */
    private Object[] await(String name) throws InterruptedException {
        BlockingQueue<Object[]> queue = events.computeIfAbsent(name, k -> new LinkedBlockingQueue<>());
        // 200 rounds of a 50 ms poll give about 10 s of real time, while each empty round also
        // advances the main looper's clock by 50 ms so that delayed main-thread work can run.
        for (int i = 0; i < 200; i++) {
            Object[] args = queue.poll(50, TimeUnit.MILLISECONDS);
            if (args != null) {
                return args;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        throw new AssertionError("no " + name);
    }

    private long login() throws InterruptedException {
        rtv.loginBinding(ME, "7");
        Object[] login = await("onLoginResp");
        assertEquals(0, login[0]);
        // Index 2 holds the id the server assigned; the tests use it as "me".
        return (Long) login[2];
    }

    @Before
    public void setUp() throws InterruptedException {
        VoiceRelayServer.start();
        rtv.init(RuntimeEnvironment.getApplication(), "1", recorder(VideoTroopsRespondListener.class),
                RTV.Env.Product, RTV.Mode.Free);
        await("initComplete");
        rtv.setOnLoginSuccessListener(recorder(RTV.OnLoginSuccessListener.class));
        rtv.setNetStateListener(recorder(YayaNetStateListener.class));
    }

    @After
    public void tearDown() {
        rtv.destroy();
    }

    @Test
    public void roomSessionWithSecondMember() throws Exception {
        rtv.loginBinding("{\"nickname\":\"\"}", "7");
        // A login without a uid fails with -1 and id 0, and the same recorder then serves the real
        // login.
        assertEquals(Arrays.asList(-1, "no uid in info", 0L), Arrays.asList(await("onLoginResp")).subList(0, 3));
        long me = login();
        assertEquals(Long.valueOf(me), AccountState.getInstance().getFenberixId());
        // The success listener receives the assigned id and the troop id.
        assertEquals(Arrays.asList(me, "7"), Arrays.asList(await("onLoginSuccess")));
        try (RelayMember ann = new RelayMember("1", "43", "Ann", "7")) {
            // Ann's arrival is reported with state 1; the troop list gives entries as
            // "id:nickname", with "me" first.
            assertEquals(Arrays.asList("7", ann.fenberixId, "Ann", 1), Arrays.asList(await("onTroopsListChangeNotify")));
            rtv.requestTroopsList(recorder(RequestTroopsListCallback.class));
            assertEquals(Arrays.asList(me + ":", ann.fenberixId + ":Ann"), await("onTroopsListResp")[2]);

            rtv.micUp();
            // Index 2 of the mic response is "1" after micUp and "0" after micDown, and Ann sees
            // the same state in MicStateNotify.
            assertEquals(Arrays.asList(0L, "ok", "1"), Arrays.asList(await("onMicResp")));
            MicStateNotify mic = ann.await(MicStateNotify.class);
            assertEquals(Arrays.asList(me, 1), Arrays.asList(mic.getFenberixId(), mic.getState()));
            ann.send(new MicReq(1));
            // Ann's own mic change reaches the room listener with the troop, her id, her name and
            // state 1.
            assertEquals(Arrays.asList("7", ann.fenberixId, "Ann", 1), Arrays.asList(await("onMicStateChangeNotify")));
            rtv.micDown();
            assertEquals("0", await("onMicResp")[2]);
            assertEquals(0, ann.await(MicStateNotify.class).getState());

            rtv.sendTextMessage("hello", "ex");
            TextMessageNotify got = ann.await(TextMessageNotify.class);
            // Plain text arrives with a null rich text, and the expand value passes through
            // unchanged.
            assertEquals(Arrays.asList("hello", null, "7", me, "ex"), Arrays.asList(got.getText(), got.getRichText(),
                    got.getTroopsId(), got.getFenberixId(), got.getExpand()));
            assertEquals(Arrays.asList(0L, "ok", "ex"), Arrays.asList(await("onSendTextMessageResp")));
            rtv.setOnTextMessageNotifyListener(recorder(RTV.OnTextMessageNotifyListener.class));
            // The text listener is set just before Ann sends rich text, so this notify is the
            // first one it records.
            ann.send(new TextMessageReq(null, "01|f|5|", "e2"));
            got = (TextMessageNotify) await("onTextMessageNotify")[0];
            assertEquals(Arrays.asList("01|f|5|", ann.fenberixId), Arrays.asList(got.getRichText(), got.getFenberixId()));
            // the room listener and the text listener get the same notify
            assertEquals(got, await("onTextMessageNotify")[0]);

            // Arguments are target, 60, 1, 1; Ann's ShutupNotify carries the sender, time 60 and
            // state 1.
            rtv.sendShutupReq(ann.fenberixId, 60, 1, 1);
            ShutupResp shut = (ShutupResp) await("onShutUpMeassage")[0];
            assertEquals(Arrays.asList(0, ann.fenberixId), Arrays.asList(shut.getResult(), shut.getTargetFenberixId()));
            ShutupNotify told = ann.await(ShutupNotify.class);
            assertEquals(Arrays.asList(me, 60, 1), Arrays.asList(told.getFenberixId(), told.getTime(), told.getState()));
            ann.send(new ShutupReq(me, 30, 1, 0));
            assertEquals(ann.fenberixId, ((ShutupNotify) await("onNotifyShutUpMessage")[0]).getFenberixId());
            // a target outside the troop is refused
            rtv.sendShutupReq(me + 1000, 60, 1, 1);
            // An id of me + 1000 is not in the troop, so the result is -1.
            assertEquals(-1, ((ShutupResp) await("onShutUpMeassage")[0]).getResult());

            // levels clamp to 0..10 on the playout stream
            AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
            rtv.setVoiceVolume(-3);
            // -3 clamps to 0, which also sets the music stream to 0.
            assertEquals(Arrays.asList(0, 0), Arrays.asList(rtv.getVoiceVolume(), am.getStreamVolume(AudioManager.STREAM_MUSIC)));
            rtv.setVoiceVolume(15);
            assertEquals(10, rtv.getVoiceVolume());
            // 15 clamps to 10, which maps to the music stream's maximum volume.
            assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        // Closing Ann makes her leave, and the change notify carries state 0 at index 3.
        assertEquals(0, await("onTroopsListChangeNotify")[3]);
        rtv.logout();
        assertEquals(Arrays.asList(0L, "ok"), Arrays.asList(await("onLogoutResp")));
        // Logout clears the id held by AccountState.
        assertNull(AccountState.getInstance().getFenberixId());
        // logged out: the list request fails at once, with an empty list
        rtv.requestTroopsList(recorder(RequestTroopsListCallback.class));
        assertEquals(Arrays.asList(-1, "not logged in", Arrays.asList()), Arrays.asList(await("onTroopsListResp")));
    }

    @Test
    public void droppedConnectionIsRecovered() throws Exception {
        long me = login();
        assertEquals(Arrays.asList(1L, 1L), Arrays.asList(await("onNetStateUpdate")));
        try (RelayMember ann = new RelayMember("1", "43", "Ann", "7")) {
            // first by the binding's ticket, then by the recovery handler (an AuthResp is held)
            for (int round = 0; round < 2; round++) {
                VoiceRelayServer.drop(me);
                assertEquals(Arrays.asList(0L, 1L), Arrays.asList(await("onNetStateUpdate")));
                await("onReconnectStart");
                await("onReconnectSuccess");
                assertEquals(Arrays.asList(1L, 1L), Arrays.asList(await("onNetStateUpdate")));
                assertEquals(0, ann.await(TroopsChangeNotify.class).getState());
                assertEquals(1, ann.await(TroopsChangeNotify.class).getState());
            }
            assertEquals(me, (long) AccountState.getInstance().getAuthResp().getFenberixId());
            // the session works again: the room sees both members
            rtv.requestTroopsList(recorder(RequestTroopsListCallback.class));
            // After the reconnects, the list shows Ann before me, the reverse of the order in the
            // first test.
            assertEquals(Arrays.asList(ann.fenberixId + ":Ann", me + ":"), await("onTroopsListResp")[2]);
        }
    }
}
