package com.syvanex.view;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;

public class SearchViewItemListener implements AdapterView.OnItemSelectedListener {
    public final SearchView view;

    public SearchViewItemListener(final SearchView view) {
        this.view = view;
    }
    
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // this.view is the SearchView, not the selected item view passed in; only the position is
        // forwarded.
        this.view.d(position);
    }
    
    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }
}
