package com.privenex.kineticscroll.shared;

import android.content.Context;

/**
 * Draws the theme's list divider between the rows of a RecyclerView, for the given orientation
 * (LinearLayoutManager.VERTICAL or HORIZONTAL).
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
