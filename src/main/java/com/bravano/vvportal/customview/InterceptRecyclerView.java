package com.bravano.vvportal.customview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The list of a pull-to-refresh page. While a journal row fills the page (setIntercept(false)) the list
 * leaves the touches to the journal's pager and pages instead of taking them for its own scrolling.
 */
public class InterceptRecyclerView extends RecyclerView {

    private boolean intercept = true;

    public InterceptRecyclerView(Context context) {
        super(context);
    }

    public InterceptRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return intercept && super.onInterceptTouchEvent(e);
    }
}
