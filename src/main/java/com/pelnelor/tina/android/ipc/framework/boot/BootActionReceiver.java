/*
 * Receiver registered by ConsultManager that tracks the action name in the "TGX_BOOT_ACTION"
 * extra. It keeps the owner's lastAction, helper and callback in step with that name. A new name
 * causes a first bind or a rebind, and a repeated name causes a refresh only while the callback is
 * not ready.
 */
package com.pelnelor.tina.android.ipc.framework.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import base.tina.core.log.Log2;

final class BootActionReceiver extends BroadcastReceiver {

	final ConsultManager owner;

	private ReceiveMode mode = ReceiveMode.SINGLE_IMMEDIATELY;

	BootActionReceiver(ConsultManager consultManager) {
		super();
		this.owner = consultManager;

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		switch (mode) {
		case SINGLE_IMMEDIATELY:
			String actionName = intent.getStringExtra("TGX_BOOT_ACTION");
			Log2.log("CONSULT",actionName);
			if (null == actionName) {
				return;
			}
			boolean isNeedHandle = false;
			// Same name as last time: nothing changes unless the callback reports it is not ready.
			if (null != owner.lastAction
					&& owner.lastAction.equals(actionName)) {
				// ignore the same action
				Log2.log("CONSULT","same action, Ignore");

				if (!owner.callback.isReady()) {
					// Example: lastAction "A", helper holding "B", incoming "A", so the helper is
					// reset to "A" before refresh; with the helper already holding "A", only
					// refresh runs.
					isNeedHandle= !actionName.equals(owner.helper.currentAction());
					if(isNeedHandle){
						owner.helper.setAction(actionName);
					}
					owner.callback.refresh();
				}
			} else {
				
				// With no callback set yet, nothing happens and lastAction stays null, so a later
				// broadcast can still do the first bind.
				if (null == owner.lastAction && null != owner.callback) {
					// first bind
					Log2.log("CONSULT","first bind");
						owner.lastAction = actionName;
						owner.helper.setAction(actionName);
						owner.callback.bindAction();
				} else if (null != owner.lastAction
						&& !owner.lastAction.equals(actionName)) {
					
					// need change bind
					Log2.log("CONSULT","change bind");
					// lastAction is updated before refresh, so a repeat of this name then takes
					// the same-name branch.
					owner.lastAction = actionName;
					owner.helper.setAction(actionName);
					owner.callback.refresh();
				}
				
			}
			break;
		default:
			break;
		}
	}

}
