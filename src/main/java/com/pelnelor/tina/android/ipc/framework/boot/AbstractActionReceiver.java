/*
 * Base broadcast receiver that routes intents by action. The configured sync action goes to the
 * subclass's handleAction, and the vote action goes to a VoteHandler with the "_action" extra as
 * the message type. Config and handler are each built on first need and cached in this instance.
 */
package com.pelnelor.tina.android.ipc.framework.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnelor.tina.android.boot.VoteHandler;

public abstract class AbstractActionReceiver extends BroadcastReceiver {

	private BootConfig   config;

	private VoteHandler actionHandler;
	
	
	protected abstract BootConfig createConfig(Context context);
	protected abstract VoteHandler createActionHandler(Context context,BootConfig config);
	protected abstract void handleAction(Context context,Intent intent);

	@Override
	public void onReceive(Context context, Intent intent) {

		if (null == intent) {
			return;
		}

		if (null == config) {
			// Built once on the first intent; later intents reuse it.
			config = createConfig(context);
		}

		String action = intent.getAction();
		if (config.getSynAction().equals(action)) {
			handleAction(context, intent); 
		} else if (config.getVoteAction().equals(action)) {
			// A missing extra yields -1, which is still passed to the handler.
			int voteActionType = intent.getIntExtra("_action",
					-1);
			// vote-leader messages are consumed here and not passed on
			if (voteActionType == 5) {
				// Stops lower-priority receivers from getting an ordered broadcast; the handler
				// below still sees the message.
				abortBroadcast();
			}

			if (null == actionHandler) {
				actionHandler = createActionHandler(context, config);
			}
			actionHandler.handleMessage(voteActionType, intent.getExtras());
		}
	}

}
