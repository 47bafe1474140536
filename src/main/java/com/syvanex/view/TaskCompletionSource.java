/*
 * A Task whose outcome is written once and read under one shared lock. Each setter claims
 * completion inside the lock and then calls flush outside it. flush drains the queued listeners
 * one by one, so listener code never runs while the lock is held. A listener added after
 * completion is called directly by addListener, so it still hears the outcome once. continueWith
 * and continueWithTask return a new source that a wrapping listener completes later, and the
 * add-listener methods wrap their callbacks and return this so calls can be chained.
 */
package com.syvanex.view;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * The task implementation: completed once by setResult, setException or setCanceled (the first
 * wins), after which each queued listener is told once.
 */
public class TaskCompletionSource<TResult> extends Task<TResult> {

    /**
     * The one monitor guarding every field below; the getters take it too, so a reader never sees
     * a half-written outcome.
     */
    public final Object lock = new Object();
    /**
     * FIFO queue: add appends and poll takes the head, so listeners are told in the order they
     * were added. ArrayDeque rejects null, so a null listener throws here.
     */
    public final ArrayDeque<CancelableListener<TResult>> listeners = new ArrayDeque<>();
    /**
     * Set by whichever setter runs first; after that every setter returns without changing
     * anything.
     */
    public boolean complete;
    public boolean canceled;
    public TResult result;
    public Exception exception;

    public void setResult(TResult result) {
        synchronized (lock) {
            // Only the first outcome sticks: setResult after setException leaves the exception in
            // place and calls no listener again.
            if (complete) {
                return;
            }
            complete = true;
            this.result = result;
        }
        // Runs outside the lock, so listeners can call getResult or addListener on this task
        // without holding it.
        flush();
    }

    public void setException(Exception exception) {
        synchronized (lock) {
            if (complete) {
                return;
            }
            complete = true;
            // A null exception completes the task as successful with a null result, because
            // isSuccessful and getResult only test exception for null.
            this.exception = exception;
        }
        flush();
    }

    public void setCanceled() {
        synchronized (lock) {
            if (complete) {
                return;
            }
            complete = true;
            // A canceled task keeps both result and exception null.
            canceled = true;
        }
        flush();
    }

    /** Queues the listener, or tells it at once when the task is already complete. */
    public void addListener(CancelableListener<TResult> listener) {
        synchronized (lock) {
            // The check and the enqueue share one lock hold. A listener is either queued before
            // the setter's flush drains it, or it sees complete and is called once below.
            if (!complete) {
                listeners.add(listener);
                return;
            }
        }
        listener.onComplete(this);
    }

    public void flush() {
        while (true) {
            CancelableListener<TResult> listener;
            synchronized (lock) {
                // Polls under the lock; once complete is set nothing new is queued, so the loop
                // ends at the first null.
                listener = listeners.poll();
            }
            if (listener == null) {
                return;
            }
            listener.onComplete(this);
        }
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(Executor executor, Continuation<TResult, TContinuationResult> continuation) {
        // Returned at once; it completes when the holder's runnable later runs on executor.
        TaskCompletionSource<TContinuationResult> derived = new TaskCompletionSource<>();
        addListener(new TaskCompletionHolder<>(executor, continuation, derived));
        return derived;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWithTask(Executor executor, Continuation<TResult, Task<TContinuationResult>> continuation) {
        TaskCompletionSource<TContinuationResult> derived = new TaskCompletionSource<>();
        addListener(new ContinuationListener<>(executor, continuation, derived));
        return derived;
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        // The wrapper fires on every completion but calls onSuccess only when the task succeeded;
        // failure and cancel are ignored.
        addListener(new CancelableCompleteListener<>(executor, task -> {
            if (task.isSuccessful()) {
                listener.onSuccess(task.getResult());
            }
        }));
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        addListener(new ExecutorFailureListener<>(executor, listener));
        return this;
    }

    @Override
    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        addListener(new CancelableCompleteListener<>(executor, task -> {
            if (task.isCanceled()) {
                listener.onCanceled();
            }
        }));
        return this;
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            // Cancel leaves exception null, so canceled must be tested separately.
            return complete && !canceled && exception == null;
        }
    }

    @Override
    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            // The checks run in order: not complete, then canceled, then failed (wrapped in
            // RuntimeExecutionException). Only after all three does it return the result, which
            // may be null.
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (canceled) {
                throw new CancellationException("Task is already canceled");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }
    }
}
