/*
 * Checks that the ThreadExecutor singleton queues postToMainThread work on the main looper instead
 * of running it inline, and that execute runs work on a thread other than the main one.
 */
package com.syvanex.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ThreadExecutorTest {

    @Test
    public void postToMainThreadRunsOnMainLooperAndExecuteRunsOffIt() throws Exception {
        ThreadExecutor executor = ThreadExecutor.getInstance();
        AtomicBoolean ranOnMain = new AtomicBoolean();

        // isMainThread is evaluated inside the posted runnable, so the flag reports the thread
        // that ran it.
        executor.postToMainThread(() -> ranOnMain.set(executor.isMainThread()));
        assertFalse("runs from the main looper, not inline", ranOnMain.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ranOnMain.get());

        CompletableFuture<Boolean> onMain = new CompletableFuture<>();
        executor.execute(() -> onMain.complete(executor.isMainThread()));
        // The worker thread completes the future; the five-second timeout keeps the test from
        // hanging if the work never runs.
        assertFalse(onMain.get(5, TimeUnit.SECONDS));
    }
}
