/*
 * Receives a Worker's outcome: its result, or the thrown error.
 */
package com.pelbera.digitalhealth.dialoqsdk.thread;

public interface WorkerCallback<Result> {
	void onSuccess(Result result);

	void onError(Throwable throwable);
}
