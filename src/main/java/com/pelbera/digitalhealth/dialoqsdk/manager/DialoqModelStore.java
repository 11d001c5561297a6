/*
 * Holds the current SDK model and applies actions to it one at a time on a single background
 * thread through the reducer. The state is replaced only when the reducer's result reports a
 * change. Subscribers receive each new state on the main thread: directly when already there,
 * otherwise through a post to the main handler. The shared instance is created lazily with
 * double-checked locking.
 */
package com.pelbera.digitalhealth.dialoqsdk.manager;

import android.os.Handler;
import android.os.Looper;

import com.pelbera.digitalhealth.dialoqsdk.DialoqSdkModel;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

class DialoqModelStore {

    private static final String TAG = DialoqModelStore.class.getSimpleName();

    private static volatile DialoqModelStore instance = null;

    static DialoqModelStore getDialoqModelStore() {
        if (instance == null) {
            synchronized (DialoqModelStore.class) {
                if (instance == null)
                    instance = new DialoqModelStore(new Handler(Looper.getMainLooper()), Executors.newSingleThreadExecutor());
            }
        }
        return instance;
    }

    private final Handler mMainHandler;
    private DialoqSdkModelImpl mCurrentState;
    private ReducerDialoqModel mReducer = new ReducerDialoqModel();
    private final ExecutorService mExecutorService;
    private Set<Consumer<DialoqSdkModel>> mConsumers = new CopyOnWriteArraySet<>();

    private DialoqModelStore(Handler mainHandler, ExecutorService executorService) {
        // The starting model assumes Bluetooth is enabled until a real state is dispatched.
        this(mainHandler, executorService, new DialoqSdkModelImpl(DialoqSdkModel.BluetoothState.ENABLED));
    }

    DialoqModelStore(Handler mainHandler, ExecutorService executorService, DialoqSdkModelImpl dialoqSdkModel) {
        mMainHandler = mainHandler;
        mCurrentState = dialoqSdkModel;
        mExecutorService = executorService;
    }

    DialoqSdkModel getState() {
        return getStateImpl();
    }

    DialoqSdkModelImpl getStateImpl() {
        return mCurrentState;
    }

    /**
     * The caller returns before the reduction runs. The single-thread executor applies actions in
     * submission order and reduces each one against the state left by the previous action.
     */
    void dispatch(DialoqAction dialoqAction) {
        mExecutorService.submit(() -> {
            DialoqSdkModelImpl nextState = mReducer.reduce(dialoqAction, mCurrentState);

            // An unchanged result is discarded, so no-op actions notify no one.
            if (nextState.isChanged(mCurrentState)) {
                mCurrentState = nextState;
                notifyChanged(nextState);
            }
        });
    }

    /**
     * The new subscriber gets the current state at once, either inline or posted to the main
     * thread.
     */
    public void subscribe(Consumer<DialoqSdkModel> subscriber) {
        mConsumers.add(subscriber);
        notifyChanged(mCurrentState, subscriber);
    }

    public void unsubscribe(Consumer<DialoqSdkModel> subscriber) {
        mConsumers.remove(subscriber);
    }

    private void notifyChanged(DialoqSdkModelImpl nextState) {
        for (Consumer<DialoqSdkModel> consumer : mConsumers)
            notifyChanged(nextState, consumer);
    }

    private void notifyChanged(DialoqSdkModelImpl nextState, Consumer<DialoqSdkModel> subscriber) {
        runOnMainThread(() -> subscriber.accept(nextState));
    }

    private void runOnMainThread(Runnable runnable) {
        // Inline on the main thread, posted otherwise, so consumers always run on the main thread.
        if (Thread.currentThread() == mMainHandler.getLooper().getThread())
            runnable.run();
        else
            mMainHandler.post(runnable);
    }
}
