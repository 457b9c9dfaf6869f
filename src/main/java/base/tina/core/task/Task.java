/*
 * Holds a task's life cycle in one atomic state: the scheduler moves it from waiting to running
 * and then to an end state, and cancel can move it to cancelled from any state that has not yet
 * ended. The blocking and repeating flags choose how the scheduler runs the task.
 */
package base.tina.core.task;

import base.tina.core.task.api.IDisposable;
import base.tina.core.task.event.Event;
import base.tina.core.task.event.EventType;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work run by a {@link TaskService}: blocking tasks run on a thread of their own,
 * repeating tasks run again after each run until cancelled or failed. When execute throws, the
 * error event goes to the listeners' handleError; when it ends, the result (if any) goes to their
 * handleResult. The task is disposed once it is done.
 */
public abstract class Task extends Event implements IDisposable {

	/**
	 * isDone reports the last three. A new task holds 0, which is none of these, until schedule
	 * sets WAITING.
	 */
	static final int WAITING = 1, RUNNING = 2, FINISHED = 3, FAILED = 4, CANCELLED = 5;

	protected boolean blocking;

	protected boolean repeating;

	/**
	 * Set by schedule. sendEvent dereferences it, so a task must be scheduled before it sends
	 * anything.
	 */
	protected volatile TaskService scheduler;

	final AtomicInteger state = new AtomicInteger();

	/** Called by the scheduler when the task is scheduled, before its first run. */
	public void initialize() {
	}

	public abstract void execute() throws Exception;

	/** Milliseconds to wait before each run. */
	protected long getDelay() {
		return 0;
	}

	/** The event handed to the listeners when the task ends; null hands nothing. */
	protected Event getResult() {
		return null;
	}

	/** The event handed to the listeners' handleError when execute throws. */
	protected Event getErrorEvent() {
		return this;
	}

	/** Hands an event to the listeners (those bound to it or to this task, then the global ones). */
	protected final void sendEvent(Event event, EventType type) {
		// An event that is not yet bound takes this task's binding, so it reaches the same bound
		// listener.
		if (event.getBinding() == 0) {
			event.setBinding(getBinding());
		}
		// Dispatched as a result, so listeners get it in handleResult, queued on the dispatch
		// thread after everything dispatched before it.
		scheduler.dispatch(event, false);
	}

	public void cancel() {
		int s;
		// Retries the compare-and-set until it wins or the state has already ended. If cancel wins
		// while the task is RUNNING, runOnce's later compare-and-set fails, so no result or error
		// is dispatched.
		while ((s = state.get()) != FINISHED && s != FAILED && s != CANCELLED) {
			if (state.compareAndSet(s, CANCELLED)) {
				return;
			}
		}
	}

	public boolean isDone() {
		int s = state.get();
		return s == FINISHED || s == FAILED || s == CANCELLED;
	}

	/** Ended its work without an error. */
	public boolean isFinished() {
		return state.get() == FINISHED;
	}

	public boolean isFailed() {
		return state.get() == FAILED;
	}

	@Override
	public void dispose() {
	}
}
