package com.bravano.vvportal.viewer.epub.turning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.epub.state.EpubState;

/**
 * Epub 阅读器的翻页 ViewPager：手指拖动翻页；跳页动画进行中不接受拖动。
 */
public class ViewerEpubPager extends ViewPager {

    private EpubState bookState;

    public ViewerEpubPager(Context context) {
        super(context);
    }

    public ViewerEpubPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookState(EpubState bookState) {
        this.bookState = bookState;
    }

    private boolean isJumping() {
        return bookState != null && bookState.pageJumping;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !isJumping() && super.onInterceptTouchEvent(ev);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        return !isJumping() && super.onTouchEvent(ev);
    }
}
