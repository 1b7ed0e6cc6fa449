/*
 * Exercises LiteIm's voice-file handling against the TtsService stub. Upload returns a URL, which
 * downloadVoiceByUrl saves to a local file; the download is checked against an MD5 when one is
 * given, and a cache limit evicts the older downloads. Playback is tested by blocking the shadow
 * AudioTrack's first write, which keeps the player busy while the test stops it. TextSendind turns
 * text into AMR audio at a URL and puts a status code first in its result array.
 */
package com.fenberix.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenberix.extension.ImTestSupport.Got;
import com.fenberix.extension.translate.AmrWavConverter;
import com.fenberix.extension.utils.FileUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import stubs.server.TtsService;

/** Voice files and text to voice. */
@RunWith(RobolectricTestRunner.class)
public class YayaLiteIMVoiceFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LiteIm im;

    @Before
    public void setUp() {
        TtsService.start();
        im = ImTestSupport.init();
    }

    /**
     * String.valueOf covers upload results that arrive as numbers, such as the -4 for a missing
     * local file.
     */
    private String upload(String path) throws InterruptedException {
        Got<String> got = new Got<>();
        im.uploadVoiceMessage(path, got);
        return String.valueOf(got.next(Object.class));
    }

    private String download(String url, String md5) throws InterruptedException {
        Got<String> got = new Got<>();
        im.downloadVoiceByUrl(url, md5, got);
        return got.next(String.class);
    }

    @Test
    public void uploadsAndDownloadsWithMd5Check() throws Exception {
        File amr = ImTestSupport.amr(tmp.newFile("a.amr"), 50);
        String url = upload(amr.getPath());
        String md5 = FileUtil.getMd5ByFile(amr);
        // The leading "0" makes the expected hash wrong, so the download answers with the mismatch
        // message instead of a path.
        assertEquals("md5 fail ", download(url, "0" + md5));
        assertEquals(md5, FileUtil.getMd5ByFile(new File(download(url, md5))));
        // a file the service doesn't have is an error, not a saved error page
        assertEquals("status 404", download(url.substring(0, url.lastIndexOf('/')) + "/none.amr", null));
        // A local path that does not exist yields -4 instead of a URL.
        assertEquals("-4", upload(tmp.getRoot() + "/none.amr"));
        // A path that is already a URL comes back unchanged.
        assertEquals("https://cdn.voicesdk.example/v/x.amr", upload("https://cdn.voicesdk.example/v/x.amr"));
    }

    @Test
    public void playsAndStopsVoiceFile() throws Exception {
        Got<String> got = new Got<>();
        assertFalse(im.startPlayVoice(tmp.getRoot() + "/none.amr", got));
        // A missing file is refused at once with false, and the callback also receives -101.
        assertEquals(-101, (int) got.next(Integer.class));
        // the player's first write waits until the test has stopped it
        Semaphore held = new Semaphore(0);
        // The semaphore starts with no permits, so the audio thread blocks on its first write
        // until the finally block releases it; release(100) also covers any later writes before
        // the listener is removed.
        ShadowAudioTrack.OnAudioDataWrittenListener hold = (track, data, format) -> held.acquireUninterruptibly();
        ShadowAudioTrack.addAudioDataListener(hold);
        try {
            assertTrue(im.startPlayVoice(ImTestSupport.amr(tmp.newFile("p.amr"), 50).getPath(), got));
            assertEquals("start", got.next(String.class));
            // The order matters: playing before the stop, stop reporting true, then not playing.
            assertTrue(im.isPlaying() && im.stopPlayVoice() && !im.isPlaying());
        } finally {
            held.release(100);
            ShadowAudioTrack.removeAudioDataListener(hold);
        }
    }

    @Test
    public void deletesFilesAndKeepsCacheSize() throws Exception {
        File dir = tmp.newFolder("d");
        File sub = new File(dir, "s");
        File b = new File(sub, "b");
        assertTrue(new File(dir, "a").createNewFile() && sub.mkdir() && b.createNewFile());
        // a folder's files go; it and its subfolder stay
        im.deleFormPath(dir.getPath());
        // Only the subfolder "s" remains, and its file "b" survives the first call, so deleting a
        // folder does not recurse.
        assertEquals("[s]", Arrays.toString(dir.list()));
        // Given a file's own path, that file is deleted.
        im.deleFormPath(b.getPath());
        assertFalse(b.exists());

        // over 2000 bytes the older of two downloads (1606 and 1638 bytes) is dropped
        im.setMaxVoiceCacheSize(2000);
        try {
            File first = new File(download(upload(ImTestSupport.amr(tmp.newFile("1.amr"), 50).getPath()), null));
            assertTrue(first.setLastModified(first.lastModified() - 10000));
            File second = new File(download(upload(ImTestSupport.amr(tmp.newFile("2.amr"), 51).getPath()), null));
            assertTrue(second.exists());
            assertFalse(first.exists());
        } finally {
            // Put back to 0 even when an assertion fails.
            im.setMaxVoiceCacheSize(0);
        }
    }

    @Test
    public void speaksTextAsAmrFile() throws Exception {
        Got<String> got = new Got<>();
        // A 513-character text gets status "1" and a blank one "2"; the three answers arrive in
        // call order, and only the valid text gets "0".
        char[] text = new char[513];
        Arrays.fill(text, 'a');
        im.TextSendind(new String(text), "", got);
        im.TextSendind(" \t ", "", got);
        im.TextSendind("Hello from the card table", "e", got);
        assertEquals("1", got.next(String[].class)[0]);
        assertEquals("2", got.next(String[].class)[0]);
        String[] answer = got.next(String[].class);
        assertEquals("0", answer[0]);
        // answer[2] holds the URL of the spoken AMR, which is downloaded and then decoded to WAV.
        im.downloadVoiceByUrl(answer[2], null, got);
        byte[] wav = new AmrWavConverter().convertAmrToWav(got.next(String.class));
        // over a second of audio, with speech in it
        int loud = 0;
        // Starting at 45 and stepping by 2 reads the high byte of each little-endian 16-bit sample
        // after the 44-byte header; a magnitude over 8 marks a loud sample.
        for (int i = 45; i < wav.length; i += 2) {
            loud += Math.abs(wav[i]) > 8 ? 1 : 0;
        }
        // 16044 bytes is 44 of header plus 16000 of data, which is exactly 1 s of 8 kHz 16-bit
        // mono, so any length above it is longer than a second.
        assertTrue("loud " + loud, wav.length > 16044 && loud > 800);
    }
}
