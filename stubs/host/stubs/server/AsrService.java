/*
 * Stand-in for the second recognition stream's service (https://vop.baidu.com/open/asr, body of
 * TlvPacket packets: 16 the JSON config, 17 audio as 16 kHz 16-bit mono PCM, 18 end). No recogniser
 * can be had here: it checks the config's account against those AppConfigService handed out and
 * measures the audio (20 ms windows judged voice or silence by com.fenberix.jni.Native's VAD),
 * answering {"err_no":0,"result":["stand-in recognizer: voiced <ms> ms of <ms> ms"]}; an unknown
 * account gets err_no 3302.
 */
package stubs.server;

import com.fenberix.jni.Native;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AsrService {
    private AsrService() {
    }

    public static void start() {
        StandInHttps.context("/open/asr", AsrService::asr);
    }

    private static void asr(HttpExchange ex) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(StandInHttps.body(ex));
        String config = null;
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        boolean end = false;
        while (in.remaining() >= 8 && !end) {
            int tag = in.getInt();
            int len = in.getInt();
            byte[] value = new byte[Math.min(len, in.remaining())];
            in.get(value);
            if (tag == 16) config = new String(value, StandardCharsets.UTF_8);
            else if (tag == 17) audio.write(value);
            else if (tag == 18) end = true;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (!end) {
            out.put("err_no", 3300);
            out.put("err_msg", "no end packet");
        } else if (!known(config)) {
            out.put("err_no", 3302);
            out.put("err_msg", "unknown account");
        } else {
            out.put("err_no", 0);
            out.put("result", Collections.singletonList(recognizePcm(audio.toByteArray())));
        }
        StandInHttps.reply(ex, 200, "application/json; charset=utf-8",
                new Gson().toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean known(String config) {
        try {
            JsonObject c = JsonParser.parseString(config).getAsJsonObject();
            String[] account = AppConfigService.accounts.get(c.get("appid").getAsInt());
            return account != null && account[0].equals(c.get("apikey").getAsString())
                    && account[1].equals(c.get("secretkey").getAsString());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String recognizePcm(byte[] pcm) {
        short[] window = new short[320];
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int windows = 0;
        int voiced = 0;
        while (b.remaining() >= window.length * 2) {
            b.asShortBuffer().get(window);
            b.position(b.position() + window.length * 2);
            windows++;
            voiced += Native.audio_process_vad(window, window.length);
        }
        return SpeechService.describe(voiced * 20, windows * 20);
    }
}
