package com.syvanex.view;

import java.util.concurrent.Executor;

/**
 * Runs each runnable off the main thread through ThreadExecutor.
 */
public class IoThreadExecutor implements Executor {

    @Override
    public void execute(Runnable runnable) {
        ThreadExecutor.getInstance().execute(runnable);
    }
}
