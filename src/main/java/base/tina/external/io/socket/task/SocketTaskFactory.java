package base.tina.external.io.socket.task;

import base.tina.core.log.Logger;
import base.tina.external.io.IoAction;
import base.tina.external.io.IoConfig;
import base.tina.external.io.IoSession;
import base.tina.external.io.IoTask;
import base.tina.external.io.api.IoTaskFactory;

public final class SocketTaskFactory implements IoTaskFactory {

	@Override
	public final IoTask createTask(String url, IoConfig config,
			IoAction ioChannelType) {
		if (url.startsWith("socket") || url.startsWith("ws") || url.startsWith("bind")) {
			try {
				return new SocketTask(url, config);
			} catch (Exception ex) {
			}
		}
		Logger.info("IoTaskFactory", "no create task!");
		return null;
	}

	@Override
	public final IoTask createTask(IoSession session, Object obj,
			IoAction ioChannelType) {
		if (session == null)
			return null;
		if (session.state > 3) {
			if (ioChannelType.equals(IoAction.CLOSE)) {
				return new CloseTask(session);
			} else {
				return new SocketTask(session, obj);
			}
		} else {
			return null;
		}
	}

	private static SocketTaskFactory instance;

	public static final SocketTaskFactory getInstance() {
		if (instance == null)
			return instance = new SocketTaskFactory();
		return instance;
	}

}
