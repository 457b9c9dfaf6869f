/*
 * A timed check that SocketTask schedules when it starts a connection; when it fires, it calls
 * timeOut on that task unless the task's session reports a connected interceptor.
 */
package base.tina.external.io.task;

import base.tina.core.task.timer.TimedTask;

public final class ConnectWatchdog extends TimedTask {
	private final SocketTask task;

	public ConnectWatchdog(SocketTask task) {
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

	// Times out the socket task unless its session is already connected.
	@Override
	protected final boolean doTimeMethod() {
		// If the session or its interceptor is missing, that counts as not connected, so a failed
		// connect is also timed out.
		if (task.session == null || task.session.getInterceptor() == null
				|| !task.session.getInterceptor().isConnected()) {
			task.timeOut();
		}
		return true;
	}

}
