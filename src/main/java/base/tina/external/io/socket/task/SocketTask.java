package base.tina.external.io.socket.task;

import base.tina.core.log.Logger;
import base.tina.core.task.api.CommitAction;
import base.tina.external.io.IoConfig;
import base.tina.external.io.IoHandler;
import base.tina.external.io.IoSession;
import base.tina.external.io.IoTask;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

public final class SocketTask extends IoTask {

	final String logTag = "bST";
	private SocketConnection connection;
	
	public SocketTask(String url, IoConfig config) {
		super(url, config);
	}

	public SocketTask(IoSession opt, Object toWrite) {
		super(opt.hashCode(), opt, toWrite);
	}

	@Override
	public final void initTask() {
		isBlocking = true;
		super.initTask();
	}

	public volatile boolean connected;

	@Override
	public final void execute() {
		try {
			if (ioSession == null) {
				connection = new SocketConnection();
				connection.openChannel();
				ConnectTask connectTask = new ConnectTask(this);
				scheduler.requestService(connectTask, getBindSerial());
				connection.connect(url);
				if (connection.isConnected()) {
					connected = true;
					ioSession = new IoSession(url, config);
					ioSession.setAttribute(IoHandler.class.getName(), ioHandler);
					ioSession.setConnection(connection);
					ioSession.activate();
					ioSession.setBindSerial(getBindSerial());
					ReadTask readTask = new ReadTask(ioSession);
					scheduler.requestService(readTask, getBindSerial());
					commit(ioSession, CommitAction.WAKE_UP);
				}
			} else {
				if (!ioSession.closed.get()) {
					Object obj = ioSession.encoder.encode(ioSession,
							toWrite);
					if (obj != null) {
						if (!obj.equals(ioSession.sending)) {
							if (obj instanceof byte[]) {
								ioSession.sending.put((byte[]) obj);
							} else if (obj instanceof ByteBuffer) {
								ioSession.sending.put((ByteBuffer) obj);
							} else {
								Logger.error(logTag,
										"encode result can't be put into session.sending&ByteBuffer&");
								throw new UnsupportedOperationException();
							}
							ioSession.sending.flip();
						}
						SocketChannel channel = ((SocketConnection) ioSession.getConnection()).openChannel();
						int count = 0;
						do {
							count = channel.write(ioSession.sending);
							if (count < 0) {
								EOFException ex = new EOFException("session write EOF!");
								ioSession.setError(ex);
								ioSession.abort();
								commit(ioSession);
								throw ex;
							}
						} while (count >= 0 ? ioSession.sending.hasRemaining() : true);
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
			throw sneakyThrow(e);
		}
	}

	@Override
	public final int getTaskCode() {
		return -4076;
	}
	
	@Override
	public final void dispose() {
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
