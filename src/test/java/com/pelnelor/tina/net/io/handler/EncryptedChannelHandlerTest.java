/*
 * Runs the encryption handshake of EncryptedChannelHandler against a peer that the test plays over
 * a loopback socket. Client connects through a ConnectTask on the TaskService, puts a fresh
 * SecureContext on the session and sends an encryption request. It queues the crypt mode reported
 * in onSessionEvent and every event the base handleResult does not take, and next waits up to ten
 * seconds for one. Peer runs the same SecureFilter codec byte by byte, so the test writes each
 * reply and reads each client packet in strict turn.
 */
package com.pelnelor.tina.net.io.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import base.tina.core.task.TaskService;
import base.tina.external.io.Options;
import base.tina.external.io.ProtocolHandler;
import base.tina.external.io.Session;
import base.tina.external.io.Task;

import com.pelnelor.client.net.task.ConnectTask;
import com.pelnelor.tina.net.crypt.CryptMode;
import com.pelnelor.tina.net.protocol.link.secure.SecureContext;
import com.pelnelor.tina.net.protocol.link.secure.SecureFilter;
import com.pelnelor.tina.net.protocol.packet.command.EncryptRequestPacket;
import com.pelnelor.tina.net.protocol.packet.command.X33Packet;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptFinish;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptResponse;
import com.pelnelor.tina.net.protocol.packet.handshake.SeedKey;
import com.pelnelor.tina.net.security.cipher.HandshakeCrypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EncryptedChannelHandlerTest {

	TaskService scheduler;
	ServerSocket server;

	/** The client side: asks for encryption once connected and records how the handshake ended. */
	static final class Client extends EncryptedChannelHandler {
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

		Client(String address, ProtocolHandler transport) {
			super(address, transport, true);
		}

		@Override
		public void onConnected(Session s) {
			SecureContext ctx = new SecureContext();
			ctx.init();
			s.setContext(ctx);
			send(s, new EncryptRequestPacket());
		}

		@Override
		public void onClosed(Session s) {
		}

		@Override
		public void onConnectFailed(Task task) {
		}

		@Override
		public void onSessionEvent(Session s) {
			events.add(((SecureContext) s.getContext()).getCryptMode());
		}

		@Override
		public boolean handleResult(base.tina.core.task.event.Event event, TaskService service) {
			// Events that the base class handles stay out of the queue; the rest, such as received
			// packets, reach the test. Returning true marks every event as handled.
			if (!super.handleResult(event, service)) events.add(event);
			return true;
		}

		Session current() {
			return session;
		}

		Object next() throws InterruptedException {
			Object e = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("nothing reached the client", e);
			return e;
		}
	}

	/** The server side of one connection: the filter codec over a plain socket. */
	static final class Peer {
		final Socket socket;
		/**
		 * A separate session and SecureContext on the peer side let the same filter decode what
		 * the client sends and encode replies under the key set later.
		 */
		final Session session = new Session("peer", new Options(new SecureFilter()));
		final SecureContext ctx = new SecureContext();

		Peer(Socket socket) {
			this.socket = socket;
			session.setContext(ctx);
		}

		Object read() throws Exception {
			InputStream in = socket.getInputStream();
			byte[] b = new byte[1];
			Object o = null;
			// Bytes are fed one at a time until the decoder returns a whole packet; end of stream
			// gives null.
			while (o == null) {
				if (in.read(b) < 0) return null;
				o = session.decoder.decode(session, ByteBuffer.wrap(b));
			}
			return o;
		}

		void write(Object packet) throws Exception {
			ByteBuffer out = (ByteBuffer) session.encoder.encode(session, packet);
			// Only bytes up to the buffer's limit are written, because the backing array can be
			// longer than the encoded frame.
			socket.getOutputStream().write(out.array(), 0, out.limit());
		}
	}

	@Before
	public void setUp() throws Exception {
		scheduler = new TaskService();
		scheduler.start();
		// Port 0 takes a free port, and a backlog of 1 is enough for the single connection each
		// test makes.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		scheduler.shutdown();
	}

	private Client connect() {
		// The connect runs on the scheduler's thread, so the test's server.accept returns once it
		// has gone through.
		Client client = new Client("ws://127.0.0.1:" + server.getLocalPort(), new ProtocolHandler(scheduler));
		scheduler.schedule(new ConnectTask(client, new SecureFilter()), false);
		return client;
	}

	@Test
	public void handshakeEndsEncryptedWithAnEncryptingPeer() throws Exception {
		Client client = connect();
		Peer peer = new Peer(server.accept());
		// The flag is false here and true in the plain test, where the peer declines; key id 7 is
		// what the client must name in its seed key.
		HandshakeCrypto crypto = new HandshakeCrypto(7, false);
		assertTrue(((EncryptRequestPacket) peer.read()).isEncrypt());
		peer.write(crypto.createKeyExchange(-1, peer.session));
		SeedKey x02 = (SeedKey) peer.read();
		assertEquals(7, x02.pubKeyId);
		// The client's seed key is decrypted under id 7 into a 16-byte key, which the peer sets on
		// its own context.
		byte[] key = crypto.decryptSeedKey(x02.pubKeyId, x02.cipher);
		assertEquals(16, key.length);
		peer.ctx.setEncryptKey(key);
		EncryptResponse x03 = new EncryptResponse();
		// The reply echoes the client's seed with code 200. The client then answers with an
		// EncryptFinish carrying the same seed, which the peer returns before it switches its own
		// mode to encrypted.
		x03.seed = x02.seed;
		x03.code = 200;
		peer.write(x03);
		EncryptFinish x04 = (EncryptFinish) peer.read();
		assertEquals(x02.seed, x04.seed);
		peer.write(x04);
		peer.ctx.setCryptMode(CryptMode.ENCRYPTED);
		assertEquals(CryptMode.ENCRYPTED, client.next());

		// from now on the frames are RC4 under the sealed key, both ways
		X33Packet x33 = new X33Packet();
		x33.localId = 5;
		peer.write(x33);
		assertEquals(5, ((X33Packet) client.next()).localId);
		// After receiving the X33 the client also sends an EncryptFinish, which the peer reads
		// before the X33 that the client sends back.
		assertTrue(peer.read() instanceof EncryptFinish);
		client.send(client.current(), x33);
		assertEquals(5, ((X33Packet) peer.read()).localId);
		peer.socket.close();
	}

	@Test
	public void handshakeEndsPlainWhenThePeerDeclines() throws Exception {
		Client client = connect();
		Peer peer = new Peer(server.accept());
		assertTrue(peer.read() instanceof EncryptRequestPacket);
		// A key exchange with the declining flag makes the client drop encryption and report
		// PLAIN.
		peer.write(new HandshakeCrypto(7, true).createKeyExchange(-1, peer.session));
		assertEquals(CryptMode.PLAIN, client.next());
		peer.socket.close();
	}
}
