/*
 * Connects a client to a remote service through binding and broadcasts. bindAction binds the
 * service. Once connected, the client registers its own action with the service, learns the
 * service's broadcast action and provider authority, listens on that action and marks itself
 * ready. sendCommand then broadcasts on the client action, and bundle lists received from the
 * service go to onAction. release undoes each of these steps that took place.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import base.tina.core.log.Log2;

import java.util.ArrayList;

/**
 * Client side of a remote service: binds the service of the kept boot action, registers an action
 * of its own for its commands, and receives the service's "_bundle_list" broadcasts.
 */
public abstract class ActionCallback {

	protected final Context context;

	protected final ServiceHandle handle;

	protected final Handler handler;

	private final String action;

	private RemoteListener listener;

	private RemoteService remote;

	private String remoteAuthority;

	/**
	 * True exactly while the receiver is registered; it is volatile so that isReady sees it from
	 * other threads.
	 */
	private volatile boolean ready;

	/**
	 * Holds the result of bindService, so unbindService is only called after a successful bind.
	 */
	private boolean bound;

	public ActionCallback(Context context, ServiceHandle handle, Handler handler) {
		this.context = context;
		this.handle = handle;
		this.handler = handler;
		// The instance hash code is appended so that callbacks in the same package normally get
		// different actions.
		this.action = context.getPackageName() + ".client.action." + hashCode();
	}

	protected abstract void onAction(int event, Bundle args);

	public final void attach(RemoteListener listener) {
		this.listener = listener;
	}

	public final boolean isReady() {
		return ready;
	}

	public final String getRemoteAuthority() {
		return remoteAuthority;
	}

	/** Binds the service of the boot action that the handle keeps. */
	public final void bindAction() {
		Intent intent = new Intent(handle.currentAction());
		ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
		// When the action resolves to a service, the intent is made explicit with that component;
		// otherwise the implicit intent is bound.
		if (info != null) {
			intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/** Drops the current binding and binds the kept boot action again. */
	public final void refresh() {
		release();
		bindAction();
	}

	public final void release() {
		if (remote != null) {
			try {
				remote.onNoAction(action);
			} catch (RemoteException e) {
				Log2.error("IPC", "onNoAction", e);
			}
			remote = null;
		}
		if (ready) {
			ready = false;
			// Guarded by ready, because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			context.unregisterReceiver(receiver);
		}
		if (bound) {
			bound = false;
			context.unbindService(connection);
		}
	}

	public final void sendCommand(int cmd, Bundle bundle) {
		Intent intent = new Intent(action);
		intent.putExtra("_cmd_", cmd);
		if (bundle != null) {
			intent.putExtra("_bundle", bundle);
		}
		// Only receivers holding the service permission get the command; the service's receiver
		// for this action dispatches it.
		context.sendBroadcast(intent, handle.getServicePermission());
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			RemoteService service = RemoteServiceStub.asInterface(binder);
			String remoteAction;
			try {
				service.register(action, handle.getClientPermission());
				remoteAction = service.sActionStr(action);
				remoteAuthority = service.getPushProviderAuthority();
			} catch (RemoteException e) {
				Log2.error("IPC", "register", e);
				return;
			}
			remote = service;
			// The receiver runs on the given handler's thread, and only senders holding the
			// service permission reach it.
			context.registerReceiver(receiver, new IntentFilter(remoteAction), handle.getServicePermission(), handler);
			ready = true;
			if (listener != null) {
				listener.onRemoteConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			remote = null;
			if (ready) {
				ready = false;
				context.unregisterReceiver(receiver);
			}
			if (listener != null) {
				listener.onRemoteDisConnected();
			}
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Each bundle carries its own "_cmd_"; a bundle without one reaches onAction with 0.
			ArrayList<Bundle> list = intent.getParcelableArrayListExtra("_bundle_list");
			if (list == null) {
				return;
			}
			for (Bundle bundle : list) {
				onAction(bundle.getInt("_cmd_"), bundle);
			}
		}
	};
}
