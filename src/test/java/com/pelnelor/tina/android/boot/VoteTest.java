/*
 * Tests the election. VoteReceiver collects answers that carry package, boot action, last run time
 * and SDK version, and after the main looper runs for a second it broadcasts vote message 4 naming
 * the winner. VoteHandler answers message 3 with this app's stored last start time. elect feeds
 * answers straight into onReceive and takes the last broadcast sent as the result. The
 * expectations show that the newest SDK version wins first and that, on a tie, the most recent run
 * wins.
 */
package com.pelnelor.tina.android.boot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.pelnelor.sdk.push.SDKThirdParty;
import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.store.dao.AppInfoDao;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoteTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the answer one app would give; its boot action follows the package plus
	 * .action.PROTECT_SERVICE_START pattern.
	 */
	private static Intent answer(String pkg, int version, long lastRun) {
		Intent intent = new Intent("vote.answer");
		intent.putExtra("_app_name", pkg);
		intent.putExtra("_boot_action", pkg + ".action.PROTECT_SERVICE_START");
		intent.putExtra("_last_runing_time", lastRun);
		intent.putExtra("_sdk_version", version);
		return intent;
	}

	private String elect(Intent... answers) {
		VoteReceiver receiver = new VoteReceiver(app, new SDKThirdParty(app), r -> { });
		for (Intent intent : answers) {
			receiver.onReceive(app, intent);
		}
		// The looper runs one simulated second before the last broadcast is read, because the
		// result of the vote only appears after that delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent result = sent.get(sent.size() - 1);
		assertEquals(4, result.getIntExtra("_action", -1));
		return result.getStringExtra("_app_name");
	}

	@Test
	public void votePicksNewestVersionThenLatestRun() {
		long now = System.currentTimeMillis();
		// Version 2 wins even though a.app ran 4000 ms later. With both at version 1, a.app, which
		// ran 1000 ms ago, beats b.app, which ran 5000 ms ago.
		assertEquals("b.app", elect(answer("a.app", 1, now - 1000), answer("b.app", 2, now - 5000)));
		assertEquals("a.app", elect(answer("b.app", 1, now - 5000), answer("a.app", 1, now - 1000)));
	}

	@Test
	public void voteMessage3AnswersWithLastRunTime() {
		// Stores an app record with a tuid and a last start time of 12345; the answer to message 3
		// must carry that time.
		AppInfoDao store = new AppInfoDao(app);
		PushRecord record = new PushRecord();
		record.setTuid("someone");
		store.saveAppInfo(record);
		store.setLastStartTime(12345L);

		final Intent[] got = new Intent[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got[0] = intent;
			}
		}, new IntentFilter("vote.leader.test"));
		// onPackageRemoved is overridden with an empty body, so only handleMessage is exercised.
		VoteHandler handler = new VoteHandler(app, store, new SDKThirdParty(app)) {
			@Override
			protected void onPackageRemoved() {
			}
		};
		Bundle extra = new Bundle();
		// Message 3 names the action to answer on in _vote_leader_action, and the receiver
		// registered above catches the answer there.
		extra.putString("_vote_leader_action", "vote.leader.test");
		handler.handleMessage(3, extra);
		ShadowLooper.idleMainLooper();

		assertEquals(12345L, got[0].getLongExtra("_last_runing_time", 0));
		assertEquals(app.getPackageName(), got[0].getStringExtra("_app_name"));
		assertEquals(app.getPackageName() + ".action.PROTECT_SERVICE_START", got[0].getStringExtra("_boot_action"));
	}
}
