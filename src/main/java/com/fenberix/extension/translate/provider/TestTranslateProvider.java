/*
 * Returns a fixed base URL for the test environment.
 */
package com.fenberix.extension.translate.provider;

public class TestTranslateProvider implements TranslateProvider {
	@Override
	public String getBaseUrl() {
		return "https://translate-test.voicesdk.example";
	}
}
