package com.bravano.vvportal.viewer.fragment;

import android.content.Context;
import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.pdf.BookActivity;

/**
 * Base of the PDF reader's fragments (page views and the vertical reader): they run inside BookActivity.
 */
public abstract class ViewerFragment extends BaseFragment {

    protected BookActivity activity;

    @Override
    protected void onAttachContext(Context context) {
        activity = (BookActivity) getActivity();
    }

    /** The reader's page background behind pages that are still loading. */
    protected void initBaseViews(View view) {
        view.setBackgroundColor(getResources().getColor(R.color.viewer_blank_page_color));
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }
}
