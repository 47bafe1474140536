// Stand-in for Google Play services' internal zzw (obfuscated name kept), a connectionless client:
// its APIs (a), callbacks (e), lock (f) and condition (i), and the per-API results (o, with
// overrides p) with the overall result r. Failures of optional APIs do not block (code 16).
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class zzw {
    public static final int API_UNAVAILABLE = 16;

    public final Map<zzh<?>, zzv<?>> a = new LinkedHashMap<>();
    public final ClientCallbacks e;
    public final Lock f;
    public final Condition i;
    /** Whether failures of optional APIs are taken one API at a time. */
    public boolean l;
    /** Whether an availability check is pending. */
    public boolean n;
    public Map<zzh<?>, ConnectionResult> o;
    public Map<zzh<?>, ConnectionResult> p;
    public ConnectionResult r;

    public final Set<zzh<?>> optional = new HashSet<>();
    public final Queue<Runnable> queued = new ArrayDeque<>();
    public boolean connected;

    public zzw(Lock f, ClientCallbacks e) {
        this.f = f;
        this.e = e;
        this.i = f.newCondition();
    }

    /** The first blocking failure in o, or null when every API is usable. */
    public static ConnectionResult a(zzw client) {
        for (ConnectionResult result : client.o.values()) {
            if (!result.isSuccess() && result.getErrorCode() != API_UNAVAILABLE) {
                return result;
            }
        }
        return null;
    }

    /** Marks the client connected and reports it. */
    public static void b(zzw client) {
        client.connected = true;
        client.e.zzb(null);
    }

    /** Runs the calls queued while connecting. */
    public static void c(zzw client) {
        Runnable call;
        while ((call = client.queued.poll()) != null) {
            call.run();
        }
    }

    /** Whether this failure of the API should not block the client. */
    public boolean a(zzv<?> api, ConnectionResult result) {
        return !result.isSuccess() && optional.contains(api.zzm());
    }
}
