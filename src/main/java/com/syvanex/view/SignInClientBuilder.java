/*
 * Builds the sign-in client for Google Play services, using SignInOptions.DEFAULT when no options
 * are given and passing every other argument unchanged to SignInClientImpl.
 */
package com.syvanex.view;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.SignInOptions;
import com.google.android.gms.signin.internal.SignInClientImpl;

public final class SignInClientBuilder extends Api.AbstractClientBuilder {
	@Override
	public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
	   // Null passes the cast and is replaced below; any other non-SignInOptions object throws
	   // ClassCastException.
	   SignInOptions signInOptions = (SignInOptions)options;

	   SignInOptions effectiveOptions;
	   if(signInOptions == null) {
		  effectiveOptions = SignInOptions.DEFAULT;
	   } else {
		  effectiveOptions = signInOptions;
	   }

	   return new SignInClientImpl(context, looper, true, settings, effectiveOptions, callbacks, listener);
	}
 }
