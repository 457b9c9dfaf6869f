/*
 * Timed task that sendCommand schedules when a send comes within 200 ms of the last one. When it
 * runs, it clears the owner's sending flag and sends every queued bundle in one broadcast. It then
 * stamps lastSendTime so the next send is again spaced from this one.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import base.tina.core.task.timer.TimedTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public final class ServiceFlushTask extends TimedTask {
	
	final BaseRemoteService owner;

	public ServiceFlushTask(final BaseRemoteService owner, long delay, TimeUnit unit) {

		// the delay is always fixed at 200
		super(200L, unit);
		
		this.owner = owner;
	}

	public final int getFlags() {
		return -8193;
	}

	@Override
	public final int getTypeId() {
		// Each instance reports its own hash code, so separate flush tasks get distinct type ids.
		return hashCode();
	}

	@Override
	protected final boolean doTimeMethod() {
		
		while (owner.sending.get() && !owner.sending.compareAndSet(true, false));
		// An empty queue sends no broadcast and leaves lastSendTime unchanged.
		if (!owner.pendingBundles.isEmpty()) {
			ArrayList<Parcelable> list = new ArrayList<Parcelable>(owner.pendingBundles.size());
			for(Iterator<Bundle> iterator = owner.pendingBundles.iterator(); iterator.hasNext();) {
				list.add(iterator.next());
				iterator.remove();
			}
			Intent intent = new Intent(owner.actionName);
			intent.putParcelableArrayListExtra("_bundle_list", list);
			owner.sendBroadcast(intent, owner.getBroadcastPermission());
			owner.lastSendTime = System.currentTimeMillis();
		}
		return true;
	}
}
