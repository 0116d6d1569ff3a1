package com.bravano.vvportal.epubx.util;

import android.content.Context;

// dp and px for the WebView reader: the pages lay out in CSS pixels (dp), the screen counts px.
public class EpubMetrics {

    public static int toDp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    public static int toPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
