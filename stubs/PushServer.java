/*
 * Stand-in for the push server, which cannot be had: serves the SDK's own binary protocol on
 * 127.0.0.1 with the project's packet, frame and crypto classes. Per connection: hello, the
 * encryption handshake (declined with --plain), register (X06 -> X07 with a new client index),
 * login and heartbeat (X10 -> X11, status 200 for a known index, 404 for an unknown one), ping
 * (X102 -> X103), IM routing (X23 to the client holding the target uid, X24 -> X25 and X27 to
 * the sender), push acks (X32 -> X33), close (X101); X31 pushes and X05 redirects go out when
 * the operator asks on the HTTP port (ApiServer). Not part of the SDK.
 */
package stubs;

import base.tina.external.io.ByteUtil;
import base.tina.external.io.Options;
import base.tina.external.io.Session;

import com.pelnelor.tina.net.crypt.CryptMode;
import com.pelnelor.tina.net.protocol.link.secure.SecureContext;
import com.pelnelor.tina.net.protocol.link.secure.SecureFilter;
import com.pelnelor.tina.net.protocol.packet.command.EncryptRequestPacket;
import com.pelnelor.tina.net.protocol.packet.command.HelloPacket;
import com.pelnelor.tina.net.protocol.packet.command.RegisterPacket;
import com.pelnelor.tina.net.protocol.packet.command.X05Packet;
import com.pelnelor.tina.net.protocol.packet.command.X07Packet;
import com.pelnelor.tina.net.protocol.packet.command.X10Packet;
import com.pelnelor.tina.net.protocol.packet.command.X11Packet;
import com.pelnelor.tina.net.protocol.packet.command.X23Packet;
import com.pelnelor.tina.net.protocol.packet.command.X24Packet;
import com.pelnelor.tina.net.protocol.packet.command.X25Packet;
import com.pelnelor.tina.net.protocol.packet.command.X27Packet;
import com.pelnelor.tina.net.protocol.packet.command.X31Packet;
import com.pelnelor.tina.net.protocol.packet.command.X32Packet;
import com.pelnelor.tina.net.protocol.packet.command.X33Packet;
import com.pelnelor.tina.net.protocol.packet.handshake.Ack;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptFinish;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptResponse;
import com.pelnelor.tina.net.protocol.packet.handshake.SeedKey;
import com.pelnelor.tina.net.security.cipher.HandshakeCrypto;
import com.pelnelor.tina.packet.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

public final class PushServer {

	static final int LOGIN_OK = 200, LOGIN_UNKNOWN = 404;

	private final StubState state;
	private final boolean encrypt;
	private final HandshakeCrypto crypto;
	private final Set<Connection> connections = Collections.synchronizedSet(new HashSet<Connection>());
	private ServerSocket server;

	public PushServer(StubState state, boolean encrypt) {
		this.state = state;
		this.encrypt = encrypt;
		this.crypto = new HandshakeCrypto(1, !encrypt);
	}

