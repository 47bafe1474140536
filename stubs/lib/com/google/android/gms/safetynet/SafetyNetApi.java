// Stand-in for Google Play services' com.google.android.gms.safetynet.SafetyNetApi: the
// attestation response type the app reads (getJwsResult). Nothing in this project produces one;
// the attestation server is not stood in.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    interface AttestationResponse {
        String getJwsResult();
    }
}
