package com.bravano.vvportal.customview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** The vertical list inside a journal page (id rv_journal); PullRefreshLayout reads its scroll position. */
public class JournalInnerView extends RecyclerView {

    public JournalInnerView(Context context) {
        super(context);
    }

    public JournalInnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
