/*
 * Each call builds a request on ApiUrlBuilder's URL and runs it on OkHttp's worker threads. The
 * JSON reply is parsed with JsonUtils into the expected class, and exactly one outcome is posted
 * to the handler. All calls share one private OkHttpClient. A null callback drops the answer.
 */
package com.fenberix.extension.translate;

import android.os.Handler;

import com.prinodor.sdk.MLog;
import com.fenberix.extension.net.UploadHttpClient;
import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;
import com.fenberix.extension.translate.provider.ApiUrlBuilder;
import com.fenberix.extension.utils.JsonUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

/**
 * Calls the translation service on ApiUrlBuilder's URLs and hands every answer to the callback on
 * the handler's thread (the main thread, as VoiceTranslator makes it).
 */
public class TranslateApiImpl implements TranslateApi {
	public static String TAG = "TranslateApiImpl";
	private static final MediaType WAV = MediaType.parse("audio/wav");
	/**
	 * A default client, so it follows the system proxy settings whatever UploadHttpClient's mobile
	 * flag says.
	 */
	private OkHttpClient client = new OkHttpClient();
	private Handler handler;

	/**
	 * The translation service is reached with a client of its own; the upload client only serves
	 * the file and speech services.
	 */
	public TranslateApiImpl(UploadHttpClient netClient, Handler handler) {
		this.handler = handler;
	}

	@Override
	public void translateVoice(String appId, String userId, String from, String to, String async,
			byte[] wav, ResultCallback<VoiceTranslateRes> callback) {
		String url = ApiUrlBuilder.getInstance().buildSpeechUrl(appId, userId, from, to, async);
		// The whole wav array is the body, labelled audio/wav.
		call(new Request.Builder().url(url).post(RequestBody.create(WAV, wav)).build(),
				VoiceTranslateRes.class, callback);
	}

	@Override
	public void querySupportLanguage(String appId, String userId, String type,
			ResultCallback<QuerySupportLanguageRes> callback) {
		String url = ApiUrlBuilder.getInstance().buildLanguageQueryUrl(appId, userId, type);
		// Both queries are GETs whose parameters live in the URL ApiUrlBuilder returns.
		call(new Request.Builder().url(url).get().build(), QuerySupportLanguageRes.class, callback);
	}

	@Override
	public void queryTranslateResult(String appId, String userId, String key,
			ResultCallback<QueryVoiceTranslateResultRes> callback) {
		String url = ApiUrlBuilder.getInstance().buildQueryResultUrl(appId, userId, key);
		call(new Request.Builder().url(url).get().build(), QueryVoiceTranslateResultRes.class, callback);
	}

	private <T> void call(Request request, final Class<T> type, final ResultCallback<T> callback) {
		// enqueue returns at once. onFailure and onResponse run on an OkHttp worker thread, and
		// deliver moves the result to the handler.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				MLog.e(TAG, "translate request failed: " + e);
				deliver(callback, null, e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String body;
				try {
					body = response.body().string();
				} finally {
					// Closing in finally releases the connection even if reading the body throws.
					response.close();
				}
				// An HTTP error or an answer that is not the expected JSON is reported as an error;
				// a parsed answer goes to onResult with the service's own code.
				if (!response.isSuccessful()) {
					// For example, a 404 gives an Exception whose message is "http 404: " followed
					// by the body text.
					deliver(callback, null, new Exception("http " + response.code() + ": " + body));
					return;
				}
				// A parse failure comes back as null and becomes "bad response". A parsed object
				// goes to onResult even when its own code reports an error.
				T result = JsonUtils.fromJson(body, type);
				if (result == null) {
					deliver(callback, null, new Exception("bad response"));
				} else {
					deliver(callback, result, null);
				}
			}
		});
	}

	private <T> void deliver(final ResultCallback<T> callback, final T result, final Exception error) {
		// Without a callback nothing is posted, so the handler gets no work.
		if (callback == null) {
			return;
		}
		// Posting switches to the handler's thread, so callbacks run on the main thread when the
		// handler uses the main looper.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					callback.onError(error);
				} else {
					callback.onResult(result);
				}
			}
		});
	}
}
