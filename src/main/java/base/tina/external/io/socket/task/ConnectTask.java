package base.tina.external.io.socket.task;

import base.tina.core.task.timer.TimeoutTask;

public final class ConnectTask extends TimeoutTask {

	public ConnectTask(SocketTask session) {
		super(15);
		this.session = session;
	}

	@Override
	public final int getTaskCode() {
		return -4075;
	}

	@Override
	public final void dispose() {
		super.dispose();
	}

	// the socket task is cancelled when no connected session exists on timeout
	@Override
	protected final boolean doTimeout() {
		if (session.ioSession == null || session.ioSession.getConnection() == null
				|| !session.ioSession.getConnection().isConnected()) {
			session.cancel();
			commit(session);
			return true;
		} else {
			return true;
		}
	}
	
	private final SocketTask session;
	
}
