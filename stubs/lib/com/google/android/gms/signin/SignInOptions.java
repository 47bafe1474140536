// Stand-in for Google Play services' com.google.android.gms.signin.SignInOptions: the options a
// sign-in client is built with; DEFAULT when none are given.
package com.google.android.gms.signin;

public final class SignInOptions {
    public static final SignInOptions DEFAULT = new SignInOptions();
}
