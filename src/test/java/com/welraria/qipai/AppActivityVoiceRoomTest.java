/*
 * Drives AppActivity's static voice-room entry points in the order the native game calls them:
 * open, login, member changes, mic up and down, volume, logout, close. VoiceRelayServer and a
 * RelayMember act as the other side of the room. Each step asserts the next callback string that
 * ShadowAppActivity recorded, so the sequence must stay in this order. An extra or missing
 * callback shifts every later assertion.
 */
package com.welraria.qipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prinodor.sdk.tlv.protocol.info.MicReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.ShadowAppActivity;
import stubs.server.RelayMember;
import stubs.server.VoiceRelayServer;

/** The voice room's session side, called the way the native game calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityVoiceRoomTest {

    /** The next native callback, within 10 s, with the main looper running meanwhile. */
    private static String next() throws InterruptedException {
        // 200 polls of 50 ms give the 10 s bound. Between polls the main looper is idled, because
        // callbacks posted to the main thread run only when it is idled here.
        for (int i = 0; i < 200; i++) {
            String line = ShadowAppActivity.next(50);
            if (line != null) {
                return line;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no callback within 10 s");
    }

    @Test
    public void gameEntersTheRoomSeesTheOtherMemberAndLeaves() throws Exception {
        VoiceRelayServer.start();
        Robolectric.buildActivity(AppActivity.class).setup();
        // Cleared after setup so that anything reported during start-up cannot come ahead of the
        // login reply.
        ShadowAppActivity.CALLS.clear();
        AppActivity.yvOpen(1);
        AppActivity.yvLogin(42, 7);
        String login = next();
        // Error code 0, followed by whatever number the server assigns to this login.
        assertTrue(login, login.matches("yvRealResp onLoginResp 0 \\d+"));

        // The try-with-resources block scopes Ann's membership. Closing her connection is what
        // produces the "onTroopsChangeNotify 0 Ann" checked after the block.
        try (RelayMember ann = new RelayMember("1", "43", "Ann", "7")) {
            assertEquals("yvRealResp onTroopsChangeNotify 1 Ann", next());
            AppActivity.yvRequestTroops();
            assertEquals("yvRealResp onTroopsListResp 0 [,Ann]", next());

            AppActivity.yvMicUp();
            assertEquals("yvRealResp onMicResp 0 MicUp", next());
            ann.send(new MicReq(1));
            // The notification names Ann by the id the relay gave her connection, so it is read
            // from the member rather than written out.
            assertEquals("yvRealResp onMicChangeNotify " + ann.fenberixId + " MicUp", next());
            AppActivity.yvMicDown();
            assertEquals("yvRealResp onMicResp 0 MicDown", next());

            AppActivity.yvSetVolume(15);
            // A request above the range is expected to read back as 10.
            assertEquals(10, AppActivity.yvGetVolume());
        }
        assertEquals("yvRealResp onTroopsChangeNotify 0 Ann", next());
        AppActivity.yvLogout();
        assertEquals("yvRealResp onLogoutResp 0 ", next());
        AppActivity.yvClose();
    }
}
