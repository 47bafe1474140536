/*
 * Round-trips a two-level chain of PresenterSavedState through a Parcel. It checks that each
 * level's openSubMenuId comes back, with EMPTY_STATE as the same object at the bottom, and that
 * EMPTY_STATE written alone reads back as itself.
 */
package com.syvanex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbsSavedStateTest {

    @Test
    public void nestedStatesReadBackWithEmptyStateAsTheInnermostParent() {
        SavedStateHost.PresenterSavedState inner = new SavedStateHost.PresenterSavedState(AbsSavedState.EMPTY_STATE);
        inner.openSubMenuId = 3;
        SavedStateHost.PresenterSavedState outer = new SavedStateHost.PresenterSavedState(inner);
        outer.openSubMenuId = 9;
        Parcel parcel = Parcel.obtain();
        outer.writeToParcel(parcel, 0);
        // Rewinds the parcel, or reading would start past the written data.
        parcel.setDataPosition(0);

        // Reads the outer level, which rebuilds its parent chain from the same parcel.
        SavedStateHost.PresenterSavedState read = new ViewStateCreator().createFromParcel(parcel, getClass().getClassLoader());
        assertEquals(9, read.openSubMenuId);
        SavedStateHost.PresenterSavedState parent = (SavedStateHost.PresenterSavedState) read.superState;
        assertEquals(3, parent.openSubMenuId);
        // assertSame checks identity: the sentinel is restored, not an equal copy.
        assertSame(AbsSavedState.EMPTY_STATE, parent.superState);

        // EMPTY_STATE itself is written as a null parent and reads back as the same sentinel.
        parcel = Parcel.obtain();
        // A fresh parcel, so the sentinel is read alone and not after the earlier chain.
        AbsSavedState.EMPTY_STATE.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertSame(AbsSavedState.EMPTY_STATE, AbsSavedState.CREATOR.createFromParcel(parcel));
    }
}
