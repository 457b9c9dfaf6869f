/*
 * Moves a connect onto a scheduler worker. The handler's connecting flag keeps repeated runs from
 * opening a second socket.
 */
package com.pelnelor.client.net.task;

import base.tina.core.task.Task;
import base.tina.external.io.ProtocolFilter;
import base.tina.external.io.handler.common.BaseIoHandler;

/**
 * Opens the handler's session with the filter; the handler then hears onConnected or
 * onConnectFailed.
 */
public final class ConnectTask extends Task {

	private final BaseIoHandler handler;

	private final ProtocolFilter filter;

	public ConnectTask(BaseIoHandler handler, ProtocolFilter filter) {
		this.handler = handler;
		this.filter = filter;
	}

	@Override
	public int getTypeId() {
		return -4078;
	}

	@Override
	public void execute() {
		// Returns right after scheduling the socket tasks, so this task finishes before the
		// connection is up and dispatches no result.
		handler.connect(filter);
	}
}
