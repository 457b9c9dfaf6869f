/*
 * Client-side holder of the bound boot action and of the two permissions used by command
 * broadcasts.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.content.Context;

/**
 * The side of a client service that keeps the boot action it is bound to.
 */
public interface ServiceHandle {

	/**
	 * Passed to register as the permission of the service's receiver for this client's commands.
	 */
	String getClientPermission();

	String getServicePermission();

	/** The boot action of the bound master service (the remote service name). */
	String currentAction();

	void setAction(String action);

	ActionCallback createActionCallback(Context context);
}
