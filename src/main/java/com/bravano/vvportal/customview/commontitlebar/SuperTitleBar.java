package com.bravano.vvportal.customview.commontitlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;

/**
 * The title bar of the store pages: return, the page title, three menu buttons and search. The search
 * button stays disabled until the page knows what to search (setBtnSearchClickable).
 */
public class SuperTitleBar extends LinearLayout implements View.OnClickListener {

    private final ImageView returnButton;
    private final TextView titleView;
    private final ImageView firstMenuButton;
    private final ImageView secondMenuButton;
    private final ImageView thirdMenuButton;
    private final ImageView searchButton;

    private TitleBarClickListener listener;

    public SuperTitleBar(Context context) {
        this(context, null);
    }

    public SuperTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        returnButton = addButton(context, R.mipmap.btn_title_return, size);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setOnClickListener(this);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        firstMenuButton = addButton(context, R.mipmap.btn_title_menu_first, size);
        secondMenuButton = addButton(context, R.mipmap.btn_title_menu_second, size);
        thirdMenuButton = addButton(context, R.mipmap.btn_title_menu_third, size);
        searchButton = addButton(context, R.mipmap.btn_title_search, size);
        searchButton.setEnabled(false);
    }

    private ImageView addButton(Context context, int icon, int size) {
        ImageView button = new ImageView(context);
        button.setImageResource(icon);
        button.setOnClickListener(this);
        addView(button, new LayoutParams(size, size));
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
