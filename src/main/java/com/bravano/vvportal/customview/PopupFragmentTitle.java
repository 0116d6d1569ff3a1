package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.qianhuaz.axvNOY2.R;

/**
 * The title of the pages shown in the login panel (register, forgot password, bind phone): a back button and
 * the page title; the back button goes to OnTitleActionListener.
 */
public class PopupFragmentTitle extends LinearLayout implements View.OnClickListener {

    private final TextView titleView;
    private OnTitleActionListener listener;

    public PopupFragmentTitle(Context context) {
        this(context, null);
    }

    public PopupFragmentTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        SuperTitleBar.addButton(this, R.mipmap.btn_title_return, R.string.detail_back, size);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // keeps the title centred against the back button
        addView(new View(context), new LayoutParams(size, size));
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setPTFLis(OnTitleActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onTitleBackClicked();
    }

    public interface OnTitleActionListener {
        void onTitleBackClicked();
    }
}
