/*
 * Returns a fixed base URL for the product environment.
 */
package com.fenberix.extension.translate.provider;

public class ProductTranslateProvider implements TranslateProvider {
	@Override
	public String getBaseUrl() {
		return "https://translate.voicesdk.example";
	}
}
