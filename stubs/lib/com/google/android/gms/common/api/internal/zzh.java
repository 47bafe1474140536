// Stand-in for Google Play services' internal API key class zzh (obfuscated name kept): it names
// one API in per-API result maps, compared by identity.
package com.google.android.gms.common.api.internal;

public final class zzh<O> {
}
