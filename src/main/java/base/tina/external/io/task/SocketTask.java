/*
 * Acts either as a connector or as a writer, depending on whether it has a session. Without a
 * session, it opens a SocketConnection, schedules a ConnectWatchdog and connects. On success, it
 * builds and starts a Session, schedules a ReadTask on the same binding and announces the session
 * with a wake-up event. With a live session, it encodes toWrite into session.sending and writes
 * until the buffer is drained. Dispose closes the connector only after the task has finished.
 */
package base.tina.external.io.task;

import base.tina.core.log.Log2;
import base.tina.core.task.event.EventType;
import base.tina.external.io.Options;
import base.tina.external.io.ProtocolHandler;
import base.tina.external.io.Session;
import base.tina.external.io.Task;
import base.tina.external.io.socket.task.SocketConnection;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

public final class SocketTask extends Task {
	final String logTag = "bST";
	private SocketConnection connector;
	//TCP连接
	public volatile boolean connected;

	public SocketTask(String name, Options options) {
		super(name, options);
	}

	public SocketTask(Session session, Object toWrite) {
		super(session.hashCode(), session, toWrite);
	}

	@Override
	public final void initialize() {
		blocking = true;
		super.initialize();
	}

	@Override
	public final void execute() throws IOException {
		if (session == null) {
			// initiate our end of the session.
			connector = new SocketConnection();
			connector.openChannel();
			// The watchdog is scheduled before connect is called, so the timeout is already
			// pending while the connect is under way.
			ConnectWatchdog watchdog = new ConnectWatchdog(this);
			scheduler.schedule(watchdog, getBinding());

			connector.connect(address);
			// If the connect does not succeed, the task returns with no session, and the watchdog
			// later finds none and times the task out.
			if (connector.isConnected()) {
				connected = true;
				session = new Session(address, options);
				// The protocol handler is stored on the session under ProtocolHandler's class name
				// as the key.
				session.setAttribute(ProtocolHandler.class.getName(), protocolHandler);
				session.setInterceptor(connector);
				session.start();//启动session
				session.setBinding(getBinding());
				ReadTask readTask = new ReadTask(session);
				scheduler.schedule(readTask, getBinding());
				sendEvent(session, EventType.WAKE_UP);
			}
			return;
		}

		if (!session.disconnected.get()) {
			Object encodeResult = session.encoder.encode(session, toWrite);

			// A null encode result with a non-null toWrite writes nothing and raises no error.
			if (encodeResult != null) {

				if (!encodeResult.equals(session.sending)) {//如果不是自己，则表示ByteBuffer中数据未加入session中的ByteBuffer缓冲中，进行再加入;否则直接Write
					if (encodeResult instanceof byte[]) {
						session.sending.put((byte[]) encodeResult);
					} else if (encodeResult instanceof ByteBuffer) {
						session.sending.put((ByteBuffer) encodeResult);
					} else {
						Log2.error(logTag,
								"encode result can't be put into session.sending&ByteBuffer&");
						throw new UnsupportedOperationException();
					}
					// The flip switches the freshly filled sending buffer to draining for the
					// write loop.
					session.sending.flip();
				}

				SocketChannel sc = ((SocketConnection) session.getInterceptor()).openChannel();

				int count;
				// keep writing until the buffer is drained or the channel reports EOF
				while (((count = sc.write(session.sending)) >= 0) && session.sending.hasRemaining()) {
				}

				// A negative count means end of stream, so the error is recorded and the session
				// is closed and reported before the exception is thrown.
				if (count < 0) {
					EOFException eof = new EOFException("session write EOF!");
					session.setError(eof);
					session.close();
					reportSession(session);
					throw eof;
				}
			} else if (toWrite == null) {
				throw new NullPointerException("SocketTask toWrite is NULL!");
			}
		} else {
			// Writing to a disconnected session fails instead of queueing data.
			throw new NotYetConnectedException();
		}
	}

	@Override
	public final int getTypeId() {
		return -4076;
	}

	@Override
	public final void dispose() {
		if (connector != null) {
			// A connector whose task has not finished is left open here.
			if (isFinished()) {
				try {
					connector.close(false);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The connector is disposed in a finally block so this runs even if close
					// throws.
					connector.dispose();
				}
			}
		}
		super.dispose();
	}
}
