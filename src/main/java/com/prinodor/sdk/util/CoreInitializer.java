/*
 * Starts a new thread that looks up a class by name and reflectively calls its
 * initOnCreate(Context, String). The caller returns at once, and any failure, including a missing
 * class, is swallowed.
 */
package com.prinodor.sdk.util;

import android.content.Context;

import java.lang.reflect.Method;

public class CoreInitializer {
	
	public static void startCoreInit(final Context context,final String initInfo) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Class<?> cls = Class.forName("com.floure.core.common.Init");
					Method method = cls.getMethod("initOnCreate", Context.class,String.class);
					method.invoke(cls, context,initInfo);
				} catch (Exception e) {
				}
				
			}
		}).start();
	 }
}
