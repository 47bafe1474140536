// Stand-in for Google Play services' internal zzbc (obfuscated name kept): one state of a client
// state manager (zzbd). zzag (connected) and zzaj (connecting) are states.
package com.google.android.gms.common.api.internal;

public abstract class zzbc {
}
