/*
 * Runs tasks from one delay queue shared by a fixed set of worker threads, and hands their results
 * and errors to listeners on a single dispatch thread. schedule resets a task and queues it. A
 * worker takes the task when it is due and runs it inline, or gives a blocking task a thread of
 * its own. runOnce moves the state and picks what to dispatch, and deliver asks the bound listener
 * before the global ones. start must run before anything executes or is delivered.
 */
package base.tina.core.task;

import base.tina.core.task.event.Event;
import base.tina.core.task.listener.TaskListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The scheduler: worker threads take the tasks when they are due (a task scheduled at head
 * goes before the others due), a blocking task gets a thread of its own, and one dispatch thread
 * hands results and errors to the listeners in order.
 */
public class TaskService {

	static final int WORKERS = 2;

	private final CopyOnWriteArrayList<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

	/**
	 * Keyed by bind serial; a second listener with the same serial replaces the first.
	 */
	private final Map<Integer, TaskListener> boundListeners = new ConcurrentHashMap<Integer, TaskListener>();

	private final DelayQueue<Entry> waiting = new DelayQueue<Entry>();

	/**
	 * Rising sequence that breaks ties, so tasks due at the same time, and head entries among
	 * themselves, run in scheduling order.
	 */
	private final AtomicLong order = new AtomicLong();

	private volatile boolean running;

	private Thread[] workers;

	private ExecutorService dispatcher;

	public void addListener(TaskListener listener) {
		listeners.add(listener);
	}

	/** Binds the listener to its serial: events bound to that serial reach it first. */
	public void bindListener(TaskListener listener) {
		boundListeners.put(listener.getBindSerial(), listener);
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		// A single thread, so listeners get events in the order they were dispatched.
		dispatcher = Executors.newSingleThreadExecutor(r -> newThread(r, "tina-dispatch"));
		workers = new Thread[WORKERS];
		for (int i = 0; i < WORKERS; i++) {
			workers[i] = newThread(this::work, "tina-worker-" + i);
			workers[i].start();
		}
	}

	public synchronized void shutdown() {
		// Worker loops and blocking-task loops check this flag, so they stop after their current
		// run.
		running = false;
		if (workers != null) {
			for (Thread worker : workers) {
				worker.interrupt();
			}
			workers = null;
		}
		if (dispatcher != null) {
			dispatcher.shutdown();
			dispatcher = null;
		}
		// Only tasks still in the queue are cancelled and disposed here; a task a worker has
		// already taken is not reached.
		for (Entry entry : waiting) {
			entry.task.cancel();
			entry.task.dispose();
		}
		waiting.clear();
	}

	public final void schedule(Task task, boolean atHead) {
		schedule(task, atHead, task.getBinding());
	}

	public final void schedule(Task task, int binding) {
		schedule(task, false, binding);
	}

	public void schedule(Task task, boolean atHead, int binding) {
		task.setBinding(binding);
		// Clears an error left by an earlier run, because the same task object can be scheduled
		// again.
		task.setError(null);
		task.scheduler = this;
		// initialize runs on the caller's thread before queuing; HttpTask sets blocking there, so
		// the worker sees the flag.
		task.initialize();
		task.state.set(Task.WAITING);
		enqueue(task, atHead);
	}

