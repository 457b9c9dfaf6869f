package com.pelnelor.tina.android.env;

import android.content.Context;

import base.tina.core.log.Log2;

/**
 * Start-up of the framework in an Android process: keeps the application context and routes
 * {@link Log2} to android.util.Log, with debug output on or off.
 */
public final class RuntimeEnv {

	private static Context appContext;

	private RuntimeEnv() {
	}

	public static void init(Context context, boolean debug) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Log2.setOutput(true, debug);
	}

	public static Context getContext() {
		return appContext;
	}
}
