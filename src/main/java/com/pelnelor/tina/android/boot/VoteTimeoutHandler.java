/*
 * Handler bound to the given looper that starts the leader election for its one receiver when the
 * timeout message arrives.
 */
package com.pelnelor.tina.android.boot;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Ends the answer window of a vote: message 100 elects the leader.
 */
final class VoteTimeoutHandler extends Handler {

	private final VoteReceiver receiver;

	VoteTimeoutHandler(VoteReceiver receiver, Looper looper) {
		super(looper);
		this.receiver = receiver;
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other message code is ignored.
		if (msg.what == 100) {
			VoteReceiver.electLeader(receiver);
		}
	}
}
