/*
 * Runs a continuation against a finished task and settles the holder's completionSource once:
 * cancelled if the task was cancelled, the thrown exception if then() fails, and otherwise
 * then()'s return value.
 */
package com.syvanex.view;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

public final class ContinuationRunnable implements Runnable {
    public final TaskCompletionHolder wrapper;
    public final Task task;

    public ContinuationRunnable(TaskCompletionHolder wrapper, Task task) {
        this.wrapper = wrapper;
        this.task = task;
    }

    @Override
    public void run() {
        if(this.task.isCanceled()) {
            this.wrapper.completionSource.setCanceled();
        } else {
            Object result;
            try {
                result = this.wrapper.continuation.then(this.task);
            } catch (RuntimeExecutionException e) {
                // A RuntimeExecutionException is unwrapped so the source gets the underlying
                // Exception; a cause that is not an Exception, such as an Error, keeps the
                // wrapper.
                if(e.getCause() instanceof Exception) {
                    this.wrapper.completionSource.setException((Exception)e.getCause());
                } else {
                    this.wrapper.completionSource.setException(e);
                }
                return;
            } catch (Exception e) {
                this.wrapper.completionSource.setException(e);
                return;
            }
            this.wrapper.completionSource.setResult(result);
        }
    }
}
