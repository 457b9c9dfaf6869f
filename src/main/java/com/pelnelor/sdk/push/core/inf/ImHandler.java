/*
 * Callback contract with one method for each of four packet types; an implementer receives each
 * packet object and decides what to do with it.
 */
package com.pelnelor.sdk.push.core.inf;

import com.pelnelor.tina.net.protocol.packet.command.X21Packet;
import com.pelnelor.tina.net.protocol.packet.command.X23Packet;
import com.pelnelor.tina.net.protocol.packet.command.X25Packet;
import com.pelnelor.tina.net.protocol.packet.command.X27Packet;

public interface ImHandler {

	void x21Logic(X21Packet x21);

	void x23Logic(X23Packet x23);

	void x25Logic(X25Packet x25);

	void x27Logic(X27Packet x27);

}
