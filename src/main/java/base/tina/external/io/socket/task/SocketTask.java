/*
 * Either connects a socket or writes one encoded payload through an existing session, depending on
 * which constructor built the task. Without a session, execute opens a channel, schedules a
 * ConnectTask, and connects. On success it builds a Session around the connection, schedules a
 * ReadTask on the same binding, and wakes listeners with the session. With a session, execute
 * encodes toWrite into session.sending and writes until the buffer is drained.
 */
package base.tina.external.io.socket.task;

import base.tina.core.log.Log2;
import base.tina.core.task.event.EventType;
import base.tina.external.io.Options;
import base.tina.external.io.ProtocolHandler;
import base.tina.external.io.Session;
import base.tina.external.io.Task;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

public final class SocketTask extends Task {

	final String logTag = "bST";
	private SocketConnection connection;
	
	public SocketTask(String url, Options config) {
		super(url, config);
	}

	public SocketTask(Session session, Object toWrite) {
		super(session.hashCode(), session, toWrite);
	}

	@Override
	public final void initialize() {
		blocking = true;
		super.initialize();
	}

	/**
	 * Set only after a successful connect; cancel reads it to decide whether to drop the
	 * connection.
	 */
	public volatile boolean connected;

	@Override
	public final void execute() {
		try {
			if (session == null) {
				connection = new SocketConnection();
				connection.openChannel();
				ConnectTask connectTask = new ConnectTask(this);
				// Scheduled before the blocking connect, so a connect that hangs can still be
				// cancelled.
				scheduler.schedule(connectTask, getBinding());
				connection.connect(address);
				// If the connect did not complete, session stays null and nothing else is set up.
				if (connection.isConnected()) {
					connected = true;
					session = new Session(address, options);
					session.setAttribute(ProtocolHandler.class.getName(), protocolHandler);
					session.setInterceptor(connection);
					session.start();
					session.setBinding(getBinding());
					ReadTask readTask = new ReadTask(session);
					scheduler.schedule(readTask, getBinding());
					sendEvent(session, EventType.WAKE_UP);
				}
			} else synchronized (session) {
				if (!session.disconnected.get()) {
					Object obj = session.encoder.encode(session,
							toWrite);
					if (obj != null) {
						// When the encoder returns session.sending itself, it is written as is,
						// without put or flip.
						if (!obj.equals(session.sending)) {
							if (obj instanceof byte[]) {
								session.sending.put((byte[]) obj);
							} else if (obj instanceof ByteBuffer) {
								session.sending.put((ByteBuffer) obj);
							} else {
								Log2.error(logTag,
										"encode result can't be put into session.sending&ByteBuffer&");
								throw new UnsupportedOperationException();
							}
							session.sending.flip();
						}
						SocketChannel channel = ((SocketConnection) session.getInterceptor()).openChannel();
						int count;
						// One write may send only part of the buffer, so this repeats until
						// nothing remains.
						do {
							count = channel.write(session.sending);
							if (count < 0) {
								EOFException ex = new EOFException("session write EOF!");
								session.setError(ex);
								session.close();
								reportSession(session);
								throw ex;
							}
						} while (session.sending.hasRemaining());
					} else if (toWrite != null) {
						return;
					} else {
						throw new NullPointerException("SocketTask toWrite is NULL!");
					}
				} else {
					throw new NotYetConnectedException();
				}
			}
		} catch (Throwable e) {
			// Rethrows checked exceptions unchanged even though execute declares none.
			throw sneakyThrow(e);
		}
	}

	@Override
	public final int getTypeId() {
		return -4076;
	}

	// a cancel by the connect timeout closes the connection, so a connect that hangs ends
	@Override
	public final void cancel() {
		super.cancel();
		if (connection != null && !connected) {
			connection.dispose();
		}
	}
	
	@Override
	public final void dispose() {
		// On success the connection stays open for the session; it is closed only when the task
		// failed.
		if(connection!=null && isFailed())
		{
			try {
				connection.close(false);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				connection.dispose();
			}
		}
		super.dispose();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
