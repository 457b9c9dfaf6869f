/*
 * Strategy supplied through Options. Session keeps the same instance as both encoder and decoder,
 * so one object sees traffic in both directions.
 */
package base.tina.external.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns what a session writes into bytes (byte[] or ByteBuffer; the session's own sending
 * buffer when it already holds them) and the bytes read back into events. decode consumes
 * from the buffer and returns null until a whole unit has arrived.
 */
public interface ProtocolFilter {

	Object encode(Session session, Object content) throws IOException;

	Object decode(Session session, ByteBuffer buffer) throws IOException;
}
