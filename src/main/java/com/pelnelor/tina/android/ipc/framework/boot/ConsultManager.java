/*
 * Process-wide singleton that listens for consult broadcasts through a BootActionReceiver and
 * starts vote-leader rounds. initialize must run before getInstance returns non-null. It registers
 * the receiver while the registered flag is clear and replaces callback and helper on every call.
 * Each vote round registers its own VoteReceiver, which comes back through unregister. terminate
 * unregisters and releases, clearing the flag so a later initialize registers again.
 */
package com.pelnelor.tina.android.ipc.framework.boot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.pelnelor.tina.android.boot.VoteListener;
import com.pelnelor.tina.android.boot.VoteReceiver;
import com.pelnelor.tina.android.ipc.framework.ActionCallback;
import com.pelnelor.tina.android.ipc.framework.ServiceHandle;

public final class ConsultManager implements VoteListener{
	
	
	static ConsultManager instance;

	private final Context context;
	private final BootActionReceiver receiver;
	private final BootConfig config;
	String lastAction;

	protected ActionCallback callback;
	protected ServiceHandle helper;
	
	private volatile boolean registered = false;
	
	private ConsultManager(Context context, BootConfig config) {
		super();
		this.context = context;
		receiver = new BootActionReceiver(this);
		this.config = config;

	}

	public static final ConsultManager getInstance() {

		return instance;
	}

	public static final void initialize(Context context,
			ActionCallback callback, ServiceHandle helper, BootConfig config) {
		
		if (instance == null) {
			// Context and config come from the first call only; later calls pass new ones that are
			// ignored.
			instance = new ConsultManager(context, config);
		}
		if (!instance.registered) {
			IntentFilter filter = new IntentFilter(instance.config.getConsultAction());
			// The filter matches only intents carrying data with the configured scheme and
			// authority, with any port.
			filter.addDataAuthority(instance.config.getAppDomain(), null);
			filter.addDataScheme(instance.config.getScheme());
			instance.context.registerReceiver(instance.receiver, filter, instance.config.getVotePermission(),null);
			instance.registered = true;
		} 
		instance.callback = callback;
		instance.helper = helper;
	}

	public final void sendVoteLeaderBroadcast() {

		VoteReceiver voteReceiver = new VoteReceiver(context, config,this);
		// Class name plus hash code gives each voter its own reply action, so replies reach only
		// this receiver.
		String voteLeaderAction = VoteReceiver.class.getName() + voteReceiver.hashCode();
		IntentFilter voteFilter = new IntentFilter(voteLeaderAction);
		context.registerReceiver(voteReceiver, voteFilter, config.getVoteReceivePermission(), null);

		Intent voteIntent = new Intent(config.getVoteAction());
		// Receivers read this as the "_action" message type, as AbstractActionReceiver does.
		voteIntent.putExtra("_action", 3);
		voteIntent.putExtra("_vote_leader_action",
				voteLeaderAction);
		// The data URI lets the intent match filters that require a scheme and authority, like the
		// one in initialize.
		voteIntent.setData(Uri.parse(config.getSchemeUri()));
		
		

		context.sendBroadcast(voteIntent, config.getVoteReceivePermission());

	}

	@Override
	public final void unregister(VoteReceiver voteReceiver) {
		if (null != voteReceiver) {
			context.unregisterReceiver(voteReceiver);
		}

	} 
	
	public final void terminate(){
		System.out.println("beforeTerminate");
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// this needs a prior initialize.
		context.unregisterReceiver(receiver);
		callback.release();
		registered = false;
	}


}
