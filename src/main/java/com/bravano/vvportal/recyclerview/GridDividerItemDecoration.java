/*
 * Spaces out the cells of a grid RecyclerView: it reserves a gap to the right of every cell and
 * below every cell that is not on the last row, then draws rectangles into those gaps after the
 * children. getItemOffsets uses getSpanCount and isLastRowOrColumn to find the cells on the final
 * row. The two draw methods paint one strip below and one strip to the right of each visible
 * child, using a fully transparent colour.
 */
package com.bravano.vvportal.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int dividerWidth;
    private final int dividerHeight;

    private final Paint paint;

    /**
     * A resource id of -1 means the matching default is already a pixel size and is used as is.
     * Any other id is read as a dimension resource and converted to whole pixels.
     */
    public GridDividerItemDecoration(Context context, int dividerWidthRes, int dividerWidthDefault, int dividerHeightRes, int dividerHeightDefault) {
        if (dividerWidthRes != -1)
            this.dividerWidth = context.getResources().getDimensionPixelSize(dividerWidthRes);
        else
            this.dividerWidth = dividerWidthDefault;
        if (dividerHeightRes != -1)
            this.dividerHeight = context.getResources().getDimensionPixelSize(dividerHeightRes);
        else
            this.dividerHeight = dividerHeightDefault;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.TRANSPARENT);
    }

    /**
     * Returns -1 for any layout manager that is not a grid or staggered grid. In that case
     * isLastRowOrColumn falls through to false, so every cell gets both gaps.
     */
    private int getSpanCount(RecyclerView parent) {
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    private boolean isLastRowOrColumn(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // Every position at or past the start of the last row counts. With 10 items and 3
            // spans the remainder is 1, the cut-off is 9, and only position 9 qualifies. With 9
            // items the remainder is 0, the cut-off is 6, and positions 6 to 8 qualify.
            int remainder = childCount % spanCount;
            childCount = remainder == 0 ? childCount - spanCount : childCount - remainder;
            if (pos >= childCount)
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                // A vertical staggered grid uses a cut-off of its own: 10 items over 3 spans gives
                // 9, so only position 9 qualifies.
                childCount = childCount - childCount % spanCount;
                if (pos >= childCount)
                    return true;
            } else {
                // In a horizontal staggered grid, a cell qualifies when its position is one less
                // than a multiple of the span count. With 3 spans that is positions 2, 5 and 8.
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanCount = getSpanCount(parent);
        int childCount = parent.getAdapter().getItemCount();
        // Cells on the last row keep only the right gap, so no bottom gap is added after the final
        // row.
        if (isLastRowOrColumn(parent, parent.getChildAdapterPosition(view), spanCount, childCount)) {
            outRect.set(0, 0, dividerWidth, 0);
        } else {
            outRect.set(0, 0, dividerWidth, dividerHeight);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawHorizontalDividers(c, parent);
        drawVerticalDividers(c, parent);
    }

    public void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            final int left = child.getLeft() - params.leftMargin;
            // Extending the strip by dividerWidth also fills the corner where this cell's right
            // gap and bottom gap meet.
            final int right = child.getRight() + params.rightMargin + dividerWidth;
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    public void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin;
            // The strip starts at the child's right margin edge and covers the child's height
            // including its vertical margins.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerWidth;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
