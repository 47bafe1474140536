// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApi: an API whose
// key (zzm()) names it in per-API result maps.
package com.google.android.gms.common.api;

import com.google.android.gms.common.api.internal.zzh;

public class GoogleApi<O> {
    public final zzh<O> key;

    public GoogleApi(zzh<O> key) {
        this.key = key;
    }

    public zzh<O> zzm() {
        return key;
    }
}
