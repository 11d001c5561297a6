/*
 * Background work for a Worker; thrown exceptions reach onError.
 */
package com.pelbera.digitalhealth.dialoqsdk.thread;

public interface WorkerRunnable<Params, Result> {
	Result run(Params... objects) throws Exception;
}
