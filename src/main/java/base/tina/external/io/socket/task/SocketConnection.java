/*
 * Wraps one blocking SocketChannel for a connection: openChannel reuses an open channel or builds
 * a new configured one, connect resolves a "scheme, host, port" URL and connects, and close either
 * shuts the channel or only marks the connection abandoned.
 */
package base.tina.external.io.socket.task;

import base.tina.core.log.Log2;
import base.tina.core.task.api.IDisposable;
import base.tina.external.io.IoUtil;
import base.tina.external.io.intercept.Interceptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public final class SocketConnection implements IDisposable, Interceptor {

	public SocketConnection() {
		// This system property is JVM-wide and makes hostname lookups prefer IPv4 addresses for
		// the whole process.
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	private SocketChannel channel;

	// returns the current channel while it is open, otherwise a new blocking channel that becomes the current one
	public final SocketChannel openChannel() throws IOException {
		if (channel != null && channel.isOpen()) {
			return channel;
		} else {
			channel = SocketChannel.open();
			channel.configureBlocking(true);
			Socket socket = channel.socket();
			socket.setTcpNoDelay(true);
			// Linger with zero timeout makes close discard unsent data instead of waiting; reads
			// block for at most 900000 ms, that is 15 minutes.
			socket.setSoLinger(true, 0);
			socket.setSoTimeout(900000);
			Log2.debug(null,
					"sokcet otption:R-"
							+ socket.getReceiveBufferSize() + " :S-"
							+ socket.getSendBufferSize() + " :T-"
							+ socket.getSoTimeout());
			return channel;
		}
	}

	@Override
	public final void dispose() {
		try {
			close(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		channel = null;
	}
	
	@Override
	public final void close(boolean toAbandon) throws IOException {
		// Abandoning only sets the flag and leaves the channel open; afterwards connect throws
		// IllegalStateException.
		if (toAbandon) {
			closed = true;
		} else if (channel != null) {
			channel.close();
		}
	}

	@Override
	public final boolean isConnected() {
		// Calling this before any channel was opened throws NullPointerException.
		if (channel == null)
			throw new NullPointerException();
		if (channel.isOpen()) {
			return channel.isConnected();
		}
		return false;
	}

	private volatile boolean closed;

	@Override
	public final boolean isBlocking() {
		return true;
	}

	public final boolean connect(String server) throws IOException {
		if (closed) {
			throw new IllegalStateException();
		} else {
			String[] address = IoUtil.splitURL(server);
			Log2.info(null,
					"Actually to Connect: " + server);
			long st = System.currentTimeMillis();
			// The InetSocketAddress constructor resolves the host, which is why the elapsed time
			// is logged as DNS time; address[1] is the host and address[2] the port.
			InetSocketAddress sockAddress = new InetSocketAddress(address[1], Integer.parseInt(address[2]));
			Log2.info(null, "DNS time mills:" + (System.currentTimeMillis() - st));
			channel = openChannel();
			return channel.connect(sockAddress);
		}
	}

}
