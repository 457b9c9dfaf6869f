/*
 * Abstract application whose subclass must supply the TaskExecutor.
 */
package com.pelnelor.tina.android.ipc.framework;

import android.app.Application;

import com.pelnelor.tina.android.task.TaskExecutor;

/**
 * An application that shares one executor with its remote services.
 */
public abstract class BaseApp extends Application {

	public abstract TaskExecutor getTaskExecutor();
}
