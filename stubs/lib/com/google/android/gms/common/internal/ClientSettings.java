// Stand-in for Google Play services' com.google.android.gms.common.internal.ClientSettings: the
// settings a client is built with (nothing in this project reads them).
package com.google.android.gms.common.internal;

public class ClientSettings {
}
