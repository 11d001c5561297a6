/*
 * Runs a WorkerRunnable on an AsyncTask background thread and reports to a WorkerCallback on the
 * main thread: an exception from run is kept in error and sent to onError, otherwise the result
 * goes to onSuccess.
 */
package com.pelbera.digitalhealth.dialoqsdk.thread;

import android.os.AsyncTask;

@SuppressWarnings("unchecked")
public class Worker<Params, Result> extends AsyncTask<Params, Void, Result> {

	private final WorkerRunnable<Params, Result> workerRunnable;
	private final WorkerCallback<Result> workerCallback;
	private Throwable error = null;

	Worker(WorkerRunnable<Params, Result> workerRunnable, WorkerCallback<Result> workerCallback) {
		this.workerRunnable = workerRunnable;
		this.workerCallback = workerCallback;
	}

	@Override
	protected Result doInBackground(Params... objects) {
		try {
			return workerRunnable.run(objects);
		}catch (Exception ex){
			error = ex;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if(error != null){
			workerCallback.onError(error);
		}else {
			workerCallback.onSuccess(result);
		}
	}

	/**
	 * Starts a task with no parameters.
	 */
	public static <Result> void run(WorkerRunnable<Void, Result> workerRunnable, WorkerCallback<Result> workerCallback){
		new Worker<>(workerRunnable, workerCallback).execute();
	}
}
