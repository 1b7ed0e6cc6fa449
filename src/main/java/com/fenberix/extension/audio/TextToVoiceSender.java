/*
 * Posts one JSON request per send call with OkHttp and maps whatever comes back to a code string
 * for OnMessageNotifyListener. The request bean is serialised with Gson, the answer is parsed with
 * org.json, and each outcome handled here goes through answer, so the listener hears on the main
 * thread. The OkHttpClient and Handler are shared by all calls on one sender and calls run
 * independently, so answers may arrive in any order.
 */
package com.fenberix.extension.audio;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.prinodor.sdk.MLog;
import com.prinodor.sdk.RTV;
import com.fenberix.extension.LiteIm;
import com.fenberix.extension.bean.TextTurnAudioRequest;
import com.fenberix.extension.net.UploadHttpClient;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends a text to the text-to-voice service, which answers with the URL of the spoken text as an
 * AMR file. The answer reaches onTextVoiceMeassage on the main thread: "0" with the URL, "3" when
 * the service can't be reached, "4" for an answer that is not its JSON, or the service's own
 * non-zero result with its message. TextSendind itself answers "1" and "2" before any request.
 */
public class TextToVoiceSender {
    private static final String TAG = "TextToVoiceSender";
    private static final String URL = "https://tts.voicesdk.example/tts/speak";
    private static final String TEST_URL = "https://tts.voicesdk.example/test/tts/speak";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient okHttpClient = new OkHttpClient();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A null or Test env goes to the service's test deployment, as YayaLiteIM.init treats it. The
     * service is reached with a client of its own; the upload client only serves files and speech.
     */
    public void send(UploadHttpClient client, TextTurnAudioRequest request,
                     final LiteIm.OnMessageNotifyListener listener, RTV.Env env) {
        // Only Test and null are checked, so every other Env value uses the live address.
        String url = (env == null || env == RTV.Env.Test) ? TEST_URL : URL;
        // Gson writes the bean's fields under their own names (appId, fenberixId, text, expand,
        // mode) and by default leaves out the null ones.
        RequestBody body = RequestBody.create(JSON, new Gson().toJson(request));
        okHttpClient.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MLog.e(TAG, "text to voice failed: " + e);
                answer(listener, "3", e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try {
                    // The body is read whole, and the response is closed in finally so the
                    // connection is released even when reading fails.
                    text = response.body().string();
                } finally {
                    response.close();
                }
                // The HTTP status is not checked; any body is judged by its JSON. A missing
                // result, or a zero result without url, throws JSONException and becomes "4".
                // Example: {"result":0,"msg":"ok","url":"u"} answers "0", "ok", "u";
                // {"result":7,"msg":"m"} answers "7", "m", null.
                try {
                    JSONObject json = new JSONObject(text);
                    int result = json.getInt("result");
                    // optString yields an empty string instead of failing when msg is absent.
                    String msg = json.optString("msg");
                    if (result == 0) {
                        answer(listener, "0", msg, json.getString("url"));
                    } else {
                        answer(listener, String.valueOf(result), msg, null);
                    }
                } catch (JSONException e) {
                    MLog.e(TAG, "text to voice answer: " + text);
                    answer(listener, "4", "bad response", null);
                }
            }
        });
    }

    private void answer(final LiteIm.OnMessageNotifyListener listener, final String code,
                        final String msg, final String url) {
        // Without a listener the result is dropped and nothing is posted.
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTextVoiceMeassage(code, msg, url);
            }
        });
    }
}
