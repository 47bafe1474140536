// Stand-in for Google Play services' internal SafetyNet client zzx (obfuscated name kept): it
// forwards a lookup to the SafetyNet service it is bound to and hands the reply to the callback.
package com.google.android.gms.internal.safetynet;

import com.google.android.gms.common.api.Api;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class zzx implements Api.Client {

    /** The service end of the client. */
    public interface Service {
        String lookup(List<Integer> types, int kind, String name, String key);
    }

    public final Service service;

    public zzx(Service service) {
        this.service = service;
    }

    public void zza(AtomicReference<String> callback, List<Integer> types, int kind, String name, String key) {
        callback.set(service.lookup(types, kind, name, key));
    }
}
