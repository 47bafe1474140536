/*
 * A GuardedTask that passes its client to the superclass and, in execute, calls zzb with null on
 * an object reached through the stored zzag.
 */
package com.syvanex.view;

import com.google.android.gms.common.api.internal.zzag;
import com.google.android.gms.common.api.internal.zzbc;

public final class ApiAvailabilityTask extends GuardedTask {

    public final zzag apiManager;

    @Override
    public final void execute() {
        apiManager.a.o.zzb(null);
    }

    public ApiAvailabilityTask(zzag apiManager, zzbc client) {
        super(client);
        this.apiManager = apiManager;
    }
}
