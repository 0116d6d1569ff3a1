/*
 * Separates the items of a linear RecyclerView by reserving a gap after each item and drawing a
 * transparent rectangle across it once the children are drawn. Which side gets the gap in
 * getItemOffsets, and which draw method onDrawOver calls, both follow the orientation given to the
 * constructor.
 */
package com.bravano.vvportal.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearItemDecoration extends RecyclerView.ItemDecoration {

    private int dividerSize;

    private int orientation;

    private final Paint paint;

    public LinearItemDecoration(Context context, int orientation, int dividerSizeRes, int dividerSizeDefault) {
        // Any value other than the two linear orientations is rejected with
        // IllegalArgumentException when the object is constructed.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请传入正确的参数");
        }

        // -1 means dividerSizeDefault is already in pixels. Otherwise the dimension resource is
        // converted to whole pixels.
        if (dividerSizeRes != -1) {
            this.dividerSize = context.getResources().getDimensionPixelSize(dividerSizeRes);
        } else {
            this.dividerSize = dividerSizeDefault;
        }

        this.orientation = orientation;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.TRANSPARENT);
    }

    private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        // The strips span the parent's width inside its left and right padding. Each sits just
        // below a child's bottom margin and is dividerSize tall.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView view = new RecyclerView(parent.getContext());

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerSize;
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    private void drawVerticalDividers(Canvas c, RecyclerView parent) {
        // The strips span the parent's height inside its top and bottom padding. Each starts at a
        // child's right margin edge and is dividerSize wide.
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerSize;

            c.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // 如果是最后一条item 则不设置边框
        if(orientation == LinearLayoutManager.VERTICAL){
            // In a vertical list every item, the last one included, gets a bottom gap of
            // dividerSize.
            outRect.set(0, 0, 0, dividerSize);
        }else{
            int childAdapterPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            int itemCount = state.getItemCount();
            // With 5 items, positions 0 to 3 get a right gap of dividerSize and position 4 gets
            // none. When the state reports no items, no gap is added at all.
            if(itemCount != 0 && childAdapterPosition != itemCount - 1)
                outRect.set(0, 0, dividerSize, 0);
        }

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The orientation fixed at construction picks the one pass that matches where
        // getItemOffsets put the gaps.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalDividers(c, parent);
        } else {
            drawVerticalDividers(c, parent);
        }
    }
}
