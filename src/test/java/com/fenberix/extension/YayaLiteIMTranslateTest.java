/*
 * Drives LiteIm's voice translation calls against the TranslateService stub, which is started
 * before each test, and reads each result back through ImTestSupport.Got. A synchronous AMR
 * request returns both texts at once. An asynchronous WAV request returns only a key, which
 * queryVoiceTranslateResult resolves later. Rejected input comes back as a plain String instead of
 * a result object. After destroy, the language query reports that it is not initialised, so
 * destroy is the last call made on that instance.
 */
package com.fenberix.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenberix.extension.ImTestSupport.Got;
import com.fenberix.extension.translate.AmrWavConverter;
import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import stubs.server.TranslateService;

// The argument order is the API: (userId, from, to, async, filePath), (userId, type), (userId, key).
@RunWith(RobolectricTestRunner.class)
public class YayaLiteIMTranslateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LiteIm im;

    @Before
    public void setUp() {
        TranslateService.start();
        im = ImTestSupport.init();
    }

    /**
     * Returns Object because the callback delivers either a VoiceTranslateRes or an error String;
     * callers cast or compare the result to match.
     */
    private Object translate(String from, String to, String async, String path) throws InterruptedException {
        Got<VoiceTranslateRes> got = new Got<>();
        im.translateVoice("u1", from, to, async, path, got);
        return got.next(Object.class);
    }

    @Test
    public void translatesAmrAndWavFiles() throws Exception {
        // 100 frames at 20 ms each (50 frames make 1 s in AmrWavConverterTest) give the 2 s that
        // the service echoes back as "2.00 s of audio".
        File amr = ImTestSupport.amr(tmp.newFile("v.amr"), 100);
        VoiceTranslateRes res = (VoiceTranslateRes) translate("zh", "en", "false", amr.getPath());
        assertTrue(res.getSrcText().contains("2.00 s of audio"));
        assertTrue(res.getDstText().contains("zh->en"));
        // an async WAV: the texts come by the key
        File wav = tmp.newFile("v.wav");
        // The WAV is decoded from the same AMR file, so it carries the same 2 s, and the later
        // query's source text matches the synchronous case.
        Files.write(wav.toPath(), new AmrWavConverter().convertAmrToWav(amr.getPath()));
        res = (VoiceTranslateRes) translate("en", "ct", "true", wav.getPath());
        assertNull(res.getSrcText());
        Got<QueryVoiceTranslateResultRes> query = new Got<>();
        im.queryVoiceTranslateResult("u1", res.getKey(), query);
        assertTrue(query.next(QueryVoiceTranslateResultRes.class).getSrcText().contains("2.00 s of audio"));
        // An unknown key still yields a result object, carrying code 5, not an error string.
        im.queryVoiceTranslateResult("u1", "nokey", query);
        assertEquals(5, query.next(QueryVoiceTranslateResultRes.class).getCode());
    }

    @Test
    public void rejectsFilesItCannotSend() throws Exception {
        File big = tmp.newFile("big.wav");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // A sparse file of 60 × 4 × 8000 = 1,920,000 bytes, all zero; only its size matters
            // for the first assertion.
            f.setLength(60 * 4 * 8000);
        }
        assertTrue(translate("zh", "en", "false", big.getPath()).toString().contains("too big"));
        // The empty file named with an upper-case extension fails on format rather than on
        // content, so ".AMR" is not accepted the way ".amr" is.
        assertEquals("not suppport file format", translate("zh", "en", "false", tmp.newFile("v.AMR").getPath()));
        assertEquals("voice file is not exist", translate("zh", "en", "false", big.getPath() + "x"));
        // The file here exists and is too big, yet the language message wins, so null languages
        // are checked before the size.
        assertEquals("from and to is null", translate(null, null, "false", big.getPath()));
    }

    @Test
    public void listsSpeechLanguagesUntilDestroyed() throws Exception {
        Got<QuerySupportLanguageRes> got = new Got<>();
        im.querySupportLang("u1", "speech", got);
        // The third speech language has code "ct", the target used by the asynchronous request in
        // the first test.
        assertEquals("ct", got.next(QuerySupportLanguageRes.class).getLanguages().get(2).getCode());
        im.destroy();
        im.querySupportLang("u1", "speech", got);
        assertEquals("voice translate have not init", got.next(String.class));
    }
}
