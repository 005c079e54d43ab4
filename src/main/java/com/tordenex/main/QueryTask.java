/*
 * Runs subclass work on one static single-thread executor and posts each result back through a
 * Handler on the main looper. execute calls onPreExecute on the caller's thread before queuing the
 * work. attach stores a context and returns the same task, so it can be chained before execute.
 */
package com.tordenex.main;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A database task: doInBackground runs on one background thread shared by all tasks, and
 * onPostExecute runs on the main thread, so results arrive in the order the tasks were started,
 * whatever executor is asked for.
 */
public abstract class QueryTask {

	/**
	 * One thread for every task for the life of the process, so a slow task holds back all the
	 * tasks queued after it.
	 */
	private static final ExecutorService queue = Executors.newSingleThreadExecutor();
	protected Context context;

	public QueryTask attach(Context context) {
		this.context = context;
		return this;
	}

	protected void onPreExecute() {
	}

	protected abstract Object doInBackground(Object[] params);

	protected void onPostExecute(Object result) {
	}

	public QueryTask execute(final Void... params) {
		onPreExecute();
		queue.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on the queue's thread. The result is handed to a new main-looper Handler,
				// so onPostExecute always runs on the main thread.
				final Object result = doInBackground(params);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	public QueryTask executeOnExecutor(Executor executor, Void... params) {
		// Ignores the executor passed in and uses the shared queue.
		return execute(params);
	}
}
