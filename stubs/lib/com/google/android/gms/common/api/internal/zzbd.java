// Stand-in for Google Play services' internal zzbd (obfuscated name kept), the client state
// manager: its lock (a), its current state (k) and the callbacks it reports to (o).
package com.google.android.gms.common.api.internal;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class zzbd {
    public final Lock a = new ReentrantLock();
    public zzbc k;
    public final ClientCallbacks o;

    public zzbd(ClientCallbacks o) {
        this.o = o;
    }
}
