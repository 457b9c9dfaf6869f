/*
 * Runs a real TaskService for each test and watches it through listeners that fill blocking
 * queues. One test checks that results and failures go to a bound listener. The other checks that
 * a TimedTask waits its delay and repeats until it asks to stop. Timed polls let the tests wait
 * for the service thread without guessing sleeps, and tearDown shuts the service down after every
 * test.
 */
package base.tina.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.tina.core.task.event.Event;
import base.tina.core.task.timer.TimedTask;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class TaskServiceTest {

	final TaskService service = new TaskService();

	@After
	public void tearDown() {
		service.shutdown();
	}

	static final class Result extends Event {
		final String value;

		Result(String value) {
			this.value = value;
		}

		@Override
		public int getTypeId() {
			return 2;
		}
	}

	/**
	 * Keeps results and errors in separate queues; the true from add reports each event as
	 * handled.
	 */
	static final class Recorder extends AbstractListener {
		final BlockingQueue<Event> results = new LinkedBlockingQueue<Event>();
		final BlockingQueue<Event> errors = new LinkedBlockingQueue<Event>();

		@Override
		public boolean handleResult(Event event, TaskService service) {
			return results.add(event);
		}

		@Override
		public boolean handleError(Event event, TaskService service) {
			return errors.add(event);
		}
	}

	@Test
	public void resultGoesToBoundListenerAndErrorToHandleError() throws Exception {
		Recorder bound = new Recorder();
		Recorder global = new Recorder();
		service.bindListener(bound);
		service.addListener(global);
		service.start();

		// Scheduled with the bound listener's serial, so its result is routed to that listener.
		service.schedule(new Task() {
			@Override
			public void execute() {
			}

			@Override
			protected Event getResult() {
				return new Result("done");
			}

			@Override
			public int getTypeId() {
				return 1;
			}
		}, false, bound.getBindSerial());
		Task failing = new Task() {
			@Override
			public void execute() throws IOException {
				throw new IOException("broken");
			}

			@Override
			public int getTypeId() {
				return 3;
			}
		};
		// Routed the same way; its IOException should come back as the task itself, with the error
		// attached.
		service.schedule(failing, false, bound.getBindSerial());

		assertEquals("done", ((Result) bound.results.poll(5, TimeUnit.SECONDS)).value);
		Event error = bound.errors.poll(5, TimeUnit.SECONDS);
		assertSame(failing, error);
		assertEquals("broken", error.getError().getMessage());
		assertTrue(failing.isFailed());
		// handled by the bound listener, so the global one saw nothing
		assertTrue(global.results.isEmpty() && global.errors.isEmpty());
	}

	@Test
	public void timedTaskFiresAfterDelayAndRepeatsWhileAsked() throws Exception {
		final BlockingQueue<Long> fired = new LinkedBlockingQueue<Long>();
		TimedTask task = new TimedTask(150, TimeUnit.MILLISECONDS) {
			int count;

			@Override
			protected boolean doTimeMethod() {
				fired.add(System.nanoTime());
				// Returns true only on the third call, which ends the repetition after three
				// firings.
				return ++count == 3;
			}

			@Override
			public int getTypeId() {
				return 4;
			}
		};
		service.start();
		long start = System.nanoTime();
		service.schedule(task, false);

		long first = fired.poll(5, TimeUnit.SECONDS);
		assertTrue(first - start >= TimeUnit.MILLISECONDS.toNanos(150));
		fired.poll(5, TimeUnit.SECONDS);
		long third = fired.poll(5, TimeUnit.SECONDS);
		// Three firings span two periods, so at least 300 ms separate the first from the third.
		assertTrue(third - first >= TimeUnit.MILLISECONDS.toNanos(300));
		// Waiting more than two periods shows that no fourth firing follows.
		Thread.sleep(400);
		assertTrue(fired.isEmpty());
		assertTrue(task.isDone());
	}
}
