/*
 * Rebuilds PresenterSavedState from a parcel and creates typed arrays of it for the Parcelable
 * machinery.
 */
package com.syvanex.view;

import android.os.Parcel;
import android.os.Parcelable;

public final class ViewStateCreator implements Parcelable.ClassLoaderCreator<SavedStateHost.PresenterSavedState> {
    @Override
    public SavedStateHost.PresenterSavedState createFromParcel(Parcel parcel, ClassLoader loader) {
        return new SavedStateHost.PresenterSavedState(parcel, loader);
    }

    @Override
    public SavedStateHost.PresenterSavedState createFromParcel(Parcel parcel) {
        // Used when no class loader is supplied; null is passed on to the constructor in its
        // place.
        return new SavedStateHost.PresenterSavedState(parcel, null);
    }

    @Override
    public SavedStateHost.PresenterSavedState[] newArray(int size) {
        return new SavedStateHost.PresenterSavedState[size];
    }
}
