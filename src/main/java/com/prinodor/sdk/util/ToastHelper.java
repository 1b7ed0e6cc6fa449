/*
 * Shows short messages through one static Toast reused across calls, so a new message replaces the
 * current text instead of queueing another. The Toast is built from the application context.
 */
package com.prinodor.sdk.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastHelper {
	
	private static Toast toast;
	private static Toast lastToast;
	
	public static void showToast(Context context, String msg) {
		
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}

		toast.show();
	}
}
