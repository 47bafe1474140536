/*
 * Process-wide TaskExecutor singleton. It forwards every call to a replaceable delegate, which
 * starts as a DefaultTaskExecutor.
 */
package com.syvanex.view;

public class ThreadExecutor extends TaskExecutor {

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    public static volatile ThreadExecutor instance;
    public TaskExecutor defaultDelegate = new DefaultTaskExecutor();
    /**
     * Public and mutable, so assigning another TaskExecutor redirects every later call. Setting it
     * to null makes every call throw.
     */
    public TaskExecutor delegate = this.defaultDelegate;

    static {
        new MainThreadExecutor();
        new IoThreadExecutor();
    }

    public static ThreadExecutor getInstance() {

        if (instance != null) {
            return instance;
        }

        // The second check under the class lock keeps two racing first callers from creating two
        // instances.
        synchronized (ThreadExecutor.class) {

            if (instance == null) {
                instance = new ThreadExecutor();
            }

            return instance;
        }
    }

    @Override
    public void execute(Runnable runnable) {
        this.delegate.execute(runnable);
    }

    @Override
    public boolean isMainThread() {
        return this.delegate.isMainThread();
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        this.delegate.postToMainThread(runnable);
    }
}
