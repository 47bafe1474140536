/*
 * Runs on the executor chosen by CancelableCompleteListener and delivers the finished task to its
 * wrapped listener, unless it was cancelled first.
 */
package com.syvanex.view;

import com.google.android.gms.tasks.Task;

public final class CompleteTaskRunnable implements Runnable {

    public final CancelableCompleteListener cancelableListener;
    public final Task task;

    @Override
    public final void run() {
        CancelableCompleteListener listener = cancelableListener;
        // The listener is checked and called while holding the lock, so a concurrent cancel waits
        // until the callback returns.
        synchronized (listener.lock) {
            if (listener.listener != null) {
                listener.listener.onComplete(task);
            }
        }
    }

    public CompleteTaskRunnable(CancelableCompleteListener listener, Task task) {
        cancelableListener = listener;
        this.task = task;
    }
}
