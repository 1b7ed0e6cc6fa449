/*
 * Declares asynchronous translation calls that answer through a ResultCallback instead of a return
 * value. translateVoice posts WAV bytes; the two queries fetch the supported languages of a type,
 * or a stored result by the key an async translation returned.
 */
package com.fenberix.extension.translate;

import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;

/**
 * The translation service's three calls, on the URLs of ApiUrlBuilder.
 */
public interface TranslateApi {
	void translateVoice(String appId, String userId, String from, String to, String async,
			byte[] wav, ResultCallback<VoiceTranslateRes> callback);

	void querySupportLanguage(String appId, String userId, String type,
			ResultCallback<QuerySupportLanguageRes> callback);

	void queryTranslateResult(String appId, String userId, String key,
			ResultCallback<QueryVoiceTranslateResultRes> callback);
}
