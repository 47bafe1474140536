/*
 * Wraps an OnFailureListener so that it fires, on a given executor, only for tasks that failed. It
 * can be cancelled through a lock-guarded null check like CancelableCompleteListener's.
 */
package com.syvanex.view;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public final class ExecutorFailureListener<TResult> implements CancelableListener<TResult> {

    public final Executor executor;
    public OnFailureListener listener;
    public final Object lock = new Object();

    public ExecutorFailureListener(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void cancel() {
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Successful and cancelled tasks return at once. Only a task that completed with neither
        // outcome reaches the listener.
        if (task.isSuccessful() || task.isCanceled()) {
            return;
        }

        // The lock guards only this null check. Dispatch happens outside it, so a cancel can still
        // come before FailureTaskRunnable runs.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new FailureTaskRunnable(this, task));
    }
}
