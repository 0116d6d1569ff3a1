package com.bravano.vvportal.listener;

import android.view.View;

import com.bravano.vvportal.fragment.dialog.AlertDialogFragment;

public class EmptyImageLoadingListener implements AlertDialogFragment.AlertDialogListener {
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
