package com.bravano.vvportal.viewer.epub.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 阅读器窗口亮度（0..255）。
 */
public class BrightnessHelper {

    /** 当前窗口亮度；跟随系统时为 -1。 */
    public static int getBrightness(Activity activity) {
        float value = activity.getWindow().getAttributes().screenBrightness;
        return value < 0 ? -1 : Math.round(value * 255F);
    }

    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = Math.max(1, Math.min(255, brightness)) / 255F;
        activity.getWindow().setAttributes(params);
    }

    public static void applyBrightness(Activity activity, int brightness) {
        setBrightness(activity, brightness);
    }
}
