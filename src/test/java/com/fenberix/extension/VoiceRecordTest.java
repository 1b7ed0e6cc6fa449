/*
 * Records audio from a scripted Robolectric AudioRecord source. It records through the game's
 * static calls and through YayaLiteIM.startVoiceRecord, then checks lengths, decoded audio,
 * recognizer texts per mode, the auto-stop deadline and error codes. setUp starts the speech, ASR
 * and config stubs and clears the native call log. Each recording needs mic() to be set before
 * start, because the source is read as soon as recording begins. Tests that switch the app id or
 * network settings call destroy before init, since im is a shared singleton, and they restore
 * system properties and the network afterwards.
 */
package com.fenberix.extension;

import static com.fenberix.extension.VoiceTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenberix.extension.net.UploadHttpClient;
import com.fenberix.extension.translate.AmrWavConverter;
import com.prinodor.sdk.RTV;
import com.welraria.qipai.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.engine.ShadowAppActivity;
import stubs.server.AppConfigService;
import stubs.server.AsrService;
import stubs.server.SpeechService;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
    /**
     * Pulls the voiced length out of a recognizer text; 1600 ms is the length of sample(), which
     * is 25600 samples at 16 kHz.
     */
    private static final Pattern HEARD = Pattern.compile("stand-in recognizer: voiced (\\d+) ms of 1600 ms");
    private final LiteIm im = YayaLiteIM.getInstance();

    @Before
    public void setUp() {
        SpeechService.start();
        AsrService.start();
        AppConfigService.start();
        ShadowAppActivity.CALLS.clear();
    }

    private static int voiced(String text) {
        Matcher m = HEARD.matcher(text);
        // The text is the assertion message, so a mismatch shows what came back.
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void recordThroughTheGame() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.yvOpen(4711);
        // The source is paced, so the recording lasts 1.6 s of real time, and the game's stop runs
        // once the sample is used up.
        mic(sample(), true, AppActivity::yvStopRecord);
        AppActivity.yvStartRecord();
        assertEquals("yvLiteResp onRecordStart 0 ", lite());
        // A second press while recording leaves the running recording whole.
        AppActivity.yvStartRecord();
        // The finish line carries the full 1600 ms, so the second start did not cut or restart the
        // recording.
        String finish = lite();
        assertTrue(finish, finish.startsWith("yvLiteResp onRecordFinish 1600 "));
        int heard = voiced(finish);
        // The tone lasts 1000 ms; the 900 to 1100 range allows for the recognizer's edges.
        assertTrue(finish, heard >= 900 && heard <= 1100);

        // Decodes the file the game's recording wrote.
        byte[] wav = new AmrWavConverter().convertAmrToWav(activity.getCacheDir() + "/test_im.amr");
        // 1600 ms at 8 kHz is 12800 samples, so the 16 kHz input is stored at 8 kHz.
        short[] pcm = new short[12800];
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        // A 44-byte WAV header plus 25600 bytes of 16-bit samples: exactly 1600 ms, with no extra
        // or missing frames.
        assertEquals(44 + 25600, wav.length);
        // Samples 2000 to 6000 are 0.5 s inside the tone, which ends at sample 8000; about 150
        // crossings means 300 Hz.
        int cycles = upCrossings(pcm, 2000, 6000);
        assertTrue("300 Hz over 0.5 s: " + cycles, cycles >= 145 && cycles <= 155);
        assertTrue(rms(pcm, 1000, 7000) > 3000);
        // Both windows stay clear of sample 8000 by at least 1000 samples, so the codec's ramp at
        // the tone's end does not count in either.
        assertTrue(rms(pcm, 9000, 12800) < 200);
    }

    private Rec record(int mode) {
        Rec rec = new Rec();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "m" + mode + ".amr");
        // Unpaced, so the recording runs faster than real time, and stopVoiceRecord runs once the
        // sample is used up.
        mic(sample(), false, im::stopVoiceRecord);
        assertTrue(im.startVoiceRecord(file.getPath(), mode, 60, rec, "x"));
        // Waits for the event after start, so the returned line is the finish or an error.
        rec.last();
        assertEquals(file.getPath(), rec.path);
        return rec;
    }

    /**
     * Reads private fields by reflection. It returns true only once YayaLiteIM holds an HTTP
     * client whose appConfig is set.
     */
    private static boolean configured() throws Exception {
        Field client = YayaLiteIM.class.getDeclaredField("httpClient");
        Field config = UploadHttpClient.class.getDeclaredField("appConfig");
        client.setAccessible(true);
        config.setAccessible(true);
        Object c = client.get(YayaLiteIM.getInstance());
        return c != null && config.get(c) != null;
    }

    @Test
    public void recordingModes() throws Exception {
        im.init(RuntimeEnvironment.getApplication(), RTV.Env.Test, "4711");
        // Mode 1 returns neither text.
        assertEquals("finish 1600 null null", record(1).last());

        // Mode 3 is recorded only after the config has loaded; reflection failures are rethrown
        // unchecked because the lambda cannot throw checked exceptions.
        await(() -> {
            try {
                return configured();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String both = record(3).last();
        // The second text comes back quoted and exactly as the recognizer reported it.
        assertTrue(both, both.endsWith(" \"stand-in recognizer: voiced 1000 ms of 1600 ms\""));
        // The main text is everything before the first quote.
        assertTrue(both, voiced(both.substring(0, both.indexOf('"'))) > 900);

        // An app the config service doesn't know has no second stream: only the main text comes.
        im.destroy();
        im.init(RuntimeEnvironment.getApplication(), RTV.Env.Test, "demo");
        String main = record(3).last();
        // The main text is present and the second text is null.
        assertTrue(main, main.startsWith("finish 1600 stand-in") && voiced(main) > 900 && main.endsWith(" null"));

        // Mode 2 has no second stream: no text is left over from the earlier mode 3 recording.
        String one = record(2).last();
        assertTrue(one, one.startsWith("finish 1600 stand-in") && voiced(one) > 900 && one.endsWith(" null"));
    }

    @Test
    public void autoStopAtTheDeadline() {
        im.init(RuntimeEnvironment.getApplication(), RTV.Env.Test, "4711");
        String path = RuntimeEnvironment.getApplication().getCacheDir() + "/t.amr";
        // With no sample, the source loops the tone forever, so the recording can only end at its
        // deadline.
        mic(null, true, null);
        Rec rec = new Rec();
        // The last argument of 1 limits this recording to 1 s.
        assertTrue(im.startVoiceRecord(path, 1, 1, rec, null));
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for start and one more event, advancing the main looper each 50 ms so
        // tasks posted there run.
        while (rec.got.size() < 2 && System.currentTimeMillis() < end) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        String finish = rec.last();
        // The second word is the length in ms; for example "finish 1000 null null" gives 1000.
        long ms = Long.parseLong(finish.split(" ")[1]);
        // The upper bound of 3000 ms allows for the deadline running late under the looper's 50 ms
        // steps.
        assertTrue(finish, ms > 0 && ms <= 3000);
        assertFalse(im.isRecording());

        // Below 1 s falls back to 60 s, not to 1 s.
        rec = new Rec();
        assertTrue(im.startVoiceRecord(path, 1, 0, rec, null));
        end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Still recording after 2.5 s, so the 0 given did not become a 1 s limit.
        assertTrue(im.isRecording());
        assertTrue(im.stopVoiceRecord());
        assertTrue(rec.last().startsWith("finish "));
    }

    @Test
    public void recordErrors() {
        im.init(RuntimeEnvironment.getApplication(), RTV.Env.Test, "4711");
        Rec rec = new Rec();
        // The overload without a duration; each call fails without starting, and its error lands
        // in rec.got in call order.
        assertFalse(im.startVoiceRecord(null, 2, rec, null));
        assertFalse(im.startVoiceRecord("/tmp/x.amr", 4, rec, null));
        assertFalse(im.startVoiceRecord("/no/such/dir/x.amr", 1, rec, null));
        assertEquals("error -100 filePath is null", rec.got.get(0));
        assertEquals("error -104 mode error", rec.got.get(1));
        // Only the code is checked for the missing directory, since its message may vary.
        assertTrue(rec.got.get(2), rec.got.get(2).startsWith("error -102 "));

        // On a mobile network with the proxy on, requests take the system proxy: one that can't be
        // reached fails the first chunk, and the recording ends with -104.
        im.destroy();
        im.init(RuntimeEnvironment.getApplication(), RTV.Env.Test, "4711");
        im.setIsProxy(true);
        network(ConnectivityManager.TYPE_MOBILE);
        // Points the https proxy at a local port with no working proxy on it.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            rec = new Rec();
            mic(null, true, null);
            assertTrue(im.startVoiceRecord(RuntimeEnvironment.getApplication().getCacheDir() + "/f.amr", 2, rec, null));
            // The first chunk's request fails, so the recording ends with -104.
            assertTrue(rec.last(), rec.last().startsWith("error -104 "));
            assertFalse(im.isRecording());

            // Too short for a chunk of its own: the failed last chunk still finishes it, with no text.
            rec = new Rec();
            // 3200 samples at 16 kHz are 200 ms; the source is unpaced and stops the recording at
            // its end.
            mic(new short[3200], false, im::stopVoiceRecord);
            assertTrue(im.startVoiceRecord(RuntimeEnvironment.getApplication().getCacheDir() + "/g.amr", 2, rec, null));
            assertEquals("finish 200 null null", rec.last());
        } finally {
            // Restored even when an assertion fails, so later tests keep a direct connection on
            // Wi-Fi.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            network(ConnectivityManager.TYPE_WIFI);
            im.setIsProxy(false);
        }
    }

    /**
     * Sets the shadow's active network and broadcasts the connectivity change, then idles the main
     * looper so receivers registered there see it at once.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
