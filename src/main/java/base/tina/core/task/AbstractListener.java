/*
 * Base listener that is always enabled and whose bind serial is its hash code.
 */
package base.tina.core.task;

import base.tina.core.task.listener.TaskListener;

public abstract class AbstractListener implements TaskListener {

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public int getBindSerial() {
		return hashCode();
	}
}
