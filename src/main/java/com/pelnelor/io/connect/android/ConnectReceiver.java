/*
 * Listens for the platform connectivity broadcast and forwards only changes that leave a network
 * up, and only to the service instance recorded as running.
 */
package com.pelnelor.io.connect.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelnelor.ipc.remote.client.RemoteClientService;

/**
 * On a connectivity change that leaves a network up, makes the running remote service reconnect.
 */
public class ConnectReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without that extra counts as
		// connected.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
				&& !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			RemoteClientService service = RemoteClientService.getRunning();
			// Null when no service instance is alive in this process; the change is then ignored.
			if (service != null) {
				service.onNetworkChange();
			}
		}
	}
}
