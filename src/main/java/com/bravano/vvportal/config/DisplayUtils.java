/*
 * Reads screen and resource-based display values for layout code, mostly from the Resources held
 * by VVPApplication.instance. Height, width, diagonal and content height all build on
 * getDisplayMetrics2, and content height also subtracts getStatusBarHeight.
 */
package com.bravano.vvportal.config;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DisplayUtils {
    /**
     * Finds the platform's internal status_bar_height dimension id through reflection, then
     * converts it to pixels. Any failure along the way is logged and returns the fixed fallback of
     * 75.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            result = VVPApplication.instance.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
            result = 75;
        }
        return result;
    }

    /**
     * Calls Display.getRealMetrics through reflection to fill the metrics. If the call fails, the
     * returned Point stays at 0,0.
     */
    public static Point getRealScreenSize(WindowManager windowManager) {
        Point size = new Point();
        int width = 0;
        int height = 0;
        Display d = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(d, metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            size.x = width;
            size.y = height;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 获得屏幕高度
     */
    public static int getScreenHeight() {
        return getDisplayMetrics2().heightPixels;
    }

    /**
     * 获得屏幕宽度
     */
    public static int getScreenWidth() {
        return getDisplayMetrics2().widthPixels;
    }

    /**
     * For example, a 1920-pixel height with the 75 fallback status bar gives 1845.
     */
    public static int getContentHeight() {
        return getDisplayMetrics2().heightPixels - getStatusBarHeight();
    }

    /**
     * 是否平板
     */
    public static boolean isPad() {
        return VVPApplication.instance.getResources().getBoolean(R.bool.is_pad);
    }

    /**
     * 是否横屏
     */
    public static boolean isLandscape() {
        return VVPApplication.instance.getResources().getBoolean(R.bool.is_land);
    }

    public static DisplayMetrics getDisplayMetrics2() {
        return VVPApplication.instance.getResources().getDisplayMetrics();
    }

    /**
     * 获得屏幕对角线的长度，单位为英寸
     */
    public static double getScreenDiagonalInches() {
        // Divides pixels by dots per inch on each axis and applies Pythagoras. For example,
        // 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(7.29 + 23.04), about 5.51 inches.
        DisplayMetrics dm = getDisplayMetrics2();
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }
}
