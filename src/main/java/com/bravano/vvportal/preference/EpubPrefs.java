/*
 * Keeps the EPUB reader's display settings in a private SharedPreferences file named epubSetting.
 * There is one key per setting, each read with a fixed default and written through its own
 * apply(). The static handle is created when the class is first used, so VVPApplication.instance
 * must exist by then.
 */
package com.bravano.vvportal.preference;

import android.app.Activity;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

public class EpubPrefs {

    private static SharedPreferences prefs = VVPApplication.instance.getSharedPreferences("epubSetting", Activity.MODE_PRIVATE);

    // night mode
    public static boolean isNightMode() {
        return prefs.getBoolean("kEpubNightMode", false);
    }

    public static void setNightMode(boolean nightMode) {
        prefs.edit().putBoolean("kEpubNightMode", nightMode).apply();
    }


    // brightness mode
    public static int getBrightnessMode() {
        // Returns 1 until a mode is saved. Brightness is stored separately under its own key.
        return prefs.getInt("kEpubBrightnessMode", 1);
    }

    public static void setBrightnessMode(int mode) {
        prefs.edit().putInt("kEpubBrightnessMode", mode).apply();
    }

    // brightness
    public static int getBrightness() {
        return prefs.getInt("kEpubBrightness", 68);
    }

    public static void setBrightness(int brightness) {
        prefs.edit().putInt("kEpubBrightness", brightness).apply();
    }

    // page color
    public static String getPageColor() {
        // The colour is kept as a hex string, defaulting to "#f6f5f1". Whatever string the setter
        // receives is stored without checking.
        return prefs.getString("kEpubPageColor", "#f6f5f1");
    }

    public static void setPageColor(String pageCorlor) {
        prefs.edit().putString("kEpubPageColor", pageCorlor).apply();
    }

    // font family
    public static String getFontFamily() {
        // Returns an empty string when no family was ever chosen.
        return prefs.getString("kEpubFontFamily", "");
    }

    public static void setFontFamily(String family) {
        prefs.edit().putString("kEpubFontFamily", family).apply();
    }

    // font size
    public static int getFontSize() {
        return prefs.getInt("kEpubFontSize", 18);
    }

    public static void setFontSize(int size) {
        prefs.edit().putInt("kEpubFontSize", size).apply();
    }

    // font line height
    public static float getFontLineHeight() {
        // Reads as 0.0f when nothing was saved.
        return prefs.getFloat("kEpubFontLineHeight", 0);
    }

    public static void setFontLineHeight(float fontLineHeight) {
        prefs.edit().putFloat("kEpubFontLineHeight", fontLineHeight).apply();
    }

}
