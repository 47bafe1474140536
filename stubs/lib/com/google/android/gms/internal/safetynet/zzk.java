// Stand-in for Google Play services' internal SafetyNet API class zzk (obfuscated name kept) and
// its request base f: a request keeps its client and a callback (s) that stores the reply.
package com.google.android.gms.internal.safetynet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.atomic.AtomicReference;

public class zzk {

    public abstract static class f {
        public final GoogleApiClient client;
        public final AtomicReference<String> s = new AtomicReference<>();

        public f(GoogleApiClient client) {
            this.client = client;
        }

        public abstract void a(Api.AnyClient client);
    }
}
