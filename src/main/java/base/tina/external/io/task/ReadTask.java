/*
 * Reads from a session's socket channel into a fixed buffer, decodes the bytes and passes on each
 * decoded Event as a wake-up. Because initialize marks the task blocking and repeating, reads
 * continue until an end of stream or a zero-byte read raises an exception.
 */
package base.tina.external.io.task;

import base.tina.core.log.Log2;
import base.tina.core.task.event.Event;
import base.tina.core.task.event.EventType;
import base.tina.external.io.Session;
import base.tina.external.io.Task;
import base.tina.external.io.socket.task.SocketConnection;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public final class ReadTask extends Task {
	public ReadTask(Session session) {
		super(session);
	}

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
		// The session's interceptor must be a SocketConnection, since the read goes through its
		// openChannel result.
		int count = ((SocketConnection) session.getInterceptor()).openChannel().read(readBuffer);

		switch (count) {
		case -1: {
			Log2.debug(null, "read -- EOF");
			throw new EOFException("BlockConnection Read EOF!");
		}
		case 0: {
			Log2.debug(null, "read -- time out");
			throw new TimeoutException("BlockConnect Read time out");
		}
		default: {
			Log2.debug(null, "read -- " + count);
			// The flip limits decoding to exactly the count bytes just read.
			readBuffer.flip();

			// decode everything that was read; decoded events wake up their handlers
			while (readBuffer.hasRemaining()) {
				Object received = session.decoder.decode(session, readBuffer);
				if (received != null) {
					// Null results and results that are not Events are dropped without notice.
					if (received instanceof Event) {
						sendEvent((Event) received, EventType.WAKE_UP);
					}
				}
			}
			// Clearing the buffer lets the next repetition fill it from index zero.
			readBuffer.clear();
		}
		}
	}

	@Override
	public final void dispose() {
		readBuffer.clear();
		// Once the buffer is nulled, execute must not run again.
		readBuffer = null;
		super.dispose();
	}

	/**
	 * A single read takes at most 1460 bytes, and anything more stays in the channel for later
	 * repetitions.
	 */
	public ByteBuffer readBuffer = ByteBuffer
			.allocate(1460);
}
