/*
 * Adds to the scheduler's task the session it acts on. The constructor used tells the kind:
 * address and options for a connect, a session alone, or a binding, session and content for a
 * write. reportSession and timeOut reach the handler through the binding.
 */
package base.tina.external.io;

import base.tina.core.task.event.EventType;

/**
 * A task on a session: connecting one (no session yet: address and options), reading it,
 * writing toWrite to it, closing it. Its events go to the handler bound to its binding.
 */
public abstract class Task extends base.tina.core.task.Task {

	public volatile Session session;

	protected Object toWrite;

	protected String address;

	protected Options options;

	/** the IO service that made this task; a session it opens keeps it as an attribute */
	protected ProtocolHandler protocolHandler;

	public Task(String address, Options options) {
		this.address = address;
		this.options = options;
	}

	public Task(Session session) {
		this.session = session;
	}

	public Task(int binding, Session session, Object toWrite) {
		// Bound here at construction; schedule later overwrites it with the binding it is given.
		setBinding(binding);
		this.session = session;
		this.toWrite = toWrite;
	}

	/** Hands the session to the handler: opened, or changed. */
	protected final void reportSession(Session session) {
		sendEvent(session, EventType.WAKE_UP);
	}

	/** Cancels this task and hands it to the handler as one that did not connect in time. */
	public final void timeOut() {
		// Once the task has ended, a timeout sends nothing, so a task that finished just before
		// its timer does not look failed.
		if (isDone()) {
			return;
		}
		cancel();
		// Sent as a result. BaseIoHandler.handleResult sees a task with no session and calls
		// onConnectFailed.
		sendEvent(this, EventType.WAKE_UP);
	}

	@Override
	public void dispose() {
		// Drops the content reference once the task is disposed.
		toWrite = null;
		super.dispose();
	}
}
