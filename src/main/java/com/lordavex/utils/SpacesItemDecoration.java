/*
 * Adds fixed pixel padding to each RecyclerView item's left, right and bottom edges, and adds a
 * top gap only above the item at layout position 0.
 */
package com.lordavex.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int spaceLeft;
    private int spaceRight;
    private int spaceBottom;
    private int spaceTop;

    public SpacesItemDecoration(int spaceLeft, int spaceTop, int spaceRight, int spaceBottom) {
        this.spaceLeft = spaceLeft;
        this.spaceTop = spaceTop;
        this.spaceRight = spaceRight;
        this.spaceBottom = spaceBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spaceLeft;
        outRect.right = spaceRight;
        outRect.bottom = spaceBottom;
        // Giving only the first item a top offset keeps the gap between items at spaceBottom
        // instead of doubling it. With spacing (8,16,8,8), the first item gets 16 above it and
        // every later pair is 8 apart.
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.top = spaceTop;
        }else outRect.top = 0;
    }
}
