// Stand-in for Google Play services' com.google.android.gms.signin.internal.SignInClientImpl: the
// sign-in client, keeping what it was built with.
package com.google.android.gms.signin.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.SignInOptions;

public class SignInClientImpl implements Api.Client {
    public final Context context;
    public final Looper looper;
    public final boolean requireSignIn;
    public final ClientSettings settings;
    public final SignInOptions options;
    public final GoogleApiClient.ConnectionCallbacks callbacks;
    public final GoogleApiClient.OnConnectionFailedListener listener;

    /**
     * Only keeps its arguments; unlike the real client, it has no connection to a sign-in service
     * and no way to start one.
     */
    public SignInClientImpl(Context context, Looper looper, boolean requireSignIn, ClientSettings settings, SignInOptions options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        this.context = context;
        this.looper = looper;
        this.requireSignIn = requireSignIn;
        this.settings = settings;
        this.options = options;
        this.callbacks = callbacks;
        this.listener = listener;
    }
}
