// Stand-in for Google Play services' internal zzag (obfuscated name kept): the connected state of
// a client state manager (a).
package com.google.android.gms.common.api.internal;

public class zzag extends zzbc {
    public final zzbd a;

    public zzag(zzbd a) {
        this.a = a;
    }
}
