package base.tina.external.io.socket.task;

import base.tina.external.io.IoSession;
import base.tina.external.io.IoTask;

import java.io.IOException;

public final class CloseTask extends IoTask {

	public CloseTask(IoSession s) {
		super(s);
	}

	@Override
	public final int getTaskCode() {
		return -4073;
	}

	@Override
	public final void execute() throws IOException {
		// mark the session as closed before closing it
		while (!ioSession.closed.get()) {
			if (ioSession.closed.compareAndSet(false, true))
				break;
		}
		ioSession.close(false);
	}

}
