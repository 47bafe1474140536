package com.syvanex.view;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Runs the owner's continuation on a finished task and ties the owner's completion source to the
 * Task the continuation returns.
 */
public final class ContinuationDispatch<TResult, TContinuationResult> implements Runnable {

    public static final Executor DIRECT = Runnable::run;

    public final ContinuationListener<TResult, TContinuationResult> owner;
    public final Task<TResult> task;

    public ContinuationDispatch(ContinuationListener<TResult, TContinuationResult> owner, Task<TResult> task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        Task<TContinuationResult> next;
        try {
            next = owner.continuation.then(task);
        } catch (RuntimeExecutionException e) {
            // The derived task fails with the original exception where there is one.
            if (e.getCause() instanceof Exception) {
                owner.completionSource.setException((Exception) e.getCause());
            } else {
                owner.completionSource.setException(e);
            }
            return;
        } catch (Exception e) {
            owner.completionSource.setException(e);
            return;
        }

        if (next == null) {
            owner.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        next.addOnSuccessListener(DIRECT, owner);
        next.addOnFailureListener(DIRECT, owner);
        next.addOnCanceledListener(DIRECT, owner);
    }
}
