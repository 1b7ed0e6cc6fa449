/*
 * Returns a fixed base URL for the oversea environment.
 */
package com.fenberix.extension.translate.provider;

public class OverseaTranslateProvider implements TranslateProvider {
	@Override
	public String getBaseUrl() {
		return "https://translate-oversea.voicesdk.example";
	}
}
