// Stand-in for Google Play services' internal zzaj (obfuscated name kept): the connecting state,
// holding the context (c) and the availability service (d) that posts error notifications.
package com.google.android.gms.common.api.internal;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public class zzaj extends zzbc {
    public final Context c;
    public final GoogleApiAvailability d;

    public zzaj(Context c, GoogleApiAvailability d) {
        this.c = c;
        this.d = d;
    }
}
