/*
 * Shared by the IO tasks and the handler. Tasks set its interceptor and context, write through the
 * sending buffer and dispatch the session as an event, while the handler reads disconnected to
 * tell an opening, a change and a close apart. start marks it connected, and close marks it
 * disconnected and closes the interceptor. Attributes live in a plain map guarded by this object's
 * lock.
 */
package base.tina.external.io;

import base.tina.core.task.event.Event;
import base.tina.external.io.intercept.Interceptor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One open connection: its interceptor, the filter that encodes what is written and decodes
 * what is read, the write buffer and the protocol context. Handed to the handler as an event
 * when it opens and whenever its filter changes its context.
 */
public class Session extends Event {

	/** state from start() on; the task factory makes write and close tasks only above 3 */
	static final int STARTED = 4;

	public final String address;

	public final Options options;

	public final ProtocolFilter encoder;

	public final ProtocolFilter decoder;

	/**
	 * Starts true, so a session that has not started counts as disconnected in
	 * BaseIoHandler.isConnected.
	 */
	public final AtomicBoolean disconnected = new AtomicBoolean(true);

	/**
	 * A fixed 64 KB (65536-byte) heap buffer for each session.
	 */
	public final ByteBuffer sending = ByteBuffer.allocate(1 << 16);

	public volatile int state;

	private final HashMap<String, Object> attributes = new HashMap<String, Object>();

	private volatile Interceptor interceptor;

	private volatile Object context;

	public Session(String address, Options options) {
		this.address = address;
		this.options = options;
		this.encoder = options.filter;
		this.decoder = options.filter;
	}

	@Override
	public int getTypeId() {
		return -4077;
	}

	public final void start() {
		disconnected.set(false);
		state = STARTED;
	}

	/** Marks the session disconnected and closes its interceptor. */
	public final void close() {
		disconnected.set(true);
		Interceptor i = interceptor;
		// Read once into a local, so a concurrent setInterceptor cannot swap it between the null
		// check and the call.
		if (i != null) {
			try {
				// false asks for the connection to be closed, not only for further connects to be
				// forbidden.
				i.close(false);
			} catch (IOException e) {
				// A failed close is kept as the session's error instead of being thrown;
				// disconnected is already set.
				setError(e);
			}
		}
	}

	/**
	 * The map is a plain HashMap, so the lock keeps puts and gets from different threads
	 * consistent.
	 */
	public final synchronized void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public final synchronized Object getAttribute(String key) {
		return attributes.get(key);
	}

	public final Interceptor getInterceptor() {
		return interceptor;
	}

	public final void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	public final Object getContext() {
		return context;
	}

	public final void setContext(Object context) {
		this.context = context;
	}
}
