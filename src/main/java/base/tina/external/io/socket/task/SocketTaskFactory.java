/*
 * Chooses socket tasks for I/O requests: a new SocketTask for URLs with a socket, ws or bind
 * prefix, and for an existing session either a CloseTask or a SocketTask carrying content; other
 * input yields null.
 */
package base.tina.external.io.socket.task;

import base.tina.core.log.Log2;
import base.tina.external.io.IoAction;
import base.tina.external.io.Options;
import base.tina.external.io.Session;
import base.tina.external.io.Task;
import base.tina.external.io.api.IoTaskFactory;

public final class SocketTaskFactory implements IoTaskFactory {

	@Override
	public final Task createTask(String url, Options config,
			IoAction action) {
		if (url.startsWith("socket") || url.startsWith("ws") || url.startsWith("bind")) {
			try {
				// A failing SocketTask constructor is swallowed and the call falls through to the
				// log line and returns null.
				return new SocketTask(url, config);
			} catch (Exception ex) {
			}
		}
		Log2.info("IoTaskFactory", "no create task!");
		return null;
	}

	@Override
	public final Task createTask(Session session, Object content,
			IoAction action) {
		if (session == null)
			return null;
		// Sessions in state 3 or below get no task and null is returned.
		if (session.state > 3) {
			if (action.equals(IoAction.CLOSE)) {
				return new CloseTask(session);
			} else {
				return new SocketTask(session, content);
			}
		} else {
			return null;
		}
	}

	private static SocketTaskFactory instance;

	public static final SocketTaskFactory getInstance() {
		// The single instance is created lazily on the first call.
		if (instance == null)
			return instance = new SocketTaskFactory();
		return instance;
	}

}
