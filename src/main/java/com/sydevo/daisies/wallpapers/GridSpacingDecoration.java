/*
 * Offsets the cells of a grid so that neighbouring cells are spacing pixels apart and the outer
 * edges get no offset. The dp value is turned into whole pixels once, in the constructor.
 */
package com.sydevo.daisies.wallpapers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Puts the given number of dp between the cells of a grid, none along its outer edges. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(Context context, float dp) {
        // For example, 4 dp at xhdpi (density 2) gives 8 px.
        this.spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The layout manager must be a GridLayoutManager, and every item must take one span, for
        // position % columns to give the column.
        int columns = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int column = position % columns;
        // Each cell gives up the same width in all, so the columns stay equal.
        outRect.left = column * spacing / columns;
        // With 8 px and 3 columns, column 0 gets 0 and 6, column 1 gets 2 and 3, and column 2 gets
        // 5 and 0, so neighbours meet 6 + 2 = 8 and 3 + 5 = 8 px apart.
        outRect.right = spacing - (column + 1) * spacing / columns;
        // The first row gets no top offset, so space is added only between rows.
        if (position >= columns) {
            outRect.top = spacing;
        }
    }
}
