/*
 * Watches package removals for a VoteService. When the removed package owns the service's current
 * action, it sends an ordered vote broadcast with _action 5 so a new leader can be chosen.
 */
package com.pelnelor.tina.android.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PackageRemovedReceiver extends BroadcastReceiver
{
	final VoteService service;

	private boolean registered = false;

	public PackageRemovedReceiver(VoteService service)
	{
		this.service = service;
	}

	public final void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
			String pkgName = intent.getDataString().replace("package:", "");
			// The trailing dot keeps the prefix match exact: removing com.a matches the action
			// com.a.X but not com.ab.X. Removal of the service's own package is ignored, and
			// PACKAGE_REPLACED intents fail the check above.
			if ((this.service.callback.currentAction() != null)
					&& (!this.service.getPackageName().equals(pkgName))
					&& (this.service
							.callback
							.currentAction()
							.startsWith(pkgName + ".")))
			{
				Intent voteIntent = new Intent(this.service.config.getVoteAction());
				voteIntent.putExtra("_action", 5);
				voteIntent.setData(Uri.parse(this.service.config.getSchemeUri()));
				voteIntent.putExtra("_app_name", this.service.getPackageName());
				this.service.sendOrderedBroadcast(voteIntent, this.service.config.getVotePermission());
			}
		}
	}

	public final boolean isRegistered()
	{
		return this.registered;
	}

	public final void setRegistered(boolean registered)
	{
		this.registered = registered;
	}

}
