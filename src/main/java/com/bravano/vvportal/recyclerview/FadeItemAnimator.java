package com.bravano.vvportal.recyclerview;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Rows fade in when added and out when removed; a row that only changed (a progress or a new page of
 * data) is rebound in place without the cross-fade flicker.
 */
public class FadeItemAnimator extends DefaultItemAnimator {

    public FadeItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
