package com.pelnelor.tina.android.task;

import android.content.Context;

import base.tina.core.task.Task;
import base.tina.core.task.TaskService;

/**
 * The scheduler of an Android component: started with its context, stopped by shutdown.
 */
public class TaskExecutor extends TaskService {

	private Context context;

	public void start(Context context) {
		this.context = context;
		start();
	}

	public Context getContext() {
		return context;
	}

	public void submit(Task task, boolean atHead) {
		schedule(task, atHead);
	}

	/** Submits the task bound to the serial of a listener, which receives its result first. */
	public void submitBound(Task task, boolean atHead, int serial) {
		schedule(task, atHead, serial);
	}
}
