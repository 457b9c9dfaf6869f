package base.tina.external.io.socket.task;

import base.tina.core.task.timer.TimedTask;

public final class ConnectTask extends TimedTask {

	public ConnectTask(SocketTask session) {
		super(15);
		this.session = session;
	}

	@Override
	public final int getTypeId() {
		return -4075;
	}

	@Override
	public final void dispose() {
		super.dispose();
	}

	// the socket task is cancelled when no connected session exists on timeout
	@Override
	protected final boolean doTimeMethod() {
		if (session.session == null || session.session.getInterceptor() == null
				|| !session.session.getInterceptor().isConnected()) {
			session.timeOut();
			return true;
		} else {
			return true;
		}
	}
	
	private final SocketTask session;
	
}
