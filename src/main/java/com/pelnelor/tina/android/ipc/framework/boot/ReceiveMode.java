/*
 * Enum with the one constant SINGLE_IMMEDIATELY.
 */
package com.pelnelor.tina.android.ipc.framework.boot;

/**
 * How a boot-action broadcast is taken.
 */
enum ReceiveMode {
	SINGLE_IMMEDIATELY
}
