/*
 * Accepts voice files for translation and forwards queries to a TranslateApiImpl built with a
 * main-thread Handler. translateVoiceFile runs its checks on a TaskManager task tagged
 * "translate". It converts AMR to WAV or reads WAV bytes as they are, then passes them to the api
 * with the caller's callback. Local failures are posted to the same callback on the main thread.
 * cancelTranslate cancels every task under that tag, and the two query methods pass the stored
 * appId straight through.
 */
package com.fenberix.extension.translate;

import android.os.Handler;
import android.os.Looper;

import com.prinodor.sdk.MLog;
import com.fenberix.extension.net.UploadHttpClient;
import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;
import com.fenberix.extension.utils.TaskManager;

import java.io.File;

public class VoiceTranslator {
	public static String TAG = "VoiceFormatTransform";
	private AmrWavConverter converter;
	private String appId;
	private TranslateApi api;
	/**
	 * 60 * 4 * 8000 = 1,920,000 bytes. The size test is strictly less-than, so a file of exactly
	 * this size is rejected.
	 */
	private long maxFileSize = 60*4*8000;
	private Handler handler;

	public VoiceTranslator(final String appId, UploadHttpClient netClient) {
		this.converter = new AmrWavConverter();
		this.appId = appId;
		this.handler = new Handler(Looper.getMainLooper());
		api = new TranslateApiImpl(netClient, handler);
	}

	/**
	 * Posts even when callback is null; the null check runs later on the main thread.
	 */
	private void notifyError(final ResultCallback callback,
			final Exception error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onError(error);
				}
			}
		});
	}

	public void translateVoiceFile(final String userId, final String from,
			final String to, final String async, final String filePath,
			final ResultCallback<VoiceTranslateRes> callback) {
		TaskManager.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] wavBuffer = null;
					File file = new File(filePath);
					if (file.exists()) {
						if(file.length() < maxFileSize){
							// Format is chosen by a case-sensitive name suffix only, so "clip.AMR"
							// falls through to the unsupported-format error.
							if (file.getName().endsWith("amr")) {
								wavBuffer = converter.convertAmrToWav(filePath);
								if (wavBuffer != null) {
									api.translateVoice(appId, userId, from, to, async,
											wavBuffer, callback);
								} else {
									notifyError(callback, new Exception(
											"voice file decode error"));
								}
							} else if (file.getName().endsWith("wav")) {
								// WAV files are sent byte for byte, their own header included,
								// with no check of the audio format.
								wavBuffer = AmrWavConverter.readFileBytes(filePath);
								if (wavBuffer != null) {
									api.translateVoice(appId, userId, from, to, async,
											wavBuffer, callback);
								} else {
									notifyError(callback, new Exception(
											"voice file decode error"));
								}
							} else {
								notifyError(callback, new Exception(
									"not suppport file format"));
							}
						}else{
							notifyError(callback, new Exception(
									"voice file is  too big，voice file limit 5 seconds"));
						}
					} else {
						notifyError(callback, new Exception(
								"voice file is not exist"));
					}
				} catch (Exception ex) {
					// Catches runtime failures from conversion or the api call, so they also reach
					// the callback on the main thread rather than being lost on the worker.
					notifyError(callback, ex);
				}
			}
		}, "translate");
	}

	public void cancelTranslate() {
		MLog.i(TAG, "cancer TranlateVoice");
		// Passes true, so a task already running is interrupted as well as queued ones being
		// cancelled.
		TaskManager.getInstance().cancelByTag("translate", true);
	}

	public void querySupportLanguages(String userId,
			String type, ResultCallback<QuerySupportLanguageRes> callback) {
		api.querySupportLanguage(this.appId, userId, type, callback);
	}

	public void queryTranslateResult(String userId, String key,
			ResultCallback<QueryVoiceTranslateResultRes> callback) {
		api.queryTranslateResult(this.appId, userId, key, callback);
	}
}
