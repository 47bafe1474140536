// Stand-in for Google Play services' com.google.android.gms.tasks.Task (no jar on Maven Central):
// the members this project calls. com.syvanex.view.TaskCompletionSource is the implementation.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    /** The failure, or null while not complete, on success and when canceled. */
    public abstract Exception getException();

    /** The result; a failed task throws RuntimeExecutionException with the failure as cause. */
    public abstract TResult getResult();

    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener);

    public abstract Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener);
}
