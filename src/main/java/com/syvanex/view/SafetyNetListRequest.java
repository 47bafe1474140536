package com.syvanex.view;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.safetynet.zzk;
import com.google.android.gms.internal.safetynet.zzx;

import java.util.List;

/**
 * A request that passes the stored types, package name and token to the client, with 1 as the
 * third argument.
 */
public final class SafetyNetListRequest extends zzk.f {
    public final List types;
    public final String packageName;
    public final String token;

    public SafetyNetListRequest(zzk safetyNet, GoogleApiClient client, List types, String packageName, String token) {
        super(client);
        this.types = types;
        this.packageName = packageName;
        this.token = token;
    }

    /**
     * The client passed in must be a zzx, or the cast throws ClassCastException.
     */
    @Override
    public final void a(Api.AnyClient client) {
        ((zzx) client).zza(this.s, this.types, 1, this.packageName, this.token);
    }
}
