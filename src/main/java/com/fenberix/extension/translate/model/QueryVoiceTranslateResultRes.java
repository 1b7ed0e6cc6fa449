/*
 * Filled by Gson from the queryTranslateResult reply by field name. Fields the reply omits stay
 * null, or 0 for code.
 */
package com.fenberix.extension.translate.model;

/**
 * The result stored under a translation key; code is a VoiceCode.
 */
public class QueryVoiceTranslateResultRes {
	private int code;
	private String msg;
	private String srcText;
	private String dstText;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getSrcText() {
		return srcText;
	}

	public String getDstText() {
		return dstText;
	}
}
