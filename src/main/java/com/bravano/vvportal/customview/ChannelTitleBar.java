package com.bravano.vvportal.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;

/**
 * The title line above a channel row: the channel's name, its second name and, when the row holds more
 * items than it shows, a "more" button.
 */
public class ChannelTitleBar extends LinearLayout {

    public interface OnMoreClickListener {
        void onMoreClick();
    }

    private final TextView titleView;
    private final TextView secondaryView;
    private final TextView moreView;

    public ChannelTitleBar(Context context) {
        this(context, null);
    }

    public ChannelTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(16);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        secondaryView = new TextView(context);
        secondaryView.setPadding((int) (8 * getResources().getDisplayMetrics().density), 0, 0, 0);
        addView(secondaryView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        moreView = new TextView(context);
        moreView.setText(R.string.store_channel_more);
        moreView.setVisibility(GONE);
        addView(moreView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setChannelTitleMoreClickListener(OnMoreClickListener listener) {
        moreView.setOnClickListener(listener == null ? null : v -> listener.onMoreClick());
    }

    /** Shows the titles (the bar is hidden when both are empty) and the "more" button when showMore. */
    public void setTitles(String title, String secondary, boolean showMore) {
        titleView.setText(title);
        secondaryView.setText(secondary);
        moreView.setVisibility(showMore ? VISIBLE : GONE);
        setVisibility(TextUtils.isEmpty(title) && TextUtils.isEmpty(secondary) && !showMore ? GONE : VISIBLE);
    }
}
