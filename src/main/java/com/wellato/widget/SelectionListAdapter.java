package com.wellato.widget;

import android.widget.ListAdapter;

/**
 * A list adapter that can mark one position as highlighted.
 */
public interface SelectionListAdapter extends ListAdapter
{
    /**
     * Sets an item into highlighted state
     *
     * @param position The position of the item to be highlighted
     */
    public void setSelected(int position);
}
