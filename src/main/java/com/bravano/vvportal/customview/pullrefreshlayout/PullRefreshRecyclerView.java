/*
 * Concrete pull-to-refresh layout whose list is a new InterceptRecyclerView, which
 * PullRefreshLayout's constructor casts, pads and places under the header.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bravano.vvportal.customview.InterceptRecyclerView;

public class PullRefreshRecyclerView extends PullRefreshLayout {

    public PullRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createRefreshView() {
        InterceptRecyclerView recyclerView = new InterceptRecyclerView(getContext());
        return recyclerView;
    }

}
