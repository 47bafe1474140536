package com.syvanex.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads back AbsSavedState.EMPTY_STATE, which is written as a null parent state; anything else there
 * is an error.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<AbsSavedState> {
    @Override
    public AbsSavedState createFromParcel(Parcel parcel, ClassLoader loader) {
        if (parcel.readParcelable(loader) != null) {
            throw new IllegalStateException("superState must be null");
        }
        return AbsSavedState.EMPTY_STATE;
    }

    @Override
    public AbsSavedState createFromParcel(Parcel parcel) {
        return createFromParcel(parcel, null);
    }

    @Override
    public AbsSavedState[] newArray(int size) {
        return new AbsSavedState[size];
    }
}
