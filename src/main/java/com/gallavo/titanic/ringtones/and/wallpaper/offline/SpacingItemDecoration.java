/*
 * Gives every item of a RecyclerView the same spacing on all four sides, converted once from dp to
 * pixels.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts an even gap, given in dp, around every item of a grid.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public SpacingItemDecoration(Context context, float spacingDp) {
        // Each item gets half the gap on every side, so two neighbours together make the full gap.
        // For example, 8 dp at density 2.0 is 16 px, which is 8 px per side. Outer edges get only
        // the half.
        halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
