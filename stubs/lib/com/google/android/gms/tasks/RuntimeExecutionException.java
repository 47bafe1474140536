// Stand-in for Google Play services' com.google.android.gms.tasks.RuntimeExecutionException:
// what Task.getResult() throws for a failed task, with the failure as its cause.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
