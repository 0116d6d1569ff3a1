package com.bravano.vvportal.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of a journal row: one journal issue per page (JournalPagerAdapter). */
public class JournalVP extends ViewPager {

    public JournalVP(Context context) {
        super(context);
    }

    public JournalVP(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
