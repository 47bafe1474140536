package com.syvanex.view;

import android.content.Context;
import android.widget.ListView;

/**
 * The list inside a ListMenuPopup. While its selection is hidden it behaves as in touch mode, so no
 * selected row is drawn.
 */
public class MenuListView extends ListView {
    public boolean listSelectionHidden;

    public MenuListView(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
        this.listSelectionHidden = hidden;
    }

    @Override
    public boolean isInTouchMode() {
        return listSelectionHidden || super.isInTouchMode();
    }
}
