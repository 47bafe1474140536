/*
 * Handles the completion of an availability task for the client. While f is locked it fills o with
 * a connection result per API key and settles r. It then either continues the client or stops it
 * and reports r, and finally calls i.signalAll. Nothing is done once n is false.
 */
package com.syvanex.view;

import android.util.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.zzh;
import com.google.android.gms.common.api.internal.zzv;
import com.google.android.gms.common.api.internal.zzw;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Iterator;
import java.util.Map;

public final class AvailabilityCompleteListener implements OnCompleteListener<Map<zzh<?>, String>> {
    public final zzw client;

    public AvailabilityCompleteListener(zzw client, AccessMarker marker) {
        this.client = client;
    }

    @Override
    public final void onComplete(Task<Map<zzh<?>, String>> task) {
        this.client.f.lock();

        try {
            // A cleared n drops the result, and the finally block still unlocks f.
            if(!this.client.n) {
                return;
            }

            if(task.isSuccessful()) {
                this.client.o = new ArrayMap<>(this.client.a.size());
                Iterator iterator = this.client.a.values().iterator();

                while(iterator.hasNext()) {
                    GoogleApi api = (zzv)iterator.next();
                    this.client.o.put(api.zzm(), ConnectionResult.RESULT_SUCCESS);
                }
            } else if(task.getException() instanceof AvailabilityException) {
                AvailabilityException exception = (AvailabilityException)task.getException();
                // With l set, each API's result comes from the exception and is replaced by
                // ConnectionResult(16) when client.a returns true for it; without l, the
                // exception's zzl map is taken whole.
                if(this.client.l) {
                    this.client.o = new ArrayMap<>(this.client.a.size());

                    zzh apiKey;
                    ConnectionResult result;
                    for(Iterator iterator = this.client.a.values().iterator(); iterator.hasNext(); this.client.o.put(apiKey, result)) {
                        zzv api = (zzv)iterator.next();
                        apiKey = api.zzm();
                        result = exception.getConnectionResult(api);
                        if(this.client.a(api, result)) {
                            result = new ConnectionResult(16);
                        }
                    }
                } else {
                    this.client.o = exception.zzl();
                }

                this.client.r = zzw.a(this.client);
            } else {
                task.getException();
                this.client.o = new ArrayMap<>();
                this.client.r = new ConnectionResult(8);
            }

            // Entries in p overwrite same-key entries in o before r is recomputed.
            if(this.client.p != null) {
                this.client.o.putAll(this.client.p);
                this.client.r = zzw.a(this.client);
            }

            // A null r runs zzw.b then zzw.c in that order; otherwise n is cleared, so any later
            // completion returns early, and r goes to e.zzc.
            if(this.client.r == null) {
                zzw.b(this.client);
                zzw.c(this.client);
            } else {
                this.client.n = false;
                this.client.e.zzc(this.client.r);
            }

            this.client.i.signalAll();
        } finally {
            this.client.f.unlock();
        }
    }
}
