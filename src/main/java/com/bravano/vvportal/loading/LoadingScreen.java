package com.bravano.vvportal.loading;

import com.bravano.vvportal.loading.model.LoadingInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells the loading screen (ViewerLoadingActivity) that getting a book ready failed, so it closes with its message.
 */
public class LoadingScreen {

    public static void showError(int bookId) {
        EventBus.getDefault().post(new LoadingInfo(bookId));
    }
}
