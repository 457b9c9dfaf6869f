/*
 * Drives ProtocolHandler against a real loopback ServerSocket, with the test playing the remote
 * side by hand. Recorder is the client's session handler and turns its callbacks into queue
 * entries that the test reads in order. On the peer side, a Session with its own SecureFilter
 * encodes and decodes frames. The tests cover frames in both directions in plain and encrypted
 * mode, connect failure, refusal of a second socket while one exists, and disconnect. setUp and
 * tearDown give each test a fresh scheduler and server.
 */
package base.tina.external.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;
import base.tina.external.io.handler.common.BaseIoHandler;
import base.tina.external.io.socket.task.SocketConnection;

import com.pelnelor.client.net.task.ConnectTask;
import com.pelnelor.tina.net.crypt.CryptMode;
import com.pelnelor.tina.net.protocol.link.secure.SecureContext;
import com.pelnelor.tina.net.protocol.link.secure.SecureFilter;
import com.pelnelor.tina.net.protocol.packet.command.HelloPacket;
import com.pelnelor.tina.net.protocol.packet.command.X10Packet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ProtocolHandlerTest {

	TaskService scheduler;
	ProtocolHandler transport;
	ServerSocket server;

	/** Records what reaches the session handler. */
	static final class Recorder extends BaseIoHandler {
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

		Recorder(String address, ProtocolHandler transport) {
			super(address, transport, true);
		}

		@Override
		public void onConnected(Session s) {
			// The context is installed before the hello goes out; the session event later reads
			// its statusCode.
			SecureContext ctx = new SecureContext();
			ctx.init();
			s.setContext(ctx);
			send(s, new HelloPacket());
			events.add("connected");
		}

		@Override
		public void onClosed(Session s) {
			events.add("closed");
		}

		@Override
		public void onConnectFailed(Task task) {
			events.add("failed");
		}

		@Override
		public void onSessionEvent(Session s) {
			events.add("hello " + ((SecureContext) s.getContext()).statusCode);
		}

		@Override
		public boolean handleResult(Event event, TaskService service) {
			// Events the base handler declines are queued for the test, and true is returned
			// either way.
			if (!super.handleResult(event, service)) {
				events.add(event);
			}
			return true;
		}

		Session current() {
			return session;
		}

		Object next() throws InterruptedException {
			// Waits up to ten seconds and fails the test if nothing arrives, so the test does not
			// hang.
			Object e = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("nothing reached the handler", e);
			return e;
		}
	}

	@Before
	public void setUp() throws Exception {
		scheduler = new TaskService();
		scheduler.start();
		transport = new ProtocolHandler(scheduler);
		server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		scheduler.shutdown();
	}

	/**
	 * Feeds the decoder one byte at a time until it returns an object, which requires it to hold
	 * partial frames across calls; returns null if the stream ends first.
	 */
	private static Object readOne(InputStream in, Session peer) throws Exception {
		byte[] b = new byte[1];
		Object o = null;
		while (o == null) {
			int n = in.read(b);
			if (n < 0) {
				return null;
			}
			o = peer.decoder.decode(peer, ByteBuffer.wrap(b));
		}
		return o;
	}

	private static void write(Socket s, Session peer, Object packet) throws Exception {
		// Sends the encoder's backing array up to its limit, which assumes the buffer is
		// array-backed and starts at offset 0.
		ByteBuffer out = (ByteBuffer) peer.encoder.encode(peer, packet);
		s.getOutputStream().write(out.array(), 0, out.limit());
	}

	@Test
	public void framesTravelBothWaysAndEncryptOnceKeyed() throws Exception {
		Recorder handler = new Recorder("ws://127.0.0.1:" + server.getLocalPort(), transport);
		scheduler.schedule(new ConnectTask(handler, new SecureFilter()), false);
		Socket peer = server.accept();
		Session peerSession = new Session("peer", new Options(new SecureFilter()));
		assertEquals("connected", handler.next());

		// hello from the client, hello back: the handler hears the session event
		assertTrue(readOne(peer.getInputStream(), peerSession) instanceof HelloPacket);
		SecureContext peerCtx = new SecureContext();
		peerSession.setContext(peerCtx);
		write(peer, peerSession, new HelloPacket());
		// The hello reply completes the exchange, which reaches the handler as a session event
		// with status HELLO_DONE.
		assertEquals("hello " + SecureContext.HELLO_DONE, handler.next());

		// both sides keyed and ENCRYPTED: the frames carry the encrypted flag and decode again
		byte[] key = "0123456789abcdef".getBytes();
		SecureContext ctx = (SecureContext) handler.current().getContext();
		// Both sides are given the same key and mode directly, so no key exchange runs in this
		// test.
		ctx.setEncryptKey(key);
		ctx.setCryptMode(CryptMode.ENCRYPTED);
		peerCtx.setEncryptKey(key);
		peerCtx.setCryptMode(CryptMode.ENCRYPTED);
		X10Packet up = new X10Packet();
		up.localId = ByteUtil.toBytes(7);
		up.clientIndex = ByteUtil.toBytes(42);
		handler.send(handler.current(), up);
		InputStream in = peer.getInputStream();
		// The first four bytes hold the frame length, big-endian, and the fifth holds flags; bit
		// 0x10 is set once the session encrypts.
		byte[] head = new byte[5];
		for (int i = 0; i < 5; i++) {
			head[i] = (byte) in.read();
		}
		assertEquals(0x10, head[4] & 0x10);
		// The length also counts the flag byte, so a length of 20 leaves 19 bytes after the
		// five-byte head.
		byte[] rest = new byte[ByteBuffer.wrap(head).getInt() - 1];
		for (int i = 0; i < rest.length; i++) {
			rest[i] = (byte) in.read();
		}
		// The whole frame is rebuilt and flipped so the peer decoder sees it from its first byte.
		ByteBuffer whole = ByteBuffer.allocate(5 + rest.length).put(head).put(rest);
		whole.flip();
		X10Packet got = (X10Packet) peerSession.decoder.decode(peerSession, whole);
		assertEquals(42, ByteUtil.toLong(got.clientIndex));

		// localId is left null and so crosses the wire as length -1.
		X10Packet down = new X10Packet();
		down.clientIndex = ByteUtil.toBytes(99);
		write(peer, peerSession, down);
		// The encrypted reply is decoded on the client and reaches handleResult, where Recorder
		// queues it.
		X10Packet back = (X10Packet) handler.next();
		assertArrayEquals(ByteUtil.toBytes(99), back.clientIndex);

		// the peer closing the socket ends the session
		peer.close();
		assertEquals("closed", handler.next());
		assertTrue(!handler.isConnected());
	}

	@Test
	public void theChannelOpenedBeforeConnectIsTheOneConnectedAndClosed() throws Exception {
		// SocketTask opens the connection's channel, then connects it
		SocketConnection connection = new SocketConnection();
		SocketChannel opened = connection.openChannel();
		connection.connect("ws://127.0.0.1:" + server.getLocalPort());
		assertTrue(opened.isConnected());
		// dispose must close the very channel that openChannel returned.
		connection.dispose();
		assertFalse(opened.isOpen());
	}

	@Test
	public void connectFailureReachesHandler() throws Exception {
		int port = server.getLocalPort();
		// Once the server is closed nothing listens on the port, so the connect fails and
		// onConnectFailed fires.
		server.close();
		Recorder handler = new Recorder("ws://127.0.0.1:" + port, transport);
		scheduler.schedule(new ConnectTask(handler, new SecureFilter()), false);
		assertEquals("failed", handler.next());
	}

	@Test
	public void aSecondConnectWhileOneIsUnderWayOpensNoSecondSocket() throws Exception {
		Recorder handler = new Recorder("ws://127.0.0.1:" + server.getLocalPort(), transport);
		scheduler.schedule(new ConnectTask(handler, new SecureFilter()), false);
		// Two connects are queued at once; only one of them may open a socket.
		scheduler.schedule(new ConnectTask(handler, new SecureFilter()), false);
		Socket peer = server.accept();
		assertEquals("connected", handler.next());
		// A third connect after the session is up must not open another socket either.
		scheduler.schedule(new ConnectTask(handler, new SecureFilter()), false);
		// A one-second accept with no client shows that no second socket was opened; the timeout
		// is the passing case.
		server.setSoTimeout(1000);
		try {
			server.accept();
			throw new AssertionError("a second socket was opened");
		} catch (java.net.SocketTimeoutException expected) {
		}
		peer.close();
	}

	@Test
	public void disconnectClosesSession() throws Exception {
		Recorder handler = new Recorder("ws://127.0.0.1:" + server.getLocalPort(), transport);
		scheduler.schedule(new ConnectTask(handler, new SecureFilter()), false);
		Socket peer = server.accept();
		assertEquals("connected", handler.next());
		Session s = handler.current();
		handler.disconnect();
		assertEquals("closed", handler.next());
		// The session's disconnected flag is already set by the time onClosed is reported.
		assertTrue(s.disconnected.get());
		// the peer reads the hello, then the end of the stream or a reset (a timeout fails)
		peer.setSoTimeout(5000);
		try {
			while (peer.getInputStream().read() >= 0) {
			}
		} catch (java.net.SocketTimeoutException e) {
			throw e;
		} catch (java.net.SocketException reset) {
		}
		peer.close();
	}
}
