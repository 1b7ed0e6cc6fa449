/*
 * Stand-in for the voice SDK's app config service
 * (https://sdkconf.voicesdk.example/speech/config/appInfo, form appid=&uuid=). An appid of digits
 * (as the game's serial) is known and gets result 0 with a second-stream account made from it:
 * bAppId, bAppKey and bAppSecret are derived from the appid's SHA-256, not real keys, and kept so
 * that AsrService can check them. Any other appid gets result 1.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppConfigService {
    /** bAppId → {bAppKey, bAppSecret} of every account handed out. */
    static final Map<Integer, String[]> accounts = new ConcurrentHashMap<>();

    private AppConfigService() {
    }

    public static void start() {
        StandInHttps.context("/speech/config/appInfo", AppConfigService::appInfo);
    }

    private static void appInfo(HttpExchange ex) throws IOException {
        String appid = SpeechService.query(new String(StandInHttps.body(ex), StandardCharsets.UTF_8)).get("appid");
        Map<String, Object> out = new LinkedHashMap<>();
        if (appid == null || !appid.matches("[0-9]+")) {
            out.put("result", 1);
            out.put("msg", "unknown app");
        } else {
            byte[] h = sha256(appid);
            int bAppId = ((h[0] & 0x7f) << 16 | (h[1] & 0xff) << 8 | (h[2] & 0xff)) + 1;
            String key = hex(h).substring(8, 32);
            String secret = hex(sha256(key)).substring(0, 32);
            accounts.put(bAppId, new String[]{key, secret});
            out.put("result", 0);
            out.put("bAppId", bAppId);
            out.put("bAppKey", key);
            out.put("bAppSecret", secret);
        }
        StandInHttps.json(ex, new Gson().toJson(out));
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
