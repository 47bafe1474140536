// Stand-in for Google Play services' internal zzv (obfuscated name kept): an API registered with
// a connectionless client (zzw).
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.GoogleApi;

public class zzv<O> extends GoogleApi<O> {
    public zzv(zzh<O> key) {
        super(key);
    }
}
