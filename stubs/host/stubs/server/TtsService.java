/*
 * Stand-in for the text-to-voice service (https://tts.voicesdk.example/tts/speak and its test
 * deployment /test/tts/speak). Debian's espeak-ng speaks the text into a WAV; the stand-in
 * resamples it to 8 kHz, encodes it to an AMR-NB file through com.fenberix.jni.Native (MR122),
 * stores it with FileService and answers the URL that serves it.
 */
package stubs.server;

import com.fenberix.jni.Native;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TtsService {
    private TtsService() {
    }

    public static void start() {
        StandInHttps.context("/tts/speak", TtsService::speak);
        StandInHttps.context("/test/tts/speak", TtsService::speak);
    }

    private static void speak(HttpExchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            JsonObject req = JsonParser.parseString(new String(StandInHttps.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
            String text = req.has("text") ? req.get("text").getAsString() : "";
            String mode = req.has("mode") ? req.get("mode").getAsString() : "";
            // Mode "2" asks for an AMR file, the only output this service makes.
            if (text.trim().isEmpty() || !"2".equals(mode)) {
                out.put("result", 5);
                out.put("msg", "text and mode 2 are needed");
            } else {
                out.put("url", FileService.store(toAmr(speakWav(text)), ".amr"));
                out.put("result", 0);
                out.put("msg", "ok");
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // espeak-ng missing or failing, or a request that is not JSON
            out.put("result", 6);
            out.put("msg", String.valueOf(e.getMessage()));
        }
        StandInHttps.json(ex, new Gson().toJson(out));
    }

    /** espeak-ng's WAV of the text: Mandarin voice when the text holds CJK characters. */
    private static WavPcm speakWav(String text) throws IOException, InterruptedException {
        boolean cjk = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        Process p = new ProcessBuilder("espeak-ng", "-v", cjk ? "cmn" : "en", "-b", "1", "--stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The text goes in on stdin, so one starting with "-" is not taken for an option.
        try (java.io.OutputStream in = p.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        p.getInputStream().transferTo(wav);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("espeak-ng exit " + p.exitValue());
        }
        WavPcm pcm = WavPcm.parse(wav.toByteArray());
        if (pcm == null) {
            throw new IllegalStateException("espeak-ng gave no WAV");
        }
        return pcm;
    }

    /** Resamples linearly to 8 kHz and encodes 160-sample frames; the last one is padded. */
    private static byte[] toAmr(WavPcm wav) {
        int count = (int) ((long) wav.samples.length * 8000 / wav.sampleRate);
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        short[] frame = new short[160];
        byte[] out = new byte[32];
        long encoder = Native.codec_AmrEncoder_init();
        for (int start = 0; start < count; start += 160) {
            for (int i = 0; i < 160; i++) {
                double at = (start + i) * (double) wav.sampleRate / 8000;
                int k = (int) at;
                if (start + i >= count || k >= wav.samples.length) {
                    frame[i] = 0;
                    continue;
                }
                int next = Math.min(k + 1, wav.samples.length - 1);
                frame[i] = (short) Math.round(wav.samples[k] + (wav.samples[next] - wav.samples[k]) * (at - k));
            }
            amr.write(out, 0, Native.codec_AmrEncoder_encode(encoder, 7, frame, out));
        }
        Native.codec_AmrEncoder_exit(encoder);
        return amr.toByteArray();
    }
}
