package com.fenberix.extension.translate.provider;

/**
 * Where the translation service of one environment lives.
 */
public interface TranslateProvider {
	/** Scheme and host, without a trailing slash. */
	String getBaseUrl();
}
