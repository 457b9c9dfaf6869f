package com.pelnelor.sdk.push.core.inf;

import com.pelnelor.tina.push.net.protocol.impl.X05_Redirect;
import com.pelnelor.tina.push.net.protocol.impl.X07_ResponseClientID;
import com.pelnelor.tina.push.net.protocol.impl.X103_Pong;
import com.pelnelor.tina.push.net.protocol.impl.X11_LoginResult;

/**
 * Callbacks for connection-level commands, one method per incoming message type.
 */
public interface CmdHandler {

	void x05Logic(X05_Redirect x05);

	void x07Logic(X07_ResponseClientID x07);

	void x11Logic(X11_LoginResult x11);

	void x103Logic(X103_Pong x103);
}
