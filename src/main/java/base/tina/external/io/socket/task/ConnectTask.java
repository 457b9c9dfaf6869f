/*
 * Connect watchdog: 15 seconds after it is scheduled, it times out the socket task unless that
 * task's session has a connected interceptor.
 */
package base.tina.external.io.socket.task;

import base.tina.core.task.timer.TimedTask;

public final class ConnectTask extends TimedTask {

	public ConnectTask(SocketTask task) {
		super(15);
		this.task = task;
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
		if (task.session == null || task.session.getInterceptor() == null
				|| !task.session.getInterceptor().isConnected()) {
			task.timeOut();
		}
		// Always true, so the watchdog fires once and never repeats.
		return true;
	}
	
	private final SocketTask task;
	
}
