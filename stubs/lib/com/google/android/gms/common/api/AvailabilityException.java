// Stand-in for Google Play services' com.google.android.gms.common.api.AvailabilityException:
// a failed availability check carrying the connection result of each API.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zzh;

import java.util.Map;

public class AvailabilityException extends Exception {
    public final Map<zzh<?>, ConnectionResult> results;

    public AvailabilityException(Map<zzh<?>, ConnectionResult> results) {
        this.results = results;
    }

    public ConnectionResult getConnectionResult(GoogleApi<?> api) {
        return results.get(api.zzm());
    }

    public Map<zzh<?>, ConnectionResult> zzl() {
        return results;
    }
}
