/*
 * Non-instantiable holder of one static init that sets Log2's output flags from the debug switch.
 */
package com.pelnelor.tina.android.env;

import android.content.Context;

import base.tina.core.log.Log2;

/**
 * Start-up of the framework in an Android process: routes {@link Log2} to android.util.Log,
 * with debug output on or off.
 */
public final class RuntimeEnv {

	private RuntimeEnv() {
	}

	public static void init(Context context, boolean debug) {
		Log2.setOutput(true, debug);
	}
}
