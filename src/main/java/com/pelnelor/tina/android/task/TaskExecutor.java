/*
 * Thin layer over TaskService: start(Context) calls the inherited start(), and both submit methods
 * pass straight to schedule, with or without a listener serial.
 */
package com.pelnelor.tina.android.task;

import android.content.Context;

import base.tina.core.task.Task;
import base.tina.core.task.TaskService;

/**
 * The scheduler of an Android component: started from it, stopped by shutdown.
 */
public class TaskExecutor extends TaskService {

	public void start(Context context) {
		start();
	}

	public void submit(Task task, boolean atHead) {
		schedule(task, atHead);
	}

	/** Submits the task bound to the serial of a listener, which receives its result first. */
	public void submitBound(Task task, boolean atHead, int serial) {
		schedule(task, atHead, serial);
	}
}
