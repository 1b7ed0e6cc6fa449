/*
 * Stand-in for the voice translation service (https://translate[-test|-oversea].voicesdk.example:
 * /voice/query/lang, /voice/data/speech, /voice/query/speech). No served package does speech
 * translation, so nothing is recognised or translated here: the answers are computed from what
 * was sent (the WAV's length and voiced length, the languages asked for) and say they come from
 * a stand-in. Codes are the SDK's VoiceCode.
 */
package stubs.server;

import com.fenberix.extension.translate.constants.VoiceCode;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TranslateService {
    /** The languages YayaLiteIM names (zh, en, ct) for speech. */
    private static final String[][] SPEECH_LANGUAGES = {{"zh", "中文"}, {"en", "English"}, {"ct", "粤语"}};
    private static final Map<String, Map<String, Object>> results = new ConcurrentHashMap<>();
    private static final Gson gson = new Gson();

    private TranslateService() {
    }

    public static void start() {
        StandInHttps.context("/voice/query/lang", TranslateService::languages);
        StandInHttps.context("/voice/data/speech", TranslateService::speech);
        StandInHttps.context("/voice/query/speech", TranslateService::result);
    }

    private static void languages(HttpExchange ex) throws IOException {
        Map<String, String> q = SpeechService.query(ex.getRequestURI().getRawQuery());
        if (!"speech".equals(q.get("type"))) {
            answer(ex, VoiceCode.PramsException, null);
            return;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] lang : SPEECH_LANGUAGES) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("code", lang[0]);
            item.put("name", lang[1]);
            list.add(item);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("languages", list);
        answer(ex, VoiceCode.Success, out);
    }

    private static void speech(HttpExchange ex) throws IOException {
        Map<String, String> q = SpeechService.query(ex.getRequestURI().getRawQuery());
        WavPcm wav = WavPcm.parse(StandInHttps.body(ex));
        String from = q.get("from");
        String to = q.get("to");
        if (wav == null || wav.samples.length == 0 || !known(from) || !known(to)) {
            answer(ex, VoiceCode.PramsException, null);
            return;
        }
        String src = String.format("[stand-in, %s] %.2f s of audio, %.2f s voiced", from, wav.seconds(), wav.voicedSeconds());
        Map<String, Object> texts = new LinkedHashMap<>();
        texts.put("srcText", src);
        texts.put("dstText", "[stand-in " + from + "->" + to + "] " + src);
        String key = UUID.randomUUID().toString().replace("-", "");
        results.put(q.get("userId") + "/" + key, texts);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("key", key);
        // An async request gets only the key; the texts are fetched by it.
        if (!"true".equals(q.get("async"))) {
            out.putAll(texts);
        }
        answer(ex, VoiceCode.Success, out);
    }

    private static void result(HttpExchange ex) throws IOException {
        Map<String, String> q = SpeechService.query(ex.getRequestURI().getRawQuery());
        Map<String, Object> texts = results.get(q.get("userId") + "/" + q.get("key"));
        answer(ex, texts == null ? VoiceCode.KeyNotExist : VoiceCode.Success, texts);
    }

    private static boolean known(String lang) {
        for (String[] l : SPEECH_LANGUAGES) {
            if (l[0].equals(lang)) {
                return true;
            }
        }
        return false;
    }

    private static void answer(HttpExchange ex, VoiceCode code, Map<String, Object> fields) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code.getCode());
        out.put("msg", code.getText());
        if (fields != null) {
            out.putAll(fields);
        }
        StandInHttps.json(ex, gson.toJson(out));
    }
}
