/*
 * Selection listener for the drop-down list of a ListMenuPopup. A real selection makes the list's
 * selection visible again, and an empty selection is ignored.
 */
package com.syvanex.view;

import android.view.View;
import android.widget.AdapterView;

public class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public final ListMenuPopup owner;

    public SpinnerItemSelectedListener(ListMenuPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position -1 means no valid item, so the selection stays hidden.
        if (position != -1) {
            MenuListView list = this.owner.dropDownList;
            // The drop-down list can be null, for example before the popup has shown.
            if (list != null) {
                list.setListSelectionHidden(false);
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
