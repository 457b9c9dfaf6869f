/*
 * Release hook that the scheduler calls once a task ends or is dropped.
 */
package base.tina.core.task.api;

public interface IDisposable {
	void dispose();
}
