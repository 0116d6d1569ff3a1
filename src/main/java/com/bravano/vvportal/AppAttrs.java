package com.bravano.vvportal;

import com.qianhuaz.axvNOY2.R;

// the app's custom view attributes
public final class AppAttrs {

    public static final class PullRefreshStyleable {
        // index 0: customTitlePadding (dimension), 1: paddingSameAsTitle (boolean)
        public static final int[] PullToRefreshRV = R.styleable.PullToRefreshRV;
    }
}
