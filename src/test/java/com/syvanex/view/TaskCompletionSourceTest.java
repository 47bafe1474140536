/*
 * Checks how TaskCompletionSource delivers outcomes: listeners receive the finished task through
 * their own executor, a cancelled listener hears nothing, only the first outcome sticks, and
 * continueWith and continueWithTask carry results, exceptions and cancellation on to derived
 * tasks. A held executor queues work so the test decides when listeners run.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TaskCompletionSourceTest {

    /** An executor that holds runnables until run() is called. */
    static final class HeldExecutor implements Executor {
        /**
         * First in, first out; run loops until the queue is empty, so runnables added while
         * draining also run in the same call.
         */
        final ArrayDeque<Runnable> held = new ArrayDeque<>();

        @Override
        public void execute(Runnable runnable) {
            held.add(runnable);
        }

        void run() {
            while (!held.isEmpty()) {
                held.poll().run();
            }
        }
    }

    @Test
    public void completionReachesListenersOnTheirExecutorAndCancelledOnesHearNothing() {
        HeldExecutor executor = new HeldExecutor();
        List<Object> heard = new ArrayList<>();
        TaskCompletionSource<String> ok = new TaskCompletionSource<>();
        // heard::add receives the completed task itself, not its result, which is why it is
        // compared by identity with ok.
        ok.addListener(new CancelableCompleteListener<String>(executor, heard::add));
        CancelableCompleteListener<String> cancelled = new CancelableCompleteListener<>(executor, task -> heard.add("cancelled"));
        ok.addListener(cancelled);
        // A failure listener on a successful task is expected to add nothing.
        ok.addListener(new ExecutorFailureListener<String>(executor, heard::add));

        ok.setResult("a");
        // A late setException must not replace the result; getResult still returns a.
        ok.setException(new Exception("late"));
        // Cancelling after completion but before the executor runs still suppresses the callback,
        // so the cancel check happens when the queued runnable runs.
        cancelled.cancel();
        assertTrue("nothing runs before the executor does", heard.isEmpty());
        executor.run();
        // One entry: only the uncancelled complete listener reported.
        assertEquals(1, heard.size());
        assertSame(ok, heard.get(0));
        assertEquals("a", ok.getResult());

        TaskCompletionSource<String> failed = new TaskCompletionSource<>();
        Exception boom = new Exception("boom");
        failed.setException(boom);
        // Added after the failure, this listener is still queued on the executor and receives the
        // exception object itself.
        failed.addListener(new ExecutorFailureListener<String>(executor, heard::add));
        executor.run();
        assertSame(boom, heard.get(1));
    }

    @Test
    public void continuationResultOrExceptionReachesTheDerivedTask() {
        // Runs continuations inline so derived tasks are settled right after setResult returns.
        Executor direct = Runnable::run;
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        Task<String> derived = source.continueWith(direct, t -> "v" + t.getResult());
        TaskCompletionSource<String> inner = new TaskCompletionSource<>();
        Task<String> chained = source.continueWithTask(direct, t -> inner);
        source.setResult(1);
        assertEquals("v1", derived.getResult());
        // The chained task stays unfinished until the inner task it returned completes.
        assertFalse(chained.isSuccessful());
        inner.setResult("inner");
        assertEquals("inner", chained.getResult());

        TaskCompletionSource<Integer> failing = new TaskCompletionSource<>();
        Exception boom = new IllegalStateException("boom");
        Task<String> unwrapped = failing.continueWith(direct, t -> "v" + t.getResult());
        Task<String> nullTask = failing.continueWithTask(direct, t -> null);
        failing.setException(boom);
        // The derived task holds the same boom object, not a wrapper around it.
        assertSame(boom, unwrapped.getException());
        // A continuation that returns null fails the derived task with NullPointerException.
        assertTrue(nullTask.getException() instanceof NullPointerException);

        TaskCompletionSource<Integer> cancelled = new TaskCompletionSource<>();
        List<Task<Integer>> ran = new ArrayList<>();
        Task<Boolean> skipped = cancelled.continueWith(direct, t -> ran.add(t));
        cancelled.setCanceled();
        assertTrue(skipped.isCanceled());
        assertTrue("the continuation is not run on a cancelled task", ran.isEmpty());
        // A continuation skipped on cancellation leaves the derived task cancelled with no
        // exception.
        assertNull(skipped.getException());
    }
}
