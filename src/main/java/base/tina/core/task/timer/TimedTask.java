/*
 * Turns a delay into the scheduler's wait before each run, and lets the callback's return value
 * decide whether the task repeats.
 */
package base.tina.core.task.timer;

import base.tina.core.task.Task;

import java.util.concurrent.TimeUnit;

/**
 * Fires its callback after its delay, and again after each delay while the callback returns
 * false.
 */
public abstract class TimedTask extends Task {

	private final long delayMillis;

	/** @param delay seconds */
	public TimedTask(long delay) {
		this(delay, TimeUnit.SECONDS);
	}

	public TimedTask(long delay, TimeUnit unit) {
		// Example: new TimedTask(15) stores 15000 ms; TimeUnit.toMillis saturates at
		// Long.MAX_VALUE instead of overflowing.
		delayMillis = unit.toMillis(delay);
	}

	@Override
	protected final long getDelay() {
		return delayMillis;
	}

	@Override
	public void execute() throws Exception {
		// Set before runOnce checks repeating, so the callback's answer decides whether this run
		// is the last.
		repeating = !doTimeMethod();
	}

	/** @return true when done, false to fire again after the delay */
	protected abstract boolean doTimeMethod();
}
