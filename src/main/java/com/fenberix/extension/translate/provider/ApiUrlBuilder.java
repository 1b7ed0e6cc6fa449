package com.fenberix.extension.translate.provider;

/**
 * Process-wide singleton, and setConfig must run before any build method or they throw.
 */
public class ApiUrlBuilder {
	private static ApiUrlBuilder instance = null;

	/** 基本配置对象 */
	private TranslateProvider config;

	private ApiUrlBuilder() {

	}

	public static ApiUrlBuilder getInstance() {

		if (instance == null) {
			synchronized (ApiUrlBuilder.class) {
				if (instance == null) {
					instance = new ApiUrlBuilder();
				}
			}
		}
		return instance;
	}

	/**
	 * 请求支持语种
	 * @param appId
	 * @param userId
	 * @param type
	 * app
	 * /voice/query/lang?appId=&userId=&type=
	 * type: speech：语音搜索和翻译
	 * @return
	 */
	public String buildLanguageQueryUrl(String appId, String userId, String type) {
		
		if (config == null) {
			throw new RuntimeException("please init first");
		}
		// Parameters are appended as given, without encoding, so callers must pass URL-safe
		// values.
		return config.getBaseUrl() + "/voice/query/lang" + "?appId="
				+ appId + "&userId=" + userId + "&type=" + type;
	}

	/**
	 * 
	 * @param appId
	 * @param userId
	 * @param from
	 * @param to
	 * @param async
	 * @return
	 * app
	 * /voice/data/speech?appId=&userId=&from=&to=&async=
	 * from:源语编码
	 * to：目标语编码
	 * async：语音识别英文识别同步：false异步：true
	 */
	public String buildSpeechUrl(String appId, String userId, String from, String to,
			String async) {
		if (config == null) {
			throw new RuntimeException("please init first");
		}
		return config.getBaseUrl() + "/voice/data/speech"+ "?appId="
				+ appId + "&userId=" + userId + "&from=" + from + "&to=" + to
				+ "&async=" + async;
	}

	/**
	 * 获取识别结果
	 * @param appId
	 * @param key
	 * @return
	 * app
	 * /voice/query/speech?appId=&userId=&key=
	 */
	public String buildQueryResultUrl(String appId, String userId, String key) {

		if (config == null) {
			throw new RuntimeException("please init first");
		}
		return config.getBaseUrl() + "/voice/query/speech" + "?appId="
				+ appId + "&userId=" + userId + "&key=" + key;
	}

	/**
	 * 修改基本配置对象
	 * @param config
	 */
	public void setConfig(TranslateProvider config) {
		// Setting null makes every build method throw again.
		this.config = config;
	}

}
