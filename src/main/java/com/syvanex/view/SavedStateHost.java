package com.syvanex.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the saved state of a menu presenter.
 */
public class SavedStateHost {

    /**
     * The presenter's state: the id of the submenu that was open, on top of its parent state.
     */
    public static class PresenterSavedState extends AbsSavedState {
        public static final Parcelable.Creator<PresenterSavedState> CREATOR = new ViewStateCreator();

        public int openSubMenuId;

        public PresenterSavedState(Parcelable superState) {
            super(superState);
        }

        public PresenterSavedState(Parcel parcel, ClassLoader loader) {
            super(parcel, loader);
            this.openSubMenuId = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(openSubMenuId);
        }
    }
}
