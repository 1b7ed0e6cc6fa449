/*
 * Tests YayaReconnector's retry schedule by feeding errors straight into its ReconnectListener
 * side and reading the service looper's queue. The recovery and authentication handlers are
 * replaced by lambdas that only record calls. Each attempt reports "reconnecting" and then
 * authenticates with the connect token; a failed attempt is reported only when the next error
 * arrives. The tests cover growing delays and their reset after success, channels whose TCP errors
 * are ignored, duplicate errors while an attempt is pending, and failing at once without a
 * network, then retrying when a connectivity broadcast says it is back.
 */
package com.prinodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.prinodor.sdk.thread.ReconnectListener;
import com.prinodor.sdk.thread.ServiceRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YayaReconnectorTest {
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ConnectionManager manager;
    private ReconnectListener events;

    @Before
    public void setUp() {
        // RTV is initialised with a listener proxy that returns null for every call, and tearDown
        // destroys it after the manager disconnects.
        YayaRTV.getInstance().init(app, "1", (VideoTroopsRespondListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VideoTroopsRespondListener.class}, (p, m, a) -> null), RTV.Env.Product, RTV.Mode.Free);
        // The recovery handler records "recover" and the authenticator records "authenticate" with
        // its token, so each attempt's path is visible in calls.
        manager = YayaReconnector.creat(app, cb -> calls.add("recover"), (token, cb) -> calls.add("authenticate " + token),
                null, null);
        manager.connect("tok", "7", new ConnectionListener() {
            @Override
            public void onReconnecting() {
                calls.add("reconnecting");
            }

            @Override
            public void onReconnectSuccess() {
                calls.add("success");
            }

            @Override
            public void onReconnectFailed(int code, String msg) {
                calls.add("failed " + code + " " + msg);
            }
        }, (result, msg) -> { });
        // The manager also implements ReconnectListener; the cast lets the tests inject errors the
        // way the transport would.
        events = (ReconnectListener) manager;
    }

    @After
    public void tearDown() {
        manager.disconnect();
        YayaRTV.getInstance().destroy();
    }

    /** Milliseconds until the service looper's next task, or -1 with none queued. */
    private long nextTaskIn() {
        Duration next = shadowOf(ServiceRegistry.getInstance().getLooper()).getNextScheduledTaskTime();
        // A zero time means the queue is empty; otherwise the scheduled uptime minus now gives the
        // delay, for example 2000 right after the first HTTP error.
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    /** Moves the clock to the queued attempt and waits (10 s at most) for its calls. */
    private void runAttempt(String expected) throws InterruptedException {
        // Idling the main looper for that delay advances the clock so the queued attempt becomes
        // due; it runs on the service looper's thread, hence the timed polls for its two calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nextTaskIn()));
        assertEquals("reconnecting", calls.poll(10, TimeUnit.SECONDS));
        assertEquals(expected, calls.poll(10, TimeUnit.SECONDS));
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void backoffGrowsPerAttemptAndSuccessResetsIt() throws Exception {
        // An HTTP error with status 0 schedules nothing.
        events.onHttpError(1, 0, "ok");
        assertEquals(-1, nextTaskIn());
        // Successive attempts wait 2, 5, 8, 15 and 25 s, then stay at 30 s.
        long[] steps = {2000, 5000, 8000, 15000, 25000, 30000, 30000};
        for (int i = 0; i < steps.length; i++) {
            events.onHttpError(1, 500, "down");
            // a new error while an attempt is outstanding reports that attempt failed
            assertEquals(i == 0 ? null : "failed -1 重连失败", calls.poll());
            assertEquals(steps[i], nextTaskIn());
            runAttempt("authenticate tok");
        }
        // Result 0 reports success and resets the schedule, so the next error is back to 2000 ms
        // and reports no earlier failure.
        events.onConnectResult(0, "ok");
        assertEquals("success", calls.poll());
        events.onHttpError(1, 500, "down");
        assertEquals(2000, nextTaskIn());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void tcpErrorsOfIgnoredChannelsDoNothing() throws Exception {
        // TCP errors on channels 0x10, 0x11, 0x12 and 7 schedule nothing.
        for (int channel : new int[] {0x10, 0x11, 0x12, 7}) {
            events.onTcpError(channel, new IOException("lost"));
        }
        assertEquals(-1, nextTaskIn());
        events.onTcpError(9, new IOException("overflow"));
        // Channel 9 schedules the attempt after 100 ms instead of the 2000 ms used for HTTP
        // errors.
        assertEquals(100, nextTaskIn());
        // a duplicate while that attempt is pending is dropped
        events.onTcpError(1, new IOException("lost"));
        runAttempt("authenticate tok");
        // The dropped duplicate leaves no second attempt's calls behind.
        assertTrue(calls.isEmpty());
        // once disconnected every error is ignored
        manager.disconnect();
        events.onTcpError(1, new IOException("lost"));
        events.onHttpError(1, 500, "down");
        assertEquals(-1, nextTaskIn());
    }

    @Test
    public void noNetworkFailsAtOnceAndRetriesWhenItReturns() throws Exception {
        setNetwork(false);
        events.onHttpError(1, 500, "down");
        // With no active network, the error is reported as a failure at once and no attempt is
        // queued.
        assertEquals("failed -1 重连失败,当前网络不可用,请检查您的网络连接", calls.poll());
        events.onTcpError(1, new IOException("lost"));
        assertEquals("failed -1 重连失败,当前网络不可用，请检查您的网络连接", calls.poll());
        assertEquals(-1, nextTaskIn());

        setNetwork(true);
        // The broadcast is delivered on the main looper, which idle() runs; with the network back,
        // the first attempt is queued at the usual 2000 ms.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, nextTaskIn());
        runAttempt("authenticate tok");
    }
}
