/*
 * Error event built after runOnce has stored the error on the task, so the constructor can copy
 * that error. It reports the task's type id, which is the plugin's.
 */
package base.tina.external.http;

import base.tina.core.task.event.Event;

/** Handed to handleError when an {@link HttpTask} fails: the task and its error. */
public class HttpTaskError extends Event {

	public final HttpTask task;

	public HttpTaskError(HttpTask task) {
		this.task = task;
		setError(task.getError());
	}

	@Override
	public int getTypeId() {
		return task.getTypeId();
	}
}
