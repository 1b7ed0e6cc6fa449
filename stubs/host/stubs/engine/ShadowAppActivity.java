/*
 * Stand-in for the game's native side (the Cocos2d-x C++ game, which can't be had here): it takes
 * AppActivity's native callbacks. Each call is printed as one line, e.g. "yvRealResp onLoginResp 0
 * 1001", and kept in CALLS, in the order they came, for the engine stand-in or a test to read.
 */
package stubs.engine;

import com.welraria.qipai.AppActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    public static final BlockingQueue<String> CALLS = new LinkedBlockingQueue<>();

    private static void called(String line) {
        System.out.println(line);
        CALLS.add(line);
    }

    /** The next callback line, waiting up to ms for it; null if none came. */
    public static String next(long ms) throws InterruptedException {
        return CALLS.poll(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits until the GL thread has run everything posted to it so far. */
    public static void awaitGlThread(Cocos2dxActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.runOnGLThread(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("GL thread busy for 10 s");
        }
    }

    @Implementation
    protected static void yvRealResp(String msg, int errCode, String info) {
        called("yvRealResp " + msg + " " + errCode + " " + info);
    }

    @Implementation
    protected static void yvLiteResp(String msg, int errCode, String info) {
        called("yvLiteResp " + msg + " " + errCode + " " + info);
    }

    @Implementation
    protected static void locationResp(float latitude, float longitude) {
        called("locationResp " + latitude + " " + longitude);
    }

    @Implementation
    protected static void albumResp(String albumUrl) {
        called("albumResp " + albumUrl);
    }

    @Implementation
    protected static void wechatLoginResp(int errCode, String code) {
        called("wechatLoginResp " + errCode + " " + code);
    }

    @Implementation
    protected static void wechatShareResp(int errCode) {
        called("wechatShareResp " + errCode);
    }
}
