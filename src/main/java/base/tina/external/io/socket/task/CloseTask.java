/*
 * Closes a socket session after atomically marking it disconnected.
 */
package base.tina.external.io.socket.task;

import base.tina.external.io.Session;
import base.tina.external.io.Task;

import java.io.IOException;

public final class CloseTask extends Task {

	public CloseTask(Session s) {
		super(s);
	}

	@Override
	public final int getTypeId() {
		return -4073;
	}

	@Override
	public final void execute() throws IOException {
		// mark the session as closed before closing it
		while (!session.disconnected.get()) {
			if (session.disconnected.compareAndSet(false, true))
				break;
		}
		session.close();
	}

}
