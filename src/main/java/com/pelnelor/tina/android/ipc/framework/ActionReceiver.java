/*
 * Broadcast receiver that forwards each command intent to its service.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the commands of one client on the client's own action and hands them to the service.
 */
final class ActionReceiver extends BroadcastReceiver {

	final BaseRemoteService service;

	ActionReceiver(BaseRemoteService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "_cmd_" arrives as -1, and a missing bundle arrives as null.
		service.dispatchCommand(intent.getIntExtra("_cmd_", -1), intent.getBundleExtra("_bundle"));
	}
}
