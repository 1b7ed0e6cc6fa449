/*
 * Stand-in for the voice SDK's file service (https://file.voicesdk.example): POST /file/upload
 * (multipart, part "file") keeps the file under the MD5 of its bytes and answers
 * {"result":0,"file_id":<its URL>}; GET /file/get/<name> serves a kept file. Files live in a
 * temporary folder for the run.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FileService {
    private static final String GET = "/file/get/";
    private static File dir;

    private FileService() {
    }

    public static synchronized void start() {
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("file-standin").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        StandInHttps.context("/file/upload", FileService::upload);
        StandInHttps.context(GET, FileService::get);
    }

    private static void upload(HttpExchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Multipart.Part> parts = Multipart.parse(ex, StandInHttps.body(ex));
        Multipart.Part file = parts.get("file");
        if (file == null || file.filename == null) {
            out.put("result", 1);
            out.put("msg", "no file part");
        } else {
            out.put("result", 0);
            out.put("msg", "ok");
            out.put("file_id", store(file.data, ext(file.filename)));
        }
        StandInHttps.json(ex, new Gson().toJson(out));
    }

    /** Keeps data under the MD5 of its bytes plus ext and returns the URL that serves it. */
    static String store(byte[] data, String ext) throws IOException {
        start();
        String name = md5(data) + ext;
        Files.write(new File(dir, name).toPath(), data);
        return "https://file.voicesdk.example" + GET + name;
    }

    private static void get(HttpExchange ex) throws IOException {
        File f = new File(dir, ex.getRequestURI().getPath().substring(GET.length()));
        if (f.getParentFile().equals(dir) && f.isFile()) {
            StandInHttps.reply(ex, 200, "audio/amr", Files.readAllBytes(f.toPath()));
        } else {
            StandInHttps.reply(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String ext(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? "" : filename.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) s.append(String.format("%02x", b));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
