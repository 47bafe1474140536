package com.syvanex.view;

import java.util.concurrent.Executor;

/**
 * Runs each runnable on the main thread through ThreadExecutor.
 */
public class MainThreadExecutor implements Executor {

    @Override
    public void execute(Runnable runnable) {
        ThreadExecutor.getInstance().postToMainThread(runnable);
    }
}
