/*
 * Plays uploaded AMR voice files, both through the game activity's static yv* calls and through
 * YayaLiteIM's play-by-URL API. It captures every PCM byte that Robolectric's AudioTrack shadow
 * receives, so the tests can check what was heard. Before each test, setUp starts the file stub,
 * clears the recorded native calls, registers the capture listener, and builds and opens the
 * activity; tearDown unregisters the listener. The played buffer is written by the audio writer
 * and drained by playedPcm. onWrite lets a test act from inside a write, for example to stop
 * playback after its first frame.
 */
package com.fenberix.extension;

import static com.fenberix.extension.VoiceTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.model.UploadFileRespInfo;
import com.fenberix.extension.storage.StoragePaths;
import com.fenberix.extension.utils.FileUtil;
import com.welraria.qipai.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.engine.ShadowAppActivity;
import stubs.server.FileService;

@RunWith(RobolectricTestRunner.class)
public class VoicePlayTest {
    /**
     * Shared by the writer callback and playedPcm, so both of them lock on it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * volatile because the test thread sets it while the audio writer reads it after each write.
     */
    private volatile Runnable onWrite;
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        if (onWrite != null) onWrite.run();
    };
    private AppActivity activity;

    @Before
    public void setUp() {
        FileService.start();
        ShadowAppActivity.CALLS.clear();
        // Registered before the activity is built, so no write can be missed.
        ShadowAudioTrack.addAudioDataListener(track);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AppActivity.yvOpen(4711);
    }

    @After
    public void tearDown() {
        // The shadow's listener registration is static, so without this removal later tests would
        // keep writing into this instance's buffer.
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    /** 8 kHz: a 300 Hz tone of ms, or silence. */
    private static short[] pcm(int ms, boolean tone) {
        // 8 samples per ms at 8 kHz, so 1000 ms gives 8000 samples; with tone false the array
        // stays all zeros.
        short[] s = new short[ms * 8];
        for (int i = 0; tone && i < s.length; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * i / 8000.0));
        return s;
    }

    /**
     * Throwing from the failure callback fails the test. On success it waits up to 20 s and
     * returns the file id, which the tests then play as a URL.
     */
    private String upload(File file) {
        UploadFileRespInfo[] info = new UploadFileRespInfo[1];
        YayaLiteIM.getInstance().uploadVoiceMessage(file.getPath(), new LiteIm.UploadVoiceMessageCallback() {
            @Override
            public void onUploadVoiceMessageFail(int code, String message) {
                throw new AssertionError(code + " " + message);
            }

            @Override
            public void onUploadVoiceMessageSuccess(UploadFileRespInfo i) {
                info[0] = i;
            }
        });
        await(() -> info[0] != null);
        return info[0].getFile_id();
    }

    private short[] playedPcm() {
        synchronized (played) {
            // Reads the bytes as little-endian 16-bit samples; an odd trailing byte would be
            // dropped. The reset makes the next call return only audio written after this one.
            byte[] b = played.toByteArray();
            short[] s = new short[b.length / 2];
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            played.reset();
            return s;
        }
    }

    @Test
    public void playThroughTheGame() throws Exception {
        String url = upload(amr(new File(activity.getCacheDir(), "tone.amr"), pcm(1000, true)));
        AppActivity.yvPlayUrl(url);
        assertEquals("yvLiteResp onPlayStart 0 ", lite());
        assertEquals("yvLiteResp onPlayComplete 0 ", lite());
        short[] heard = playedPcm();
        // 1000 ms encoded at 8 kHz must come back as exactly 8000 samples, with no frame lost or
        // added.
        assertEquals(8000, heard.length);
        // Samples 2000 to 6000 span 4000 samples, which is 0.5 s, and a 300 Hz tone has about 150
        // rising zero crossings there; the 145 to 155 range tolerates codec distortion.
        int cycles = upCrossings(heard, 2000, 6000);
        assertTrue("300 Hz over 0.5 s: " + cycles, cycles >= 145 && cycles <= 155);

        AppActivity.yvPlayUrl("https://nofile.voicesdk.example/x.amr");
        assertEquals("yvLiteResp onPlayException -103 DownLoad Fail", lite());

        // Stopped after its first frame: nothing more is written and it never completes.
        onWrite = AppActivity::yvStopPlay;
        AppActivity.yvPlayUrl(url);
        assertEquals("yvLiteResp onPlayStart 0 ", lite());
        // Waits until no thread named voice-player is left, meaning the player has fully ended.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("voice-player")));
        onWrite = null;
        assertFalse(YayaLiteIM.getInstance().isPlaying());
        // 160 samples are a single 20 ms frame at 8 kHz.
        assertEquals(160, playedPcm().length);
        await(() -> true);
        ShadowAppActivity.awaitGlThread(activity);
        // The CALLS text is the assertion message, so a failure shows every native callback that
        // was received.
        assertFalse(ShadowAppActivity.CALLS.toString(), ShadowAppActivity.CALLS.toString().contains("onPlay"));
    }

    @Test
    public void playByUrlKeepsTheCacheByMd5() throws Exception {
        // 400 ms gives 3200 samples; both files have the same length, and only the content
        // differs.
        File tone = amr(new File(activity.getCacheDir(), "tone.amr"), pcm(400, true));
        File quiet = amr(new File(activity.getCacheDir(), "quiet.amr"), pcm(400, false));
        String url = upload(tone);
        // The cache file is the storage directory plus the URL's last segment, including its
        // leading '/'.
        File cached = new File(new StoragePaths(false).getPath(activity) + url.substring(url.lastIndexOf('/')));
        // The cache now holds silence while the server holds the tone, so the audio that plays
        // shows whether the cache was kept or fetched again.
        Files.copy(quiet.toPath(), cached.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // A cached file is kept when no md5 is given or it matches, else fetched again.
        assertTrue(rms(play(url, null), 1600, 3200) < 200);
        assertTrue(rms(play(url, FileUtil.getMd5ByFile(quiet)), 1600, 3200) < 200);
        // The tone's md5 does not match the cached quiet file, so the file is fetched again; a
        // sine of amplitude 8000 has an RMS of about 5657, well above 3000.
        assertTrue(rms(play(url, FileUtil.getMd5ByFile(tone)), 1600, 3200) > 3000);
        assertEquals(tone.length(), cached.length());
        // A download that doesn't match is dropped.
        List<String> got = new CopyOnWriteArrayList<>();
        // This time the md5 of quiet is expected, but the server still serves the tone, so the
        // fresh download fails its check.
        YayaLiteIM.getInstance().startPlayVoiceByUrl(url, FileUtil.getMd5ByFile(quiet), listener(got));
        await(() -> !got.isEmpty());
        assertEquals("error -103 MD5 check fail", got.get(0));
        assertFalse(cached.exists());
    }

    /**
     * Waits up to 20 s for completion, then checks that start was the first event before returning
     * what was played.
     */
    private short[] play(String url, String md5) {
        List<String> got = new CopyOnWriteArrayList<>();
        YayaLiteIM.getInstance().startPlayVoiceByUrl(url, md5, listener(got));
        await(() -> got.contains("complete"));
        assertEquals("start", got.get(0));
        return playedPcm();
    }

    /**
     * Turns each callback into one line; an error becomes "error <code> <msg>".
     */
    private static PlayListener listener(List<String> got) {
        return new PlayListener() {
            @Override
            public void onPlayStart() {
                got.add("start");
            }

            @Override
            public void onPlayComplete() {
                got.add("complete");
            }

            @Override
            public void onPlayException(int code, String msg) {
                got.add("error " + code + " " + msg);
            }
        };
    }
}
