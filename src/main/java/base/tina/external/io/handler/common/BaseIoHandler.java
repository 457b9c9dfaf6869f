/*
 * Holds the one live session of a connection and turns its IO task events into callbacks, all on
 * the scheduler's dispatch thread. A session event means a new connection when it differs from the
 * held session, a change when it is the same, and the end when the session is disconnected. The
 * connecting, ended and disposed flags gate new connects and decide whether the scheduler delivers
 * here at all.
 */
package base.tina.external.io.handler.common;

import base.tina.core.task.AbstractListener;
import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;
import base.tina.external.io.Options;
import base.tina.external.io.ProtocolFilter;
import base.tina.external.io.ProtocolHandler;
import base.tina.external.io.Session;
import base.tina.external.io.Task;

/**
 * The session handler: the listener that the IO tasks of its connection are bound to. It turns
 * their events into onConnected, onSessionEvent (the filter changed the session's context),
 * onClosed and onConnectFailed; everything else (decoded packets) is left to the subclass.
 */
public abstract class BaseIoHandler extends AbstractListener {

	/** the address the handler connects to */
	protected final String name;

	protected final ProtocolHandler transport;

	protected volatile Session session;

	private volatile boolean disposed;

	/** set once the session has ended: a later connect then needs a new handler */
	private volatile boolean ended;

	/** set while a connect is under way, so that a second request does not open another socket */
	private volatile boolean connecting;

	public BaseIoHandler(String name, ProtocolHandler transport, boolean needLifecycleMonitor) {
		this.name = name;
		this.transport = transport;
		// Binding here lets the handler receive events before its first connect; connect binds it
		// again under the same serial.
		if (needLifecycleMonitor) {
			transport.getScheduler().bindListener(this);
		}
	}

	public abstract void onConnected(Session session);

	public abstract void onClosed(Session session);

	public abstract void onConnectFailed(Task task);

	public abstract void onSessionEvent(Session session);

	/** Opens the connection with filter, unless it is open or opening already. */
	public final synchronized void connect(ProtocolFilter filter) {
		// Synchronized with the connecting flag, so two callers racing to connect schedule only
		// one connect task. The flag clears when the connect succeeds or fails.
		if (connecting || isConnected()) {
			return;
		}
		connecting = true;
		transport.connect(name, new Options(filter), this);
	}

	public final void send(Session session, Object content) {
		if (session != null) {
			transport.write(session, content);
		}
	}

	public final boolean isConnected() {
		Session s = session;
		// Needs all four: a held session, not marked disconnected, with an interceptor that
		// reports a live connection.
		return s != null && !s.disconnected.get() && s.getInterceptor() != null
				&& s.getInterceptor().isConnected();
	}

	public final boolean isAlive() {
		return !disposed && !ended;
	}

	@Override
	public boolean isEnabled() {
		return !disposed;
	}

	public void disconnect() {
		Session s = session;
		if (s != null) {
			transport.close(s);
		}
	}

	public void dispose() {
		disposed = true;
	}

	@Override
	public boolean handleResult(Event event, TaskService service) {
		if (event instanceof Session) {
			Session s = (Session) event;
			// Checked first, so a session reported after it closed is treated as the end, not as a
			// new connection.
			if (s.disconnected.get()) {
				ended(s);
			} else if (s != session) {
				session = s;
				connecting = false;
				onConnected(s);
			} else {
				onSessionEvent(s);
			}
			// Every session event counts as handled, so the global listeners never see it.
			return true;
		}
		// A task with no session arriving as a result is a connect that timed out through timeOut.
		if (event instanceof Task && ((Task) event).session == null) {
			connecting = false;
			onConnectFailed((Task) event);
			return true;
		}
		// Decoded packets and other events go on to the global listeners unless a subclass
		// overrides this.
		return false;
	}

	@Override
	public boolean handleError(Event event, TaskService service) {
		// Only task failures are handled here; other error events, such as HttpTaskError, go on to
		// the global listeners.
		if (!(event instanceof Task)) {
			return false;
		}
		Task task = (Task) event;
		Session s = task.session;
		if (s == null) {
			connecting = false;
			onConnectFailed(task);
		} else {
			// a failed read or write ends the session
			ended(s);
		}
		return true;
	}

	private void ended(Session s) {
		// Only the held session ends the handler; the close of an older session is ignored, so
		// onClosed fires once per session and isAlive stays false afterwards.
		if (s == session) {
			session = null;
			ended = true;
			s.close();
			onClosed(s);
		}
	}
}
