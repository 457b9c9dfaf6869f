/*
 * Two callbacks, one for connection and one for loss of the service.
 */
package com.pelnelor.tina.android.ipc.framework;

/**
 * Told when the bound master service is connected or lost.
 */
public interface RemoteListener {

	void onRemoteConnected();

	void onRemoteDisConnected();
}
