// Stand-in for Google Play services' com.google.android.gms.dynamic.LifecycleDelegate: the object
// lifecycle calls are handed to once it exists.
package com.google.android.gms.dynamic;

import android.app.Activity;
import android.os.Bundle;

public interface LifecycleDelegate {
    void onInflate(Activity activity, Bundle attrs, Bundle savedInstanceState);
}
