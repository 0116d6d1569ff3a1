package com.bravano.vvportal.customview.commontitlebar;

/** The buttons of a SuperTitleBar; a page overrides the ones it handles. */
public abstract class TitleBarClickListener {

    public void onTitleClick() {
    }

    public void onReturnClick() {
    }

    public void onFirstMenuClick() {
    }

    public void onSecondMenuClick() {
    }

    public void onThirdMenuClick() {
    }

    public void onSearchClick() {
    }
}
