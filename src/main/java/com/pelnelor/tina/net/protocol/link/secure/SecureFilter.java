/*
 * Frame codec for one byte stream. encode builds a whole frame in the session's sending buffer,
 * encrypting the body first when the context allows it. decode gathers the 4-byte length and then
 * the frame across as many buffers as arrive, returning null until a frame is complete. It then
 * splits that frame, decrypts it if needed and turns it into a Packet.
 */
package com.pelnelor.tina.net.protocol.link.secure;

import base.tina.external.io.ProtocolFilter;
import base.tina.external.io.Session;

import com.pelnelor.tina.net.crypt.CryptMode;
import com.pelnelor.tina.net.protocol.packet.command.HelloPacket;
import com.pelnelor.tina.packet.Packet;
import com.pelnelor.tina.packet.frame.PacketFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Packets to frames on the socket and back. A frame is: length of the rest (4 bytes), flags
 * (1 byte, 0x10 set when the body is encrypted), header length (1 byte), header, body. Once the
 * session's SecureContext is ENCRYPTED, bodies are written encrypted with RC4 under its key;
 * frames flagged encrypted are decrypted with it. The peer's first hello answers the hello:
 * it sets the context's status to 780 and hands the session on instead of the packet.
 */
public class SecureFilter implements ProtocolFilter {

	static final int ENCRYPTED = 0x10;

	/**
	 * The partial length and frame stay in the filter between decode calls, so one filter instance
	 * must read only one stream.
	 */
	private final ByteBuffer length = ByteBuffer.allocate(4);

	private byte[] frame;

	private int filled;

	@Override
	public Object encode(Session session, Object content) throws IOException {
		PacketFrame f = content instanceof Packet ? ((Packet) content).toFrame() : (PacketFrame) content;
		SecureContext ctx = context(session);
		byte[] body = f.body == null ? new byte[0] : f.body;
		byte[] header = f.header == null ? new byte[0] : f.header;
		if (ctx != null && ctx.getCryptMode() == CryptMode.ENCRYPTED && ctx.getEncryptKey() != null) {
			body = rc4(ctx.getEncryptKey(), body);
			f.encrypted = true;
		}
		ByteBuffer out = session.sending;
		out.clear();
		// Example: a 3-byte header and a 5-byte body give a length of 10 and 14 bytes in all; a
		// frame bigger than the sending buffer's capacity overflows it.
		out.putInt(2 + header.length + body.length);
		out.put((byte) (f.encrypted ? f.flags | ENCRYPTED : f.flags & ~ENCRYPTED));
		// The header length is one byte, so a header must be at most 255 bytes to be read back
		// intact.
		out.put((byte) header.length);
		out.put(header);
		out.put(body);
		out.flip();
		return out;
	}

	@Override
	public Object decode(Session session, ByteBuffer buffer) throws IOException {
		if (frame == null) {
			while (length.hasRemaining() && buffer.hasRemaining()) {
				length.put(buffer.get());
			}
			// With fewer than four length bytes so far, the gathered bytes wait in length for the
			// next call.
			if (length.hasRemaining()) {
				return null;
			}
			int n = length.getInt(0);
			length.clear();
			// Below 2 there is no room for the flags and header-length bytes; above the sending
			// capacity is refused as well.
			if (n < 2 || n > session.sending.capacity()) {
				throw new IOException("bad frame length " + n);
			}
			frame = new byte[n];
			filled = 0;
		}
		int count = Math.min(buffer.remaining(), frame.length - filled);
		buffer.get(frame, filled, count);
		filled += count;
		// A partial frame returns null; bytes beyond this frame stay in the buffer for the next
		// call.
		if (filled < frame.length) {
			return null;
		}
		byte[] bytes = frame;
		frame = null;
		PacketFrame f = new PacketFrame();
		f.flags = (byte) (bytes[0] & ~ENCRYPTED);
		f.encrypted = (bytes[0] & ENCRYPTED) != 0;
		int h = bytes[1] & 0xff;
		f.header = new byte[h];
		System.arraycopy(bytes, 2, f.header, 0, h);
		// Example: n = 10 and h = 3 give header bytes 2 to 4 and a 5-byte body starting at byte 5.
		f.body = new byte[bytes.length - 2 - h];
		System.arraycopy(bytes, 2 + h, f.body, 0, f.body.length);
		SecureContext ctx = context(session);
		if (f.encrypted) {
			if (ctx == null || ctx.getEncryptKey() == null) {
				throw new IOException("encrypted frame without key");
			}
			f.body = rc4(ctx.getEncryptKey(), f.body);
		}
		Packet packet = Packet.fromFrame(f);
		// Only the first hello is swallowed, and only while the status is not 780; the caller gets
		// the session as the signal, and later hellos come through as packets.
		if (packet instanceof HelloPacket && ctx != null && ctx.statusCode != SecureContext.HELLO_DONE) {
			ctx.statusCode = SecureContext.HELLO_DONE;
			return session;
		}
		return packet;
	}

	private static SecureContext context(Session session) {
		Object ctx = session.getContext();
		return ctx instanceof SecureContext ? (SecureContext) ctx : null;
	}

	private static byte[] rc4(byte[] key, byte[] data) throws IOException {
		try {
			Cipher rc4 = Cipher.getInstance("ARCFOUR");
			// RC4 is symmetric, so this one call both encrypts and decrypts; each body starts from
			// a fresh cipher keyed the same way.
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			return rc4.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
