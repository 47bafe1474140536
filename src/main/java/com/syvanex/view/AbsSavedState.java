/*
 * Base for parcelable saved state that carries a parent state in superState; EMPTY_STATE stands
 * for no parent state and is stored as null, so writeToParcel writes null and the parcel
 * constructor turns a null read back into EMPTY_STATE.
 */
package com.syvanex.view;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbsSavedState implements Parcelable {
    public static final AbsSavedState EMPTY_STATE = new EmptyState();
    public static final Parcelable.Creator<AbsSavedState> CREATOR = new SavedStateCreator();

    public final Parcelable superState;

    public AbsSavedState(EmptyState emptyState) {
        this.superState = null;
    }

    public AbsSavedState(Parcelable superState) {
        // A null parent is rejected, so a caller with nothing to save passes EMPTY_STATE instead.
        if(superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        } else {
            this.superState = superState == EMPTY_STATE?null: superState;
        }
    }

    public AbsSavedState(Parcel parcel, ClassLoader loader) {
        Parcelable parcelable = parcel.readParcelable(loader);
        this.superState = parcelable != null?parcelable: EMPTY_STATE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.superState, flags);
    }
}
