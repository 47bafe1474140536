// Stand-in for the internal callbacks a Play-services client reports its connection outcome to
// (used by zzbd.o and zzw.e): zzb on connected, zzc on failure.
package com.google.android.gms.common.api.internal;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface ClientCallbacks {
    void zzb(Bundle connectionHint);

    void zzc(ConnectionResult result);
}
