package com.pelbera.digitalhealth.dialoqsdk;

/**
 * Hook for running debug code; it does nothing in this build.
 */
public class DebugExecutor {

    /**
     * The runnable is never run; a call here has no effect.
     */
    public static void execute(Runnable runnable) {
    }
}
