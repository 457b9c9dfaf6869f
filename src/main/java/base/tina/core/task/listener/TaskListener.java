/*
 * The methods run on the scheduler's single dispatch thread, one event at a time. isEnabled is
 * checked before each call, and getBindSerial is the key bindListener stores the listener under.
 */
package base.tina.core.task.listener;

import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;

/**
 * Receives results and errors from a {@link TaskService}: those bound to its serial first, then
 * every event that no bound listener handled. Returns true when it handled the event.
 */
public interface TaskListener {

	boolean handleResult(Event event, TaskService service);

	boolean handleError(Event event, TaskService service);

	boolean isEnabled();

	int getBindSerial();
}
