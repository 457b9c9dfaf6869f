/*
 * Dispatches vote messages by their _action code. Code 5 reacts to a removed package, code 3
 * answers a leader query with this app's candidacy, and code 4 applies the election result and
 * forwards it as a consult broadcast. Callers must pass a non-null Bundle for these codes; other
 * codes do nothing.
 */
package com.pelnelor.tina.android.boot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import base.tina.core.log.Log2;

import com.pelnelor.tina.android.ipc.framework.boot.BootConfig;
import com.pelnelor.tina.android.ipc.framework.boot.ConsultManager;

public abstract class VoteHandler
{
	private StartTimeStore store;

	String tag = "vote-PA";

	protected Context context;

	private BootConfig config;

	public VoteHandler(Context context, StartTimeStore store, BootConfig config)
	{
		this.context = context;
		this.store = store;
		this.config = config;
	}

	public final void handleMessage(int action, Bundle extra)
	{
		switch (action) {
		// When no ConsultManager instance exists, the subclass handles the removal itself through
		// onPackageRemoved.
		case 5:
			String app_name = extra.getString("_app_name");
			Log2.debug(this.tag, "Remove P:" + app_name);
			ConsultManager manager = ConsultManager.getInstance();
			if (manager != null) {
				manager.sendVoteLeaderBroadcast();
			}
			else {
				onPackageRemoved();
			}
			break;

		// These are the extras VoteReceiver.onReceive reads into a BootRecord; _sdk_version 1 is
		// the version compared first when sorting.
		case 3:
			String vote_leader_action = extra
					.getString("_vote_leader_action");
			long last_runing_time =
					this.store.getLastStartTime();
			Intent intent = new Intent(vote_leader_action);
			intent.putExtra("_app_name", this.context.getPackageName());
			intent.putExtra("_boot_action", this.config.getProtectServiceAction());
			intent.putExtra("_last_runing_time", last_runing_time);
			intent.putExtra("_sdk_version", 1);
			this.context.sendBroadcast(intent);
			break;

		case 4:
			String last_app_name = extra.getString("_app_name");
			String bootAction = extra.getString("_boot_action");

			long currentTime = System.currentTimeMillis();

			if (this.context.getPackageName().equals(last_app_name)) {
				// The stored start time advances at most once per 86400000 ms. With a stored value
				// of 1000 and now at 86401000, the difference is exactly 86400000, so it is
				// updated.
				if (currentTime - this.store.getLastStartTime() >= 86400000L) {
					this.store.setLastStartTime(currentTime);
				}

			}

			Intent voted = new Intent(this.config.getConsultAction());
			voted.setData(Uri.parse(this.config.getScheme() + "://" + this.config.getAppDomain()));
			voted.putExtra("TGX_BOOT_ACTION", bootAction);
			voted.putExtra("_app_name", last_app_name);
			this.context.sendBroadcast(voted, this.config.getVotePermission());
			Log2.debug("VOTE", "doVoteResult  " + this.context.getPackageName() + "Act: " + bootAction);
		}
	}

	protected abstract void onPackageRemoved();

}
