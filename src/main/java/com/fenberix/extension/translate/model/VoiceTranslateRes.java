/*
 * Filled by Gson by field name from translateVoice's reply. A missing code reads as 0 and missing
 * texts or key as null, so check them before use.
 */
package com.fenberix.extension.translate.model;

/**
 * The answer to a voice translation; code is a VoiceCode. An async request gets only the key, and
 * the texts come later by queryTranslateResult.
 */
public class VoiceTranslateRes {
	private int code;
	private String msg;
	private String key;
	private String srcText;
	private String dstText;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getKey() {
		return key;
	}

	public String getSrcText() {
		return srcText;
	}

	public String getDstText() {
		return dstText;
	}
}
