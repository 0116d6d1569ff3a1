package com.bravano.vvportal.epubx.activity.view;

import android.content.Context;
import android.webkit.WebView;

// The hidden WebView in which the reader lays out every chapter once to count the book's pages.
public class ReaderWebView extends WebView {

    public ReaderWebView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }
}
