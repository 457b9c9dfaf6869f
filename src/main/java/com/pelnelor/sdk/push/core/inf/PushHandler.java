package com.pelnelor.sdk.push.core.inf;

import com.pelnelor.tina.net.protocol.packet.command.X31Packet;
import com.pelnelor.tina.net.protocol.packet.command.X33Packet;

public interface PushHandler {

	void x31Logic(X31Packet x31);

	void x33Logic(X33Packet x33);

	/**
	 * Unlike the other callbacks, this takes the local id of the X32 to skip instead of a message.
	 */
	void x32Retry(int lastLocalId);
}
