/*
 * Binder implementation backed by its service. It keeps one ActionReceiver per client action in
 * the service's receivers map. It also reports the service's process id, name, priority and
 * provider authority.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.content.IntentFilter;
import android.os.Process;

/**
 * The binder of a {@link BaseRemoteService}: clients register the action on which they send
 * their commands, and learn the action on which the service broadcasts to them.
 */
final class RemoteServiceImpl extends RemoteServiceStub {

	final BaseRemoteService service;

	RemoteServiceImpl(BaseRemoteService service) {
		this.service = service;
	}

	@Override
	public void register(String action, String permission) {
		// Checking and adding under the map's lock makes a repeated register for the same action
		// do nothing, even when the calls come from different binder threads.
		synchronized (service.receivers) {
			if (!service.receivers.containsKey(action)) {
				ActionReceiver receiver = new ActionReceiver(service);
				// A null scheduler runs the receiver on the service's main thread, and the
				// permission limits which senders reach it.
				service.registerReceiver(receiver, new IntentFilter(action), permission, null);
				service.receivers.put(action, receiver);
			}
		}
	}

	@Override
	public void login(String formatSid, String agent, String secureKey) {
	}

	@Override
	public void bindOthers(String action) {
	}

	@Override
	public String sActionStr(String action) {
		// Every client gets the same broadcast action, the service's actionName, whatever action
		// it passes.
		return service.actionName;
	}

	@Override
	public boolean onNoAction(String actionName) {
		ActionReceiver receiver;
		synchronized (service.receivers) {
			receiver = service.receivers.remove(actionName);
		}
		if (receiver == null) {
			// An action that was never registered, or was already removed, returns false without
			// unregistering anything.
			return false;
		}
		service.unregisterReceiver(receiver);
		return true;
	}

	@Override
	public int remotePID() {
		return Process.myPid();
	}

	@Override
	public String remoteClazz() {
		return service.getServiceName();
	}

	@Override
	public int getPriority() {
		return service.priority;
	}

	@Override
	public String getPushProviderAuthority() {
		return service.getAuthority();
	}
}
