package base.tina.external.io.socket.task;

import base.tina.core.log.Logger;
import base.tina.core.task.api.CommitAction;
import base.tina.core.task.api.ITaskResult;
import base.tina.external.io.IoSession;
import base.tina.external.io.IoTask;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeoutException;

public final class ReadTask extends IoTask {

	public ReadTask(IoSession s) {
		super(s);
	}

	public ByteBuffer readBuffer = ByteBuffer.allocate(1460);

	@Override
	public final int getTaskCode() {
		return -4074;
	}

	@Override
	public final void initTask() {
		isBlocking = true;
		isCycle = true;
		super.initTask();
	}

	@Override
	public final void execute() throws IOException, TimeoutException {
		SocketChannel channel = ((SocketConnection) ioSession.getConnection())
				.openChannel();
		int count = channel.read(readBuffer);
		switch (count) {
		case -1:
			Logger.debug(null, "read -- EOF");
			throw new EOFException("BlockConnection Read EOF!");
		case 0:
			Logger.debug(null, "read -- time out");
			throw new TimeoutException("BlockConnect Read time out");
		default:
			Logger.debug(null, new StringBuilder("read --").append(count).toString());
			readBuffer.flip();
			while (readBuffer.hasRemaining()) {
				Object obj = ioSession.decoder.decode(ioSession, readBuffer);
				if (obj != null && obj instanceof ITaskResult) {
					commit((ITaskResult) obj, CommitAction.WAKE_UP);
				}
			}
			readBuffer.clear();
		}
	}

	@Override
	public final void dispose() {
		readBuffer.clear();
		readBuffer = null;
		super.dispose();
	}
}
