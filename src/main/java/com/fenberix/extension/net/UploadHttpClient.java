/*
 * Sends voice data to the file and speech services with OkHttp and reports the outcome of streamed
 * recordings through StreamCallback and EventBus. upload and sendSpeechDiscern each enqueue one
 * asynchronous call and hand the raw response to the caller's Callback. The chunk methods queue
 * blocking work on one single-thread executor per stream. The primary stream talks HTTP itself,
 * while the second goes through AsrClient and does nothing until setAppConfig supplies a config
 * with result 0. Each stream's last chunk ends in a MessageEvent: key 2 for the primary stream, 1
 * for the second.
 */
package com.fenberix.extension.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinodor.sdk.MLog;
import com.fenberix.extension.event.EventBus;
import com.fenberix.extension.event.EventPayload;
import com.fenberix.extension.event.EventRespInfo;
import com.fenberix.extension.event.MessageEvent;
import com.fenberix.extension.model.SpeechDiscernRequest;
import com.fenberix.extension.net.upload.StreamCallback;
import com.fenberix.extension.storage.StoragePaths;
import com.fenberix.speech.AsrClient;
import com.fenberix.speech.AsrRequestConfig;
import com.fenberix.speech.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voice message side's HTTP calls: file upload, speech recognition of a file or URL, and the
 * two recognition streams of a recording. Each stream sends its chunks in order on its own thread.
 * On a mobile network with the proxy enabled, requests go through the system's proxy.
 */
public class UploadHttpClient {
    private static final String TAG = "UploadHttpClient";
    private static final String FILE_UPLOAD_URL = "https://file.voicesdk.example/file/upload";
    private static final String SPEECH_STREAM_URL = "https://asr.voicesdk.example/speech/stream";
    private static final String SPEECH_DISCERN_URL = "https://asr.voicesdk.example/speech/discern";
    /**
     * Labels every file part and primary chunk body this class builds.
     */
    private static final MediaType AMR = MediaType.parse("audio/amr");

    private final String appId;
    private final String userId;
    private final Context context;
    /**
     * Proxy.NO_PROXY makes this client ignore any system proxy. The default client below follows
     * the system's proxy selector.
     */
    private final OkHttpClient directClient = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build();
    private final OkHttpClient proxyClient = new OkHttpClient();
    /**
     * Separate executors keep a slow chunk on one stream from delaying the other.
     */
    private final ExecutorService primaryExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();
    private final AsrClient asrClient = new AsrClient();
    /**
     * Set at construction and by setMobileNetwork. It is volatile because OkHttp and executor
     * threads read it through client() on every request.
     */
    private volatile boolean mobileNetwork;
    private volatile AppConfig appConfig;
    private volatile StreamCallback primaryCallback;
    private volatile StreamCallback secondaryCallback;
    /**
     * The last session seen by the second stream. It is touched only on secondaryExecutor's single
     * thread, so it needs no volatile.
     */
    private String secondarySession;

