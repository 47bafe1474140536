/*
 * Serves as the completion listener of a source task; it does none of the continuation's work on
 * the calling thread itself but hands the finished task, with this holder, to the executor.
 */
package com.syvanex.view;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Runs a continuation on executor when its source task completes; ContinuationRunnable puts the
 * outcome into completionSource.
 */
public final class TaskCompletionHolder<TResult, TContinuationResult> implements CancelableListener<TResult> {
    public final Executor executor;
    public final Continuation<TResult, TContinuationResult> continuation;
    public final TaskCompletionSource<TContinuationResult> completionSource;

    public TaskCompletionHolder(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskCompletionSource<TContinuationResult> completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    /**
     * Cancelling is refused with an UnsupportedOperationException.
     */
    @Override
    public final void cancel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // The runnable gets this holder, which supplies the continuation and completionSource.
        this.executor.execute(new ContinuationRunnable(this, task));
    }
}
