/*
 * Checks that RemoteClientService batches commands to a registered client, so a second command
 * sent within 200 ms of the first waits for a later flush. Service is a minimal subclass whose
 * onCreate also starts the executor. The test registers client.action with the binder, listens on
 * the broadcast action the binder derives from it, and records the _cmd_ of the first bundle in
 * each flush.
 */
package com.pelnelor.tina.android.ipc.framework;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelnelor.ipc.remote.client.RemoteClientService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceFlushTest {

	public static class Service extends RemoteClientService {
		@Override
		public void onCreate() {
			super.onCreate();
			executor.start(this);
		}

		@Override
		public void onServiceBound() {
		}

		@Override
		public void onNetworkChange() {
		}

		@Override
		protected String getBindClientPermission() {
			return null;
		}

		@Override
		protected String getBindServicePermission() {
			return null;
		}

		@Override
		protected void onActionReceive(int action, Bundle args) {
		}

		@Override
		protected String getAuthority() {
			return null;
		}
	}

	@Test
	public void secondCommandWithin200msWaitsForTheFlush() throws Exception {
		Service service = Robolectric.buildService(Service.class).create().get();
		service.binder.register("client.action", null);
		final List<Integer> flushes = new ArrayList<Integer>();
		service.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ArrayList<Bundle> list = intent.getParcelableArrayListExtra("_bundle_list");
				flushes.add(list.get(0).getInt("_cmd_"));
			}
		}, new IntentFilter(service.binder.sActionStr("client.action")));

		service.sendCommand(1, null);
		service.sendCommand(2, null);
		// After both sends and one idle, only command 1 has gone out. After 400 ms, which is past
		// the 200 ms window, a second flush carries command 2.
		ShadowLooper.idleMainLooper();
		assertEquals(1, flushes.size());

		Thread.sleep(400);
		ShadowLooper.idleMainLooper();
		assertEquals(2, flushes.size());
		assertEquals(2, (int) flushes.get(1));
	}
}
