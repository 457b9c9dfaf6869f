/*
 * Base service that listens for package removals while alive. It registers a
 * PackageRemovedReceiver in onCreate and unregisters it in onDestroy. Subclasses must call init
 * before removals arrive, because the receiver dereferences callback and config.
 */
package com.pelnelor.tina.android.boot;

import android.app.Service;
import android.content.IntentFilter;

import com.pelnelor.tina.android.ipc.framework.ServiceHandle;
import com.pelnelor.tina.android.ipc.framework.boot.BootConfig;

public abstract class VoteService extends Service
{
	private PackageRemovedReceiver packageReceiver;

	protected ServiceHandle callback;

	protected BootConfig config;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Unregistering first avoids holding two receivers if onCreate runs again. The registered
		// flag keeps detachReceiver from calling unregisterReceiver twice, which Android rejects
		// with IllegalArgumentException.
		detachReceiver();
		this.packageReceiver = new PackageRemovedReceiver(this);
		IntentFilter filter = new IntentFilter(
				"android.intent.action.PACKAGE_REMOVED");
		filter.addAction("android.intent.action.PACKAGE_REPLACED");
		filter.addDataScheme("package");
		registerReceiver(this.packageReceiver, filter);
		this.packageReceiver.setRegistered(true);
	}

	protected final void init(BootConfig config, ServiceHandle callback)
	{
		this.config = config;
		this.callback = callback;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		detachReceiver();
	}

	private void detachReceiver()
	{
		if ((this.packageReceiver != null) && (this.packageReceiver.isRegistered()))
		{
			unregisterReceiver(this.packageReceiver);
			this.packageReceiver.setRegistered(false);
			this.packageReceiver = null;
		}
	}
}
