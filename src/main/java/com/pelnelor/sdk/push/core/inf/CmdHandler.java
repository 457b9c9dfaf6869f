/*
 * Callback contract with one method for each of four packet types; an implementer receives the
 * packet object and supplies its handling.
 */
package com.pelnelor.sdk.push.core.inf;

import com.pelnelor.tina.net.protocol.packet.command.X05Packet;
import com.pelnelor.tina.net.protocol.packet.command.X07Packet;
import com.pelnelor.tina.net.protocol.packet.handshake.Ack;
import com.pelnelor.tina.net.protocol.packet.command.X11Packet;

public interface CmdHandler {

	void x05Logic(X05Packet x05);

	void x07Logic(X07Packet x07);

	void x11Logic(X11Packet x11);

	void x103Logic(Ack x103);
}
