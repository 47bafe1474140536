/*
 * Abstract contract for running work in the background, checking the current thread, and posting
 * to the main thread.
 */
package com.syvanex.view;

public abstract class TaskExecutor {

    public abstract void execute(Runnable runnable);

    public abstract boolean isMainThread();

    public abstract void postToMainThread(Runnable runnable);
}
