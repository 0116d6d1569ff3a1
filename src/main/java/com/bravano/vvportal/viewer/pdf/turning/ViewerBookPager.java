package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

/**
 * The left-right reader's pager of page spreads; it stops swiping while it is disabled (a page is zoomed).
 */
public class ViewerBookPager extends ViewPager {

    private PdfViewState bookState;

    public ViewerBookPager(Context context) {
        super(context);
    }

    public ViewerBookPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookState(PdfViewState bookState) {
        this.bookState = bookState;
    }

    private boolean canSwipe() {
        return isEnabled() && (bookState == null || !bookState.isSinglePage);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canSwipe() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSwipe() && super.onTouchEvent(ev);
    }
}
