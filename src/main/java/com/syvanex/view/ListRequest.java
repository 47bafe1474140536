/*
 * Issues a list request through a GoogleApiClient. When a() receives the client, it casts it to
 * zzx, boxes the ids into a List<Integer> and passes them to zza with the kind, both names and the
 * inherited s.
 */
package com.syvanex.view;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.safetynet.zzk;
import com.google.android.gms.internal.safetynet.zzx;

import java.util.ArrayList;
import java.util.List;

public final class ListRequest extends zzk.f {

    public final int[] ids;
    public final int kind;
    public final String primaryName;
    public final String secondaryName;

	public ListRequest(GoogleApiClient googleApiClient, int[] ids, int kind, String primaryName, String secondaryName) {
        super(googleApiClient);
        this.ids = ids;
        this.kind = kind;
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
	}

	@Override
	public final void a(Api.AnyClient client) {
		zzx safetyNet = (zzx) client;
		final List<Integer> list2 = new ArrayList<Integer>();
		// Boxing keeps the order, e.g. ids {4, 7} become [4, 7]; a null array throws
		// NullPointerException here.
		for (final int n : ids) {
			list2.add(n);
		}
		safetyNet.zza(s, list2, kind, primaryName, secondaryName);
	}

}
