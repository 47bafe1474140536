/*
 * Relays adapter selections to a SearchView by calling its d method with the selected position; a
 * cleared selection does nothing.
 */
package com.syvanex.view;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;

public class SearchViewItemListener implements AdapterView.OnItemSelectedListener {
    public final SearchView searchView;

    public SearchViewItemListener(final SearchView searchView) {
        this.searchView = searchView;
    }
    
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Only the position is forwarded.
        this.searchView.d(position);
    }
    
    /**
     * Left empty, so losing the selection leaves the SearchView unchanged.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }
}
