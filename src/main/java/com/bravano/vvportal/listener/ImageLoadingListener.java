package com.bravano.vvportal.listener;

import android.view.View;

// what an image load reports (EmptyImageLoadingListener does nothing on each)
public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view);

    void onLoadingComplete(String imageUri, View view);
}