	private void enqueue(Task task, boolean atHead) {
		long delay = task.getDelay();
		// atHead counts only when there is no delay; a delayed task always waits until it is due.
		// Example: getDelay 15000 gives due = now + 15,000,000,000 ns.
		waiting.put(new Entry(task, atHead && delay == 0,
				System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay), order.incrementAndGet()));
	}

	private void work() {
		while (running) {
			Task task;
			try {
				task = waiting.take().task;
			} catch (InterruptedException e) {
				return;
			}
			// A task cancelled while it waited in the queue is dropped here without running.
			if (task.isDone()) {
				task.dispose();
			} else if (task.blocking) {
				// A blocking task runs its whole repeat loop on its own daemon thread and sleeps
				// getDelay between runs, so it never holds a worker and never goes back into the
				// queue.
				newThread(() -> {
					while (running && runOnce(task)) {
						long delay = task.getDelay();
						if (delay > 0) {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				}, "tina-blocking-" + task.getTypeId()).start();
			} else if (runOnce(task)) {
				// A repeating task goes back into the queue with its delay; atHead is not kept.
				enqueue(task, false);
			}
		}
	}

	/** Runs the task once; true when it is to run again. */
	final boolean runOnce(Task task) {
		// Only a WAITING task runs. A task cancelled between take and here fails this check and is
		// disposed.
		if (!task.state.compareAndSet(Task.WAITING, Task.RUNNING)) {
			task.dispose();
			return false;
		}
		try {
			task.execute();
		} catch (Throwable e) {
			task.setError(e);
			// Fails if cancel won in the meantime, so a cancelled task never reports its error.
			if (task.state.compareAndSet(Task.RUNNING, Task.FAILED)) {
				Event error = task.getErrorEvent();
				error.setBinding(task.getBinding());
				dispatch(error, true);
			}
			task.dispose();
			return false;
		}
		// TimedTask sets repeating inside execute, so this reads the answer from the run that just
		// ended.
		if (task.repeating && task.state.compareAndSet(Task.RUNNING, Task.WAITING)) {
			return true;
		}
		// Reached by a one-shot task, or by a repeating one cancelled during execute; in that case
		// the compare-and-set fails and no result is sent.
		if (task.state.compareAndSet(Task.RUNNING, Task.FINISHED)) {
			Event result = task.getResult();
			if (result != null) {
				result.setBinding(task.getBinding());
				dispatch(result, false);
			}
		}
		task.dispose();
		return false;
	}

	final void dispatch(Event event, boolean error) {
		ExecutorService d = dispatcher;
		// Events dispatched before start or after shutdown are dropped without notice.
		if (d != null) {
			d.execute(() -> deliver(event, error));
		}
	}

	private void deliver(Event event, boolean error) {
		// Binding 0 means there is no bound listener. A bound listener that is disabled or
		// declines lets the event fall through to the global list, where it is skipped so it is
		// not asked twice. The first listener that returns true ends delivery.
		TaskListener bound = event.getBinding() != 0 ? boundListeners.get(event.getBinding()) : null;
		if (bound != null && bound.isEnabled() && handle(bound, event, error)) {
			return;
		}
		for (TaskListener listener : listeners) {
			if (listener != bound && listener.isEnabled() && handle(listener, event, error)) {
				return;
			}
		}
	}

	private boolean handle(TaskListener listener, Event event, boolean error) {
		return error ? listener.handleError(event, this) : listener.handleResult(event, this);
	}

	private static Thread newThread(Runnable r, String name) {
		Thread thread = new Thread(r, name);
		thread.setDaemon(true);
		return thread;
	}

	static final class Entry implements Delayed {
		final Task task;
		final boolean head;
		final long due;
		final long seq;

		Entry(Task task, boolean head, long due, long seq) {
			this.task = task;
			this.head = head;
			this.due = due;
			this.seq = seq;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			// A head entry is always due at once, whatever its due time.
			return head ? 0 : unit.convert(due - System.nanoTime(), TimeUnit.NANOSECONDS);
		}

		@Override
		public int compareTo(Delayed o) {
			Entry other = (Entry) o;
			// Head entries sort before all others, non-head entries sort by due time, and ties or
			// two head entries fall back to seq. Example: a head entry with seq 9 sorts before a
			// non-head entry due earlier with seq 2.
			if (head != other.head) {
				return head ? -1 : 1;
			}
			if (!head && due != other.due) {
				return due < other.due ? -1 : 1;
			}
			return Long.compare(seq, other.seq);
		}
	}
}
