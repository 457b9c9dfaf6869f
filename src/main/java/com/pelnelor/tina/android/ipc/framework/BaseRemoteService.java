/*
 * Abstract Android Service that hands clients a Binder stub and pushes commands to registered
 * receivers as broadcasts. sendCommand tags each Bundle with its command id. It queues the Bundle
 * while no receiver is registered or a flush is pending. Otherwise it broadcasts at once, unless
 * the last broadcast was within 200 ms, in which case it raises the sending flag and schedules a
 * ServiceFlushTask. The pending queue, sending flag, last send time and action name are shared
 * with that task, which drains the queue later. onCreate must run before onBind, because onBind
 * throws while the executor is unset.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import base.tina.core.log.Log2;

import com.pelnelor.tina.android.env.RuntimeEnv;
import com.pelnelor.tina.android.task.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRemoteService extends Service {
	
	public TaskExecutor executor;
	
	public final RemoteServiceStub binder = new RemoteServiceImpl(this);

	protected abstract void dispatchCommand(int cmd, Bundle bundle);
	
	protected abstract String getServiceName();
	protected abstract String getBroadcastPermission();
	protected abstract String getAuthority();
	
	/**
	 * A non-empty map is what lets sendCommand broadcast instead of only queueing.
	 */
	final HashMap<String, ActionReceiver> receivers = new HashMap<String, ActionReceiver>(4);
	private final LinkedList<BroadcastReceiver> localReceivers = new LinkedList<BroadcastReceiver>();
	
	/**
	 * Volatile because ServiceFlushTask writes it from the executor while sendCommand reads it.
	 */
	volatile long lastSendTime;
	/**
	 * True while a ServiceFlushTask is scheduled; sendCommand only queues while it is set.
	 */
	final AtomicBoolean sending = new AtomicBoolean(false);
	/**
	 * A concurrent queue because sendCommand and the flush task add and drain it from different
	 * threads.
	 */
	Queue<Bundle> pendingBundles = new ConcurrentLinkedQueue<Bundle>();
	
	/**
	 * Used as the Intent action of every broadcast; onCreate replaces this default with a name
	 * built from the package.
	 */
	String actionName = "com.android.tina.service.ui.action." + hashCode();
	
	int priority = Integer.MAX_VALUE;

	private static BaseRemoteService instance;
	
	public void onCreate() {

		super.onCreate();
		RuntimeEnv.init(this, false);
		actionName = getPackageName() + ".service.ui.action." + hashCode();
		
		instance = this;
		
		Application application = getApplication();
		// Reuses the application's executor when the app is a BaseApp, otherwise creates one for
		// this service.
		if(application instanceof BaseApp) {
			executor = ((BaseApp) application).getTaskExecutor();
		} else {
			executor = new TaskExecutor();
		}
		
		SharedPreferences sharedPreferences = getSharedPreferences("TGX_VOTE_SHAREDPREFERENCES", MODE_PRIVATE);
		final String LOCAL_CONSULT_SUCCESS = "LOCAL_CONSULT_SUCCESS";
		// Adds one to the stored counter on each create, starting from 0 when the key is absent.
		sharedPreferences.edit().putInt(LOCAL_CONSULT_SUCCESS, sharedPreferences.getInt(LOCAL_CONSULT_SUCCESS, 0)+1).apply();
	}

	public IBinder onBind(Intent intent) {
		
		if(executor == null) {
			throw new RuntimeException("ATaskService isn't start!");
		}
		return binder;
	}

	public boolean onUnbind(Intent intent) {

		Log2.d(null, "onUnbind" + "-.-");
		// Returning true asks the system to call onRebind for later binds instead of onBind.
		return true;
	}

	public void onRebind(Intent intent) {
		
		super.onRebind(intent);
		return;
	}
	
	public final void sendCommand(final int cmd, Bundle bundle) {
		if(null == bundle) {
			bundle = new Bundle();
		} else {
			// The marker is only set on bundles the caller supplied, not on the empty one made
			// here.
			bundle.putBoolean("_has_external", true);
		}
		bundle.putInt("_cmd_", cmd);
		if (sending.get() || receivers.isEmpty()) {
			pendingBundles.add(bundle);
			return;
		}
		final int step = 200;
		// With the last send at 1,000 ms, a call at 1,150 gives 150, which is not above 200, so it
		// is deferred; a call at 1,250 gives 250 and is broadcast now.
		if (System.currentTimeMillis() - lastSendTime > step) {
			// Earlier queued bundles go first and the new one last, so receivers get commands in
			// order.
			ArrayList<Parcelable> list = new ArrayList<Parcelable>(pendingBundles.size() + 1);
			for(Iterator<Bundle> iterator = pendingBundles.iterator(); iterator.hasNext();) {
				list.add(iterator.next());
				iterator.remove();
			}
			list.add(bundle);
			Intent intent = new Intent(actionName);
			intent.putParcelableArrayListExtra("_bundle_list", list);
			sendBroadcast(intent, getBroadcastPermission());
			lastSendTime = System.currentTimeMillis();
		} else {
			while (!sending.get() && !sending.compareAndSet(false, true)) ;
			pendingBundles.add(bundle);
			// ServiceFlushTask ignores the delay passed here and always waits 200 ms.
			executor.submit(new ServiceFlushTask(this, step, TimeUnit.MILLISECONDS), false);
		}
	}

	protected final int getReceiverCount() {
		
		return receivers.size();
	}

	@Override
	public void onDestroy() {
		
		executor.shutdown();
		if(!receivers.isEmpty()) {
			for(ActionReceiver receiver : receivers.values()) {
				unregisterReceiver(receiver);
			}
		}
		receivers.clear();
		
		if(!localReceivers.isEmpty()) {
			for(BroadcastReceiver receiver : localReceivers) {
				unregisterReceiver(receiver);
			}
		}
		localReceivers.clear();
		super.onDestroy();
	}
}
