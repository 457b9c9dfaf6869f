package com.pelnelor.sdk.push.core.inf;

import com.pelnelor.tina.push.net.protocol.impl.X31_PushMsg;
import com.pelnelor.tina.push.net.protocol.impl.X33_VerfiyPushConfirm;

public interface PushHandler {

	void x31Logic(X31_PushMsg x31);

	void x33Logic(X33_VerfiyPushConfirm x33);

	/**
	 * Unlike the other callbacks, this takes a client index instead of a message.
	 */
	void x32Retry(int ClientIndex);
}
