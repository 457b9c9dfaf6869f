/*
 * Callback contract taking an XE1_LogUploadCmd or an XE5_LogUploadResult object, with one method
 * for each.
 */
package com.pelnelor.sdk.push.core.inf;

import com.pelnelor.tina.push.net.protocol.impl.XE1_LogUploadCmd;
import com.pelnelor.tina.push.net.protocol.impl.XE5_LogUploadResult;

public interface LogHandler {

	void xE1Logic(XE1_LogUploadCmd xE1);

	void xE5Logic(XE5_LogUploadResult xE5);
}
