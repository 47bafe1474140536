package com.syvanex.view;

import com.google.android.gms.common.api.internal.zzbc;
import com.google.android.gms.common.api.internal.zzbd;

public abstract class GuardedTask {
    public final zzbc client;

    // Runs the task under the state's lock, but only while the state still refers to this task's client.
    public final void runIfCurrent(zzbd clientState) {
        clientState.a.lock();
        try {
            // Identity check: once the state refers to another client, the task is dropped without
            // running.
            if (clientState.k != client) {
                return;
            }
            // Runs with the lock held; the finally block releases it even if execute throws.
            execute();
        } finally {
            clientState.a.unlock();
        }
    }

    public abstract void execute();

    public GuardedTask(zzbc client) {
        this.client = client;
    }
}