	public void start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Connection connection = new Connection(server.accept());
						connections.add(connection);
						Thread thread = new Thread(connection, "stub-push-" + connection.socket.getPort());
						thread.setDaemon(true);
						thread.start();
					}
				} catch (IOException closed) {
				}
			}
		}, "stub-push-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
		// close() removes the connection from the set: a copy is walked
		for (Connection connection : connections.toArray(new Connection[0])) {
			connection.close();
		}
	}

	/** One client socket; its frames go through a SecureFilter of its own session. */
	final class Connection implements Runnable, StubState.Link {
		final Socket socket;
		final Session session = new Session("stub", new Options(new SecureFilter()));
		final SecureContext context = new SecureContext();
		final ArrayDeque<Object> decoded = new ArrayDeque<Object>();
		StubState.Client client;

		Connection(Socket socket) {
			this.socket = socket;
			context.init();
			session.setContext(context);
			session.start();
		}

		@Override
		public void run() {
			try {
				InputStream in = socket.getInputStream();
				ByteBuffer buffer = ByteBuffer.allocate(4096);
				for (int n; (n = in.read(buffer.array())) > 0; ) {
					buffer.clear().limit(n);
					while (buffer.hasRemaining()) {
						Object unit = session.decoder.decode(session, buffer);
						if (unit != null) {
							decoded.add(unit);
						}
					}
					while (!decoded.isEmpty()) {
						Object unit = decoded.poll();
						// the filter hands on the session for the peer's first hello
						Packet packet = unit == session ? new HelloPacket() : (Packet) unit;
						System.out.println("[stub push] " + socket.getPort() + " <- " + packet.getClass().getSimpleName());
						handle(packet);
					}
				}
			} catch (IOException e) {
				System.out.println("[stub push] " + socket.getPort() + " closed: " + e);
			} finally {
				close();
			}
		}

		void handle(Packet packet) throws IOException {
			switch (packet.getTypeId()) {
				case 0x100:
					send(new HelloPacket());
					break;
				case 0x00: {
					EncryptRequestPacket request = (EncryptRequestPacket) packet;
					send(crypto.createKeyExchange(request.pubKeyId, session));
					if (!encrypt) {
						context.setCryptMode(CryptMode.PLAIN);
					}
					break;
				}
				case 0x02: {
					SeedKey seedKey = (SeedKey) packet;
					byte[] key = crypto.decryptSeedKey(seedKey.pubKeyId, seedKey.cipher);
					if (key == null) {
						send(crypto.createKeyExchange(-1, session));
						break;
					}
					context.setSeed(seedKey.seed);
					context.setEncryptKey(key);
					EncryptResponse response = new EncryptResponse();
					response.seed = seedKey.seed;
					response.code = 200;
					send(response);
					break;
				}
				case 0x04: {
					// answered once: a finish after the mode is set ends nothing new
					if (context.getCryptMode() == CryptMode.ENCRYPTED || context.getEncryptKey() == null
							|| ((EncryptFinish) packet).seed != context.getSeed()) {
						break;
					}
					EncryptFinish finish = new EncryptFinish();
					finish.seed = context.getSeed();
					send(finish);
					context.setCryptMode(CryptMode.ENCRYPTED);
					System.out.println("[stub push] " + socket.getPort() + " encrypted");
					break;
				}
				case 0x06: {
					RegisterPacket register = (RegisterPacket) packet;
					StubState.Client registered = state.register();
					System.out.println("[stub push] register " + register.domain + " -> client index " + registered.index);
					X07Packet x07 = new X07Packet();
					x07.clientIndex = ByteUtil.toBytes(registered.index);
					send(x07);
					break;
				}
				case 0x10: {
					X10Packet x10 = (X10Packet) packet;
					X11Packet x11 = new X11Packet();
					x11.clientIndex = x10.clientIndex;
					x11.t1 = x11.t4 = 0;
					x11.t2 = x11.t3 = System.currentTimeMillis();
					StubState.Client known = state.client(ByteUtil.toLong(x10.clientIndex));
					if (known == null) {
						x11.status = LOGIN_UNKNOWN;
					} else {
						x11.status = LOGIN_OK;
						known.x10LocalId = ByteUtil.toLong(x10.localId);
						if (client != known) {
							client = known;
							state.online(client, this);
						}
					}
					send(x11);
					break;
				}
				case 0x102:
					send(new Ack(null));
					break;
				case 0x23: {
					X23Packet x23 = (X23Packet) packet;
					state.im(x23.guid, x23.origin, x23.target, new String(x23.payload, x23.charset));
					break;
				}
				case 0x24: {
					X24Packet x24 = (X24Packet) packet;
					X25Packet x25 = new X25Packet();
					x25.localId = x24.localId;
					send(x25);
					state.imDelivered(x24.msgGuid, x24.origin);
					break;
				}
				case 0x32: {
					X32Packet x32 = (X32Packet) packet;
					System.out.println("[stub push] push " + StubState.hex(x32.msgGuid) + " acked, local id " + x32.localId);
					X33Packet x33 = new X33Packet();
					x33.localId = x32.localId;
					send(x33);
					break;
				}
				case 0x101:
					close();
					break;
				default:
					break;
			}
		}

		synchronized void send(Packet packet) throws IOException {
			System.out.println("[stub push] " + socket.getPort() + " -> " + packet.getClass().getSimpleName());
			ByteBuffer bytes = (ByteBuffer) session.encoder.encode(session, packet);
			OutputStream out = socket.getOutputStream();
			out.write(bytes.array(), bytes.position(), bytes.remaining());
			out.flush();
		}

		@Override
		public void close() {
			connections.remove(this);
			if (client != null) {
				state.offline(client, this);
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		public void push(byte[] guid, String content) {
			X31Packet x31 = new X31Packet();
			x31.guid = guid;
			x31.payload = content.getBytes(StandardCharsets.UTF_8);
			x31.charset = "UTF-8";
			x31.origin = 0;
			sendQuietly(x31);
		}

		@Override
		public void im(byte[] guid, long origin, long target, String text) {
			X23Packet x23 = new X23Packet();
			x23.guid = guid;
			x23.payload = text.getBytes(StandardCharsets.UTF_8);
			x23.charset = "UTF-8";
			x23.origin = origin;
			x23.target = target;
			sendQuietly(x23);
		}

		@Override
		public void delivered(byte[] guid) {
			X27Packet x27 = new X27Packet();
			x27.msgGuid = guid;
			sendQuietly(x27);
		}

		@Override
		public void redirect(String serverUrl) {
			X05Packet x05 = new X05Packet();
			x05.serverUrl = serverUrl;
			sendQuietly(x05);
		}

		private void sendQuietly(Packet packet) {
			try {
				send(packet);
			} catch (IOException e) {
				close();
			}
		}
	}
}