    public UploadHttpClient(StoragePaths storagePaths, String appId, String userId, Context context, boolean isProxy) {
        this.appId = appId;
        this.userId = userId;
        // Keeps the application context, so no Activity passed in is held.
        this.context = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only if isProxy is set and the active network is mobile right now. For example,
        // isProxy true on Wi-Fi gives false, and only setMobileNetwork changes it later.
        this.mobileNetwork = isProxy && info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public void setMobileNetwork(boolean mobileNetwork) {
        // Does not consult isProxy, so passing true routes later requests through the proxy
        // client.
        this.mobileNetwork = mobileNetwork;
    }

    private OkHttpClient client() {
        return mobileNetwork ? proxyClient : directClient;
    }

    public void setAppConfig(AppConfig config) {
        this.appConfig = config;
    }

    public void setPrimaryCallback(StreamCallback callback) {
        this.primaryCallback = callback;
    }

    public void setSecondaryCallback(StreamCallback callback) {
        this.secondaryCallback = callback;
    }

    /** Multipart upload of a file; the reply's JSON names the stored file's URL as file_id. */
    public void upload(String file, Callback callback) {
        File f = new File(file);
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // field() leaves out null values, so a null appId or userId omits that part instead of
        // sending text.
        field(body, "appid", appId);
        field(body, "uid", userId);
        // The file is read when OkHttp writes the request, so a missing file shows up in the
        // callback's onFailure rather than here.
        body.addFormDataPart("file", f.getName(), RequestBody.create(AMR, f));
        client().newCall(new Request.Builder().url(FILE_UPLOAD_URL).post(body.build()).build()).enqueue(callback);
    }

    /** Recognition of the request's file when it has a path, else of the file its url names. */
    public void sendSpeechDiscern(SpeechDiscernRequest request, Callback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        field(body, "appid", request.getAppId());
        // The numeric fields uid, rate, length and st are always sent, as "0" when unset.
        field(body, "uid", String.valueOf(request.getUserId()));
        field(body, "type", request.getType());
        field(body, "format", request.getFormat());
        field(body, "rate", String.valueOf(request.getSampleRate()));
        field(body, "channel", request.getChannel());
        field(body, "mac", request.getMac());
        field(body, "length", String.valueOf(request.getLength()));
        field(body, "lang", request.getLanguage());
        field(body, "duration", request.getDurationCode());
        field(body, "st", String.valueOf(request.getStartTime()));
        if (request.getFilePath() != null) {
            File f = new File(request.getFilePath());
            body.addFormDataPart("file", f.getName(), RequestBody.create(AMR, f));
        } else {
            field(body, "url", request.getUrl());
        }
        client().newCall(new Request.Builder().url(SPEECH_DISCERN_URL).post(body.build()).build()).enqueue(callback);
    }

    private static void field(MultipartBody.Builder body, String name, String value) {
        if (value != null) body.addFormDataPart(name, value);
    }

    /**
     * Sends one chunk of the primary stream (AMR frames). The reply to the last chunk posts event 2
     * with the recognised text. A chunk that can't reach the service ends the stream
     * (onStreamEnd); one the service refuses is reported with onStreamFailed.
     */
    public void uploadVoiceChunk(final byte[] data, final int len, final int type, final int last, final String session) {
        primaryExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpUrl url = HttpUrl.get(SPEECH_STREAM_URL).newBuilder()
                        .addQueryParameter("appid", appId).addQueryParameter("uid", userId)
                        .addQueryParameter("session", session).addQueryParameter("type", String.valueOf(type))
                        .addQueryParameter("last", String.valueOf(last)).build();
                // Only the first len bytes are sent, but they are read later on the executor
                // thread, so the caller must not overwrite that buffer before the task runs.
                Request request = new Request.Builder().url(url).post(RequestBody.create(AMR, data, 0, len)).build();
                int result;
                String msg;
                String text = null;
                try (Response response = client().newCall(request).execute()) {
                    // The body is read before the status check, so an HTTP error keeps the
                    // server's text as msg.
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(body);
                        // A reply without result counts as -1, a failure.
                        result = json.optInt("result", -1);
                        msg = json.optString("msg");
                        // With a null default, a missing text gives null, and event 2 then carries
                        // no text.
                        text = json.optString("text", null);
                    } else {
                        // The HTTP status, for example 500, becomes the result, so it is nonzero
                        // and handled like a refusal.
                        result = response.code();
                        msg = body;
                    }
                } catch (IOException e) {
                    MLog.e(TAG, "chunk upload failed: " + e);
                    StreamCallback callback = primaryCallback;
                    // A lost last chunk still posts event 2 with -1 so its listener gets an
                    // answer; a lost earlier chunk ends the stream instead.
                    if (last == 1) {
                        postEvent(2, -1, null);
                    } else if (callback != null) {
                        callback.onStreamEnd(false);
                    }
                    return;
                } catch (JSONException e) {
                    // Unparseable JSON on a 2xx reply is handled like a refusal.
                    result = -1;
                    msg = "bad reply";
                }
                // The last chunk always reports through event 2, whatever its result; earlier
                // chunks report only failures. For example, last 0 with result 0 says nothing, and
                // last 0 with result 3 calls onStreamFailed(false, msg).
                if (last == 1) {
                    postEvent(2, result, text);
                } else if (result != 0 && primaryCallback != null) {
                    primaryCallback.onStreamFailed(false, msg);
                }
            }
        });
    }

    /**
     * Sends one chunk of the second stream (16 kHz PCM) through AsrClient: the session's first
     * chunk opens the request, the last one closes it and AsrClient posts event 1. Without an app
     * config of result 0 there is no second stream, and the last chunk posts event 1 as done with no
     * text.
     */
    public void uploadSecondaryVoiceChunk(final byte[] data, final int len, int type, final int last, final String session) {
        secondaryExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Read once, so the whole chunk uses one config even if setAppConfig runs
                // meanwhile.
                AppConfig config = appConfig;
                if (config == null || config.getResult() != 0) {
                    // Code 0 with a null text lets a waiting listener finish as if the second
                    // stream found nothing.
                    if (last == 1) postEvent(1, 0, null);
                    return;
                }
                // seq is 0 for the first chunk of a new session and 1 after that; for example,
                // sessions A, A, B give 0, 1, 0. The session is stored only after the config
                // check, so a chunk skipped there does not count.
                int seq = session.equals(secondarySession) ? 1 : 0;
                secondarySession = session;
                AsrRequestConfig asrConfig = new AsrRequestConfig();
                asrConfig.setAppId(config.getBAppId());
                asrConfig.setApiKey(config.getBAppKey());
                asrConfig.setSecretKey(config.getBAppSecret());
                try {
                    // Trims to exactly len bytes by copying, but only when the array is longer
                    // than len.
                    asrClient.recognizeAudio(len == data.length ? data : Arrays.copyOf(data, len), asrConfig.toJson(), seq, last, context);
                } catch (IOException e) {
                    MLog.e(TAG, "second stream failed: " + e);
                    StreamCallback callback = secondaryCallback;
                    // The same split as the primary stream: a lost last chunk posts event 1 with
                    // -1, and a lost earlier chunk ends the stream.
                    if (last == 1) {
                        postEvent(1, -1, null);
                    } else if (callback != null) {
                        callback.onStreamEnd(false);
                    }
                }
            }
        });
    }

    /**
     * Every event from this class carries a new EventPayload with only discernText set; the key
     * chooses the listener.
     */
    private static void postEvent(int key, int code, String discernText) {
        EventPayload payload = new EventPayload();
        payload.setDiscernText(discernText);
        EventRespInfo respInfo = new EventRespInfo();
        respInfo.setCode(code);
        respInfo.setPayload(payload);
        EventBus.getInstance().post(new MessageEvent(key, respInfo));
    }
}
