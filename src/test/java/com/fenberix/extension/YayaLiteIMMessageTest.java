/*
 * Sends text, rich and voice messages between the logged-in SDK and a relay client, in both
 * directions. It also covers the shutup request, upload-and-send with recognition, and speech
 * recognition of files and URLs. setUp logs in through ImTestSupport.login and connects Ann;
 * tearDown closes Ann and destroys YayaRTV. Results from the SDK arrive through Got and the
 * recorded room listener calls. What Ann receives is read in arrival order through heard().
 */
package com.fenberix.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenberix.extension.ImTestSupport.Got;
import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.TextMessage;
import com.fenberix.extension.bean.VoiceMessage;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.tlv.protocol.message.ShutupNotify;
import com.prinodor.sdk.tlv.protocol.message.ShutupResp;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.TextMessageReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.RelayMember;

/** Tom is this SDK in troop 9; Ann is a bare client of the relay. */
@RunWith(RobolectricTestRunner.class)
public class YayaLiteIMMessageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the room listener proxy and consumed by ImTestSupport.call.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private LiteIm im;
    private RelayMember ann;

    @Before
    public void setUp() throws Exception {
        im = ImTestSupport.login(calls);
        ann = new RelayMember("1001", "43", "Ann", "9");
    }

    @After
    public void tearDown() throws Exception {
        ann.close();
        YayaRTV.getInstance().destroy();
    }

    /**
     * The next text notification Ann received, as [text, richText, expand].
     */
    private List<String> heard() throws InterruptedException {
        TextMessageNotify n = ann.await(TextMessageNotify.class);
        return Arrays.asList(n.getText(), n.getRichText(), n.getExpand());
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        Got<String> sent = new Got<>();
        im.sendTextMessage("hello", null, r -> sent.got.add(r.getResult()));
        // Plain text arrives with a null rich text, and the null expand arrives as an empty
        // string.
        assertEquals(Arrays.asList("hello", null, ""), heard());
        File amr = ImTestSupport.amr(tmp.newFile("v.amr"), 50);
        im.sendVoiceMessage(amr.getPath(), 1, "e", r -> sent.got.add(r.getVoiceUrl()));
        im.sendRichMessage("hi", "id7", -5, "x", r -> sent.got.add(r.getResult()));
        // The callbacks come in this order: the text and rich results (0) first, then the voice
        // URL once its upload is done.
        assertEquals(0, (int) sent.next(Integer.class));
        assertEquals(0, (int) sent.next(Integer.class));
        String url = sent.next(String.class);
        // The rich message reaches Ann before the voice message. Its rich text has the form
        // "01|<id>|<n>|", and the -5 sent with it arrives as 0.
        assertEquals(Arrays.asList("hi", "01|id7|0|", "x"), heard());
        assertEquals(Arrays.asList(null, "01|" + url + "|1|", "e"), heard());

        Got<String> inbox = new Got<>();
        im.setOnMessageNotifyListener(inbox);
        // Ann sends four messages; the third has an unterminated rich text, and no callback is
        // expected for it.
        ann.send(new TextMessageReq("hey", null, "1"));
        ann.send(new TextMessageReq(null, "01|" + url + "|4|", "2"));
        ann.send(new TextMessageReq("dropped", "01|" + url, "3"));
        ann.send(new TextMessageReq("said", "01|" + url + "|4|", "4"));
        // The inbox holds only text, voice and rich, in sending order, so the unterminated message
        // was dropped.
        TextMessage text = inbox.next(TextMessage.class);
        assertEquals(Arrays.asList("hey", ann.fenberixId, "9"), Arrays.asList(text.getText(), text.getFenberixId(), text.getRoomId()));
        VoiceMessage voice = inbox.next(VoiceMessage.class);
        // A null text with a rich text becomes a voice message whose duration is taken from the
        // rich text.
        assertEquals(Arrays.asList(url, 4L), Arrays.asList(voice.getFileUrl(), voice.getDuration()));
        RichMessage rich = inbox.next(RichMessage.class);
        assertEquals(Arrays.asList("said", "4"), Arrays.asList(rich.getText(), rich.getExpand()));

        im.sendShutupReq(ann.fenberixId, 60, 1, 1);
        // The room listener reports result 0, and Ann is notified with the 60 that was sent.
        assertEquals(0, ((ShutupResp) ImTestSupport.call(calls, "onShutUpMeassage")).getResult());
        assertEquals(60, ann.await(ShutupNotify.class).getTime());
    }

    @Test
    public void uploadAndSendWithRecognition() throws Exception {
        Got<String> got = new Got<>();
        String path = ImTestSupport.amr(tmp.newFile("v.amr"), 50).getPath();
        im.uploadAndSendVoiceMessage(path, 1, got);
        VoiceMessage voice = got.next(VoiceMessage.class);
        // The voice message that was sent reaches Ann in the same rich-text form, with its expand.
        assertEquals(Arrays.asList(null, "01|" + voice.getFileUrl() + "|1|", voice.getExpand()), heard());
        im.uploadAndSendRichMessage(path, 1, got);
        String text = got.next(RichMessage.class).getText();
        // Rich upload-and-send puts the recognized text in the message, and Ann receives that same
        // text.
        assertTrue(text, text.startsWith("stand-in recognizer: voiced"));
        assertEquals(text, heard().get(0));
        im.uploadAndSendRichMessage(path + "x", 1, got);
        // A missing file is reported through onSendFail.
        assertEquals("file not found exception", got.next(String.class));
    }

    /** espeak-ng's English speech of text, taken to 8 kHz. */
    private short[] speech(String text) throws Exception {
        File wav = tmp.newFile("en.wav");
        // Needs espeak-ng on the PATH; a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder("espeak-ng", "-v", "en", "-w", wav.getPath(), text).start().waitFor());
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 24 of a canonical WAV header holds the sample rate, and the data is taken to start
        // at byte 44.
        int rate = in.getInt(24);
        // Resamples by picking the nearest earlier sample; for example, 22050 Hz with 44100 data
        // bytes gives 22050 samples, which become 8000. The long cast keeps i*rate from
        // overflowing.
        short[] pcm = new short[(in.limit() - 44) / 2 * 8000 / rate];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = in.getShort(44 + 2 * (int) ((long) i * rate / 8000));
        }
        return pcm;
    }

    @Test
    public void speechDiscernOfFileAndUrl() throws Exception {
        Got<String> got = new Got<>();
        File amr = ImTestSupport.amr(tmp.newFile("v.amr"), 50);
        im.speechDiscern(null, null, amr.getPath(), null, got, "x");
        String text = got.next(String.class);
        // 50 frames are 1000 ms, and the expand "x" comes back after the slash.
        assertTrue(text, text.startsWith("stand-in recognizer: voiced") && text.endsWith(" of 1000 ms/x"));
        im.uploadVoiceMessage(amr.getPath(), got);
        String url = got.next(String.class);
        im.speechDiscernByUrl(LiteIm.LANGUAGE.Cantonese, null, url, null, got, "y");
        // Recognizing the uploaded URL in Cantonese gives the same text as the file; only the
        // expand differs.
        assertEquals(text.replace("/x", "/y"), got.next(String.class));
        // English goes to the recogniser: espeak-ng's speech at the SDK's 8 kHz.
        im.speechDiscern(LiteIm.LANGUAGE.English, null, VoiceTestKit.amr(tmp.newFile("en.amr"),
                speech("the quick brown fox jumps over the lazy dog")).getPath(), null, got, "en");
        String said = got.next(String.class);
        // The English speech comes back as recognized words rather than the generic voiced-length
        // text.
        assertTrue(said, said.matches("\\w.*/en") && !said.startsWith("stand-in"));
        // the service's own error; no login; a missing file
        im.speechDiscernByUrl(null, null, url + "x", null, got, "");
        // An unknown URL returns the service's own code, 4.
        assertEquals(4, (int) got.next(Integer.class));
        YayaRTV.getInstance().logout();
        ImTestSupport.call(calls, "onLogoutResp");
        im.speechDiscernByUrl(null, null, url, null, got, "");
        // After logout the recognizer is not called, and the code is -1.
        assertEquals(-1, (int) got.next(Integer.class));
        im.speechDiscern(null, null, amr + "x", null, got, "");
        // A missing local file gives -5.
        assertEquals(-5, (int) got.next(Integer.class));
    }
}
