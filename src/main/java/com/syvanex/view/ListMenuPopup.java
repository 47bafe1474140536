package com.syvanex.view;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

/**
 * A drop-down list shown in a PopupWindow below its anchor view. The list is built on the first show.
 */
public class ListMenuPopup {
    public final Context context;
    public final PopupWindow popup;
    public View anchorView;
    public ListAdapter adapter;
    public MenuListView dropDownList;
    /**
     * A modal popup takes focus and stays where it was shown, whatever its anchor does.
     */
    public boolean modal;

    public ListMenuPopup(Context context) {
        this.context = context;
        this.popup = new PopupWindow(context);
    }

    public void show() {
        if (dropDownList == null) {
            dropDownList = new MenuListView(context);
            dropDownList.setAdapter(adapter);
            dropDownList.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
            popup.setContentView(dropDownList);
        }
        popup.setFocusable(modal);
        // A showing popup is moved back under its anchor.
        if (popup.isShowing()) {
            popup.update(anchorView, -1, -1);
        } else {
            popup.showAsDropDown(anchorView);
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
