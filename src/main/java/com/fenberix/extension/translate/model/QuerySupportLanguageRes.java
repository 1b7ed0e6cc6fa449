/*
 * Holds the querySupportLanguage reply as Gson fills it through JsonUtils: a code, a message and
 * the language list.
 */
package com.fenberix.extension.translate.model;

import java.util.List;

/**
 * The languages the translation service takes; code is a VoiceCode.
 */
public class QuerySupportLanguageRes {
	private int code;
	private String msg;
	/**
	 * null when the reply has no list, not an empty list.
	 */
	private List<Language> languages;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<Language> getLanguages() {
		return languages;
	}

	/**
	 * One entry of the list; its code is a separate field from the outer code.
	 */
	public static class Language {
		private String code;
		private String name;

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}
	}
}
