/*
 * Kinds of send that task code passes to sendEvent.
 */
package base.tina.core.task.event;

/**
 * How a task sends an event to the listeners: WAKE_UP hands it over at once, while the task
 * goes on running.
 */
public enum EventType {
	WAKE_UP
}
