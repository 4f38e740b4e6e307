package com.drarivex.shared.engine.async;

import android.os.AsyncTask;

/**
 * An AsyncTask that can also be run on the shared thread pool, so that it does not wait behind
 * other tasks in the serial queue that execute() uses.
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	/**
	 * Executes the task with the given parameters on AsyncTask.THREAD_POOL_EXECUTOR. Must be
	 * called on the UI thread, and only once per task, like execute().
	 */
	@SafeVarargs
	public final ParallelAsyncTask<Params, Progress, Result> executeInParallel(Params... params)
	{
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return this;
	}
}
