/*
 * Brings up the stub servers and the SDK singletons for the IM tests, and gives the tests ways to
 * wait for asynchronous results. login starts the relay and speech stubs and initialises YayaRTV
 * with a proxy listener. It then calls init, which starts the config and file stubs and
 * initialises YayaLiteIM, and finally logs in. The proxy appends each room listener call to the
 * caller's list, and call() later takes entries out of that list. Got plays the same part for IM
 * callbacks: it queues their results in arrival order for next() to consume. amr writes a tone
 * file for the send and recognition tests.
 */
package com.fenberix.extension;

import static org.junit.Assert.assertEquals;

import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.TextMessage;
import com.fenberix.extension.bean.VoiceMessage;
import com.fenberix.extension.model.SpeechDiscernResp;
import com.fenberix.extension.model.UploadFileRespInfo;
import com.fenberix.extension.translate.ResultCallback;
import com.prinodor.sdk.RTV;
import com.prinodor.sdk.VideoTroopsRespondListener;
import com.prinodor.sdk.YayaRTV;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.AppConfigService;
import stubs.server.FileService;
import stubs.server.SpeechService;
import stubs.server.VoiceRelayServer;

/** Shared steps of the IM tests. */
final class ImTestSupport {
    /**
     * Both stubs are started before im.init, so they are already running when the SDK is
     * initialised.
     */
    static LiteIm init() {
        AppConfigService.start();
        FileService.start();
        LiteIm im = YayaLiteIM.getInstance();
        im.init(RuntimeEnvironment.getApplication(), RTV.Env.Test, "1001");
        return im;
    }

    /** YayaRTV then YayaLiteIM, logged in as uid 42 to troop 9; room listener calls go to calls. */
    static LiteIm login(List<Object[]> calls) throws InterruptedException {
        VoiceRelayServer.start();
        SpeechService.start();
        Class<?>[] type = {VideoTroopsRespondListener.class};
        // Records every listener method as its name plus its first argument, or null for a method
        // called without arguments.
        Object listener = Proxy.newProxyInstance(type[0].getClassLoader(), type, (proxy, m, args) -> {
            calls.add(new Object[]{m.getName(), args == null ? null : args[0]});
            // equals and hashCode return primitives, and a proxy handler that returned null for
            // them would throw; every other method gets null, which fits a void return.
            return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? false : null;
        });
        YayaRTV.getInstance().init(RuntimeEnvironment.getApplication(), "1001",
                (VideoTroopsRespondListener) listener, RTV.Env.Test, RTV.Mode.Free);
        LiteIm im = init();
        YayaRTV.getInstance().loginBinding("{\"uid\":\"42\",\"nickname\":\"Tom\"}", "9");
        // call blocks until onLoginResp arrives, so login returns only after a successful login
        // (result 0); otherwise it fails, at the latest after await's 20 s limit.
        assertEquals(0, call(calls, "onLoginResp"));
        return im;
    }

    /** The first argument of the next room listener call of that name. */
    static Object call(List<Object[]> calls, String name) throws InterruptedException {
        // Waits for an entry of that name, then takes the earliest one. Removing it means that a
        // second call with the same name returns the next such entry rather than the same one.
        VoiceTestKit.await(() -> calls.stream().anyMatch(c -> c[0].equals(name)));
        Object[] call = calls.stream().filter(c -> c[0].equals(name)).findFirst().get();
        calls.remove(call);
        return call[1];
    }

    /** An AMR file of 20 ms frames of a 440 Hz tone at 12.2 kbit/s. */
    static File amr(File file, int frames) throws IOException {
        // 160 samples at 8 kHz make one 20 ms frame, so 50 frames give 8000 samples, which is 1 s.
        short[] pcm = new short[frames * 160];
        // Amplitude 8000 leaves headroom below the 16-bit limit of 32767.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        return VoiceTestKit.amr(file, pcm);
    }

    /** Every IM callback: keeps what each got, in order; a failure as its code or message. */
    static class Got<T> implements ResultCallback<T>, LiteIm.OnMessageNotifyListener, LiteIm.SpeechDiscernCallback,
            LiteIm.UploadVoiceMessageCallback, LiteIm.UploadAndSendVoiceMessageCallBack,
            LiteIm.UploadAndSendRichMessageCallBack, PlayListener {
        /**
         * A copy-on-write list lets callback threads append while the test thread reads and
         * removes entries.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();

        <V> V next(Class<V> type) throws InterruptedException {
            // Takes the oldest entry. type.cast throws when that entry has a different type, so a
            // callback arriving in an unexpected order fails the test.
            VoiceTestKit.await(() -> !got.isEmpty());
            return type.cast(got.remove(0));
        }

        public void onResult(T result) { got.add(result); }
        /**
         * Only the message is kept, so a test checks a failure with next(String.class).
         */
        public void onError(Exception e) { got.add(e.getMessage()); }
        public void onTextMessage(TextMessage message) { got.add(message); }
        public void onVoiceMessage(VoiceMessage message) { got.add(message); }
        public void onRichMessage(RichMessage message) { got.add(message); }
        public void onTextVoiceMeassage(String code, String msg, String voiceUrl) { got.add(new String[]{code, msg, voiceUrl}); }
        /**
         * Failure codes are stored as Integer and their messages are dropped, so a test reads them
         * with next(Integer.class).
         */
        public void onSpeechDiscernFail(int code, String message) { got.add(code); }
        /**
         * A success is stored as its content joined to expand with "/", for example "text/x", so a
         * single string shows which call the result belongs to.
         */
        public void onSpeechDiscernSuccess(SpeechDiscernResp resp, String expand) { got.add(resp.getContent() + "/" + expand); }
        public void onUploadVoiceMessageFail(int code, String message) { got.add(code); }
        /**
         * Only the file id is kept; the tests use it as the voice URL.
         */
        public void onUploadVoiceMessageSuccess(UploadFileRespInfo info) { got.add(info.getFile_id()); }
        public void onSendFail(String message) { got.add(message); }
        public void onSendSuccess(VoiceMessage message) { got.add(message); }
        public void onSendSuccess(RichMessage message) { got.add(message); }
        public void onPlayStart() { got.add("start"); }
        public void onPlayComplete() { got.add("complete"); }
        public void onPlayException(int code, String msg) { got.add(code); }
    }
}
