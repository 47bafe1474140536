package com.syvanex.view;

import com.google.android.gms.tasks.Task;

public final class FailureTaskRunnable implements Runnable {

    public final ExecutorFailureListener failureListener;
    public final Task task;

    public FailureTaskRunnable(ExecutorFailureListener failureListener, Task task) {
        this.failureListener = failureListener;
        this.task = task;
    }

    @Override
    public final void run() {
        // Checks the listener under the lock cancel() uses, so a cancel before this point drops
        // the callback.
        synchronized (failureListener.lock) {
            if (failureListener.listener != null) {
                failureListener.listener.onFailure(task.getException());
            }
        }
    }
}
