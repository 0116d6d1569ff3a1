package com.bravano.vvportal.customview.commontitlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;

/**
 * The title bar of the store pages: return, the page title, three menu buttons and search. The search
 * button stays disabled until the page knows what to search (setBtnSearchClickable).
 */
public class SuperTitleBar extends LinearLayout implements View.OnClickListener {

    private final TextView returnButton;
    private final TextView titleView;
    private final TextView firstMenuButton;
    private final TextView secondMenuButton;
    private final TextView thirdMenuButton;
    private final TextView searchButton;

    private TitleBarClickListener listener;

    public SuperTitleBar(Context context) {
        this(context, null);
    }

    public SuperTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        returnButton = addButton(this, R.mipmap.btn_title_return, R.string.detail_back, size);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setOnClickListener(this);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        firstMenuButton = addButton(this, R.mipmap.btn_title_menu_first, R.string.sts_15023, size);
        secondMenuButton = addButton(this, R.mipmap.btn_title_menu_second, R.string.personal_message_title, size);
        thirdMenuButton = addButton(this, R.mipmap.btn_title_menu_third, R.string.personal_option_title, size);
        searchButton = addButton(this, R.mipmap.btn_title_search, R.string.bookstore_tab_search, size);
        searchButton.setEnabled(false);
    }

    // a button: its word on its background (the search one greys when disabled)
    public static <T extends LinearLayout & View.OnClickListener> TextView addButton(T bar, int icon, int word, int size) {
        TextView button = new TextView(bar.getContext());
        button.setText(word);
        button.setTextSize(12);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(size * 3 / 4);
        button.setPadding(size / 12, 0, size / 12, 0);
        button.setBackgroundResource(icon);
        button.setOnClickListener(bar);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, size - size / 4);
        params.setMargins(size / 24, 0, size / 24, 0);
        bar.addView(button, params);
        return button;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleClickListener(TitleBarClickListener listener) {
        this.listener = listener;
    }

    public void setBtnSearchClickable(boolean clickable) {
        searchButton.setEnabled(clickable);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        if (v == titleView) {
            listener.onTitleClick();
        } else if (v == returnButton) {
            listener.onReturnClick();
        } else if (v == firstMenuButton) {
            listener.onFirstMenuClick();
        } else if (v == secondMenuButton) {
            listener.onSecondMenuClick();
        } else if (v == thirdMenuButton) {
            listener.onThirdMenuClick();
        } else if (v == searchButton) {
            listener.onSearchClick();
        }
    }
}
