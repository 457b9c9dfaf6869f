/*
 * Adapts the base remote service: client commands go to onActionReceive, the service name is the
 * concrete class name, and broadcasts use the client permission. A static field records the live
 * instance so that a broadcast receiver can reach it.
 */
package com.pelnelor.ipc.remote.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnelor.tina.android.ipc.framework.BaseRemoteService;

/**
 * A remote service whose clients' commands arrive at onActionReceive; the running one hears
 * network changes.
 */
public abstract class RemoteClientService extends BaseRemoteService {

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	private static volatile RemoteClientService running;

	public static RemoteClientService getRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder binder = super.onBind(intent);
		// Runs after the binder is obtained, on every bind that reaches onBind.
		onServiceBound();
		return binder;
	}

	@Override
	public void onDestroy() {
		// Cleared only if it still points here, so a newer instance created before this one is
		// destroyed keeps its entry.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	protected final void dispatchCommand(int cmd, Bundle bundle) {
		onActionReceive(cmd, bundle);
	}

	@Override
	protected final String getServiceName() {
		// The concrete subclass name, so each service class gets its own name.
		return getClass().getName();
	}

	@Override
	protected final String getBroadcastPermission() {
		return getBindClientPermission();
	}

	public abstract void onServiceBound();

	public abstract void onNetworkChange();

	protected abstract String getBindClientPermission();

	protected abstract String getBindServicePermission();

	protected abstract void onActionReceive(int action, Bundle args);
}
