/*
 * Reads bytes from the session's socket channel and turns them into decoded objects, waking
 * handlers with each decoded Event. The task is blocking and repeating, so each run does one read,
 * decodes everything read, and clears the buffer for the next run.
 */
package base.tina.external.io.socket.task;

import base.tina.core.log.Log2;
import base.tina.core.task.event.Event;
import base.tina.core.task.event.EventType;
import base.tina.external.io.Session;
import base.tina.external.io.Task;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeoutException;

public final class ReadTask extends Task {

	public ReadTask(Session s) {
		super(s);
	}

	/**
	 * Reused across runs. Each read takes at most 1460 bytes, and the buffer is emptied after
	 * decoding.
	 */
	public ByteBuffer readBuffer = ByteBuffer.allocate(1460);

	@Override
	public final int getTypeId() {
		return -4074;
	}

	@Override
	public final void initialize() {
		blocking = true;
		repeating = true;
		super.initialize();
	}

	@Override
	public final void execute() throws IOException, TimeoutException {
		SocketChannel channel = ((SocketConnection) session.getInterceptor())
				.openChannel();
		int count = channel.read(readBuffer);
		// A count of -1 (end of stream) or 0 (nothing read) ends the repeating read by throwing.
		switch (count) {
		case -1:
			Log2.debug(null, "read -- EOF");
			throw new EOFException("BlockConnection Read EOF!");
		case 0:
			Log2.debug(null, "read -- time out");
			throw new TimeoutException("BlockConnect Read time out");
		default:
			Log2.debug(null, "read --" + count);
			// Sets the limit to the bytes just read and the position to zero, so the decoder sees
			// only the new data.
			readBuffer.flip();
			while (readBuffer.hasRemaining()) {
				// Each decode call must advance the buffer position, or this loop never ends.
				Object obj = session.decoder.decode(session, readBuffer);
				if (obj instanceof Event) {
					sendEvent((Event) obj, EventType.WAKE_UP);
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
