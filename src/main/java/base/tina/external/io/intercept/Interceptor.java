/*
 * Session calls close(false) on it, and BaseIoHandler asks isConnected to decide whether a session
 * is live.
 */
package base.tina.external.io.intercept;

import java.io.IOException;

/**
 * The connection beneath a session.
 */
public interface Interceptor {

	/** toAbandon only forbids further connects; otherwise the connection is closed. */
	void close(boolean toAbandon) throws IOException;

	boolean isConnected();

	boolean isBlocking();
}
