/*
 * No-op ImageLoadingListener: its started, failed and complete callbacks all do nothing, so
 * callers can pass it wherever a listener is required but loading events are not needed.
 */
package com.bravano.vvportal.listener;

import android.view.View;


public class EmptyImageLoadingListener implements ImageLoadingListener {
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view) {
    }
}
