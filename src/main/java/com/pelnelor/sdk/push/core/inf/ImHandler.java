package com.pelnelor.sdk.push.core.inf;

import com.pelnelor.tina.push.net.protocol.impl.X21_VerifyMsgArrived;
import com.pelnelor.tina.push.net.protocol.impl.X23_RouteMsg;
import com.pelnelor.tina.push.net.protocol.impl.X25_VerfiyRouteConfirm;
import com.pelnelor.tina.push.net.protocol.impl.X27_RSyncMsgStatus;

/**
 * Callbacks for message routing, arrival checks and status sync, one per message type.
 */
public interface ImHandler {

	void x21Logic(X21_VerifyMsgArrived x21);

	void x23Logic(X23_RouteMsg x23);

	void x25Logic(X25_VerfiyRouteConfirm x25);

	void x27Logic(X27_RSyncMsgStatus x27);

}
