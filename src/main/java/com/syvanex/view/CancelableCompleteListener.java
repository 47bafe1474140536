/*
 * Wraps an OnCompleteListener so that completion callbacks run on a given executor and can be
 * cancelled. onComplete hands off to a CompleteTaskRunnable, which checks the listener again under
 * the same lock before calling it.
 */
package com.syvanex.view;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public final class CancelableCompleteListener<TResult> implements CancelableListener<TResult> {

    public final Executor executor;
    public OnCompleteListener<TResult> listener;
    public final Object lock = new Object();

    public CancelableCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void cancel() {
        // Nulling the listener under the lock stops later onComplete calls from dispatching, and
        // it stops runnables already queued from calling it.
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // The lock covers only this check, so a cancel can still land between here and the run.
        // CompleteTaskRunnable checks again for that case.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new CompleteTaskRunnable(this, task));
    }
}
