/*
 * TranslateApiImpl calls exactly one of these per request, on its handler.
 */
package com.fenberix.extension.translate;

/**
 * The answer of an asynchronous call: onResult with its value, or onError with the cause.
 */
public interface ResultCallback<T> {
	void onResult(T result);

	void onError(Exception e);
}
