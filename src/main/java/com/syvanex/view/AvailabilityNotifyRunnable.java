/*
 * A Runnable that, when run, calls cancelAvailabilityErrorNotifications on the client's d field,
 * passing the client's c field.
 */
package com.syvanex.view;

import com.google.android.gms.common.api.internal.zzaj;

public final class AvailabilityNotifyRunnable implements Runnable {

    public final zzaj client;

    public AvailabilityNotifyRunnable(zzaj client) {
        this.client = client;
    }

    @Override
    public final void run() {
        client.d.cancelAvailabilityErrorNotifications(client.c);
    }
}
