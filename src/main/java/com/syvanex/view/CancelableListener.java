package com.syvanex.view;

import com.google.android.gms.tasks.Task;

/**
 * A listener queued on a TaskCompletionSource: told once when the task completes, unless
 * cancelled first.
 */
public interface CancelableListener<TResult> {

    void onComplete(Task<TResult> task);

    void cancel();
}
