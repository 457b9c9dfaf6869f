/*
 * Base of everything the scheduler dispatches. The fields are volatile because a worker thread
 * sets the binding and error and the dispatch thread reads them.
 */
package base.tina.core.task.event;

/**
 * What reaches the listeners: a task's result or error, or an event a task sends. The binding
 * is the serial of the listener bound to it (0: the global listeners only).
 */
public abstract class Event {

	private volatile int binding;

	private volatile Throwable error;

	public abstract int getTypeId();

	public int getBinding() {
		return binding;
	}

	public void setBinding(int binding) {
		this.binding = binding;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}
}
