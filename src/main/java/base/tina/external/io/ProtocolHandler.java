/*
 * Every operation takes the same path: the singleton factory builds an IO task, this handler
 * stamps itself on it, and the scheduler runs it under a binding. As a result, all events of a
 * connection reach one listener. connect binds the handler first, so events reach it even before a
 * session exists.
 */
package base.tina.external.io;

import base.tina.core.task.TaskService;
import base.tina.core.task.listener.TaskListener;
import base.tina.external.io.socket.task.SocketTaskFactory;

/**
 * The IO service over the task scheduler: opens, writes and closes sessions with the tasks of
 * SocketTaskFactory. Their events (the session opened or changed, a task that failed or timed
 * out, what the filter decoded) go to the session handler, the listener bound to the tasks.
 */
public class ProtocolHandler {

	private final TaskService scheduler;

	public ProtocolHandler(TaskService scheduler) {
		this.scheduler = scheduler;
	}

	public final TaskService getScheduler() {
		return scheduler;
	}

	/** Opens a session to address (ws://host:port); handler gets its events. */
	public final void connect(String address, Options options, TaskListener handler) {
		// Binding before scheduling means the task's first events already find the handler.
		scheduler.bindListener(handler);
		schedule(SocketTaskFactory.getInstance().createTask(address, options, IoAction.CONNECT),
				handler.getBindSerial());
	}

	/** Writes content through the session's filter. */
	public final void write(Session session, Object content) {
		schedule(SocketTaskFactory.getInstance().createTask(session, content, IoAction.WRITE),
				session.getBinding());
	}

	public final void close(Session session) {
		schedule(SocketTaskFactory.getInstance().createTask(session, null, IoAction.CLOSE),
				session.getBinding());
	}

	private void schedule(Task task, int binding) {
		// The factory can return null for an action it does not build, such as a write on a
		// session that has not started; nothing is scheduled then.
		if (task != null) {
			// Set before scheduling, so the task already has it when initialize and execute run.
			task.protocolHandler = this;
			scheduler.schedule(task, binding);
		}
	}
}
