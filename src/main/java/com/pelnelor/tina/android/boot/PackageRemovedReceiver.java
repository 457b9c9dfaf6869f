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

	public final void onReceive(Context context, Intent arg1)
	{
		if (arg1.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
			String pkgName = arg1.getDataString().replace("package:", "");
			if ((this.service.callback.currentAction() != null)
					&& (!this.service.getPackageName().equals(pkgName))
					&& (this.service
							.callback
							.currentAction()
							.startsWith(new StringBuilder()
									.append(pkgName)
									.append(".")
									.toString())))
			{
				Intent intent = new Intent(this.service.config.getVoteAction());
				intent.putExtra("_action", 5);
				intent.setData(Uri.parse(this.service.config.getSchemeUri()));
				intent.putExtra("_app_name", this.service.getPackageName());
				this.service.sendOrderedBroadcast(intent, this.service.config.getVotePermission());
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
