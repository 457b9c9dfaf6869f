/*
 * Collects candidacy replies for one round and waits a 1000 ms window. It then elects a leader and
 * broadcasts the result with _action 4 before unregistering through the listener. records and
 * scheduled hold the round state, and only sendVoteResult resets them.
 */
package com.pelnelor.tina.android.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelnelor.tina.android.ipc.framework.boot.BootConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoteReceiver extends BroadcastReceiver
{
	Context context;

	private BootConfig config;

	private VoteListener listener;

	/**
	 * Makes sure only the first reply of a round posts the timeout message.
	 */
	private volatile boolean scheduled = false;

	List<BootRecord> records;

	private Handler handler;

	public VoteReceiver(Context host, BootConfig config, VoteListener listener) {
		this.context = host;
		this.config = config;
		this.listener = listener;
	}

	// 先接受待东地app发送的广播，等到找出最优的app后在发送回某个app
	@Override
	public void onReceive(Context context, final Intent intent)
	{
		if (records == null)
			records = new ArrayList<BootRecord>();
		String app_name = intent.getStringExtra("_app_name");
		String boot_action = intent.getStringExtra("_boot_action");
		// Missing extras default to time 0 and version -1, so such records sort after any record
		// with a non-negative version.
		long last_run_time = intent.getLongExtra("_last_runing_time", 0);
		int ver = intent.getIntExtra("_sdk_version", -1);
		BootRecord record = new BootRecord(this, app_name, boot_action,
				last_run_time, ver);
		records.add(record);
		if (!scheduled) {
			scheduled = true;
			if (handler == null)
				handler = new VoteTimeoutHandler(this, Looper.myLooper());
			long timeout = 1000L;
			handler.sendEmptyMessageDelayed(100, timeout);
		}
	}

	final void sendVoteResult(BootRecord bootRecord, String last)
	{
		Intent voted = new Intent(config.getVoteAction());
		voted.putExtra("_action", 4);
		voted.putExtra("_app_name", bootRecord.packageName);
		voted.putExtra("_last_runing_app_name", last);
		voted.putExtra("_boot_action", bootRecord.bootAction);

		voted.setData(Uri.parse(config.getSchemeUri()));
		context.sendBroadcast(voted, config.getVotePermission());
		// Cancels the timeout message 100 posted in onReceive, so a later reply starts a fresh
		// round.
		if (handler != null)
			handler.removeMessages(100);
		scheduled = false;
		records.clear();
		listener.unregister(this);
	}

	// 按版本和最近运行时间排序后选出投票结果；最新记录已超过一天时，从同版本的记录中另选
	static void electLeader(VoteReceiver receiver)
	{
		if (receiver.records != null && !receiver.records.isEmpty()) {
			Collections.sort(receiver.records, new BootRecordComparator(receiver));
			// Collections.sort is stable, so this natural-order sort decides the final order. The
			// comparator's order survives only among records whose compareTo returns 0.
			Collections.sort(receiver.records);
			BootRecord first = receiver.records.get(0);
			// A record whose lastRunTime is 0 never takes this branch, so when it sorts first it
			// is sent directly.
			if (first.lastRunTime > 0L && System.currentTimeMillis() - first.lastRunTime >= 86400000L) {
				int stale = 0;
				for (BootRecord record : receiver.records) {
					if (record.version == first.version) {
						if (record.lastRunTime > 0L && System.currentTimeMillis() - first.lastRunTime >= 86400000L) {
							stale++;
							continue;
						}
						receiver.sendVoteResult(record, record.packageName);
						return;
					}
				}
				BootRecord last = receiver.records.get(stale - 1);
				receiver.sendVoteResult(last, last.packageName);
				return;
			}
			receiver.sendVoteResult(first, first.packageName);
		}
	}
}
