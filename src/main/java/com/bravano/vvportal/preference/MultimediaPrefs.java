/*
 * Stores media playback settings in a private SharedPreferences file: an audio repeat mode that
 * defaults to 1 and a subtitle flag that defaults to true.
 */
package com.bravano.vvportal.preference;

import android.app.Activity;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

public final class MultimediaPrefs {

    private static SharedPreferences prefs = VVPApplication.instance.getSharedPreferences("com.bravano.vvportal.multimedia", Activity.MODE_PRIVATE);

    // audio repeat mode
    public static void setAudioRepeatMode(int mode) {
        prefs.edit().putInt("audio_repeat_mode", mode).apply();
    }

    public static int getAudioRepeatMode() {
        return prefs.getInt("audio_repeat_mode", 1);
    }

    // subtitle enable
    public static void setSubtitleEnable(boolean subtitleEnable) {
        prefs.edit().putBoolean("subtitle_enable", subtitleEnable).apply();
    }

    public static boolean isSubtitleEnable() {
        return prefs.getBoolean("subtitle_enable", true);
    }

    /**
     * Writes the same subtitle_enable key as setSubtitleEnable, so each setter and getter pair
     * sees the values the other pair stored.
     */
    public static void setSubtitleEnable2(boolean isSubtitle) {
        prefs.edit().putBoolean("subtitle_enable", isSubtitle).apply();
    }

    public static boolean isSubtitleEnable2() {
        return prefs.getBoolean("subtitle_enable", true);
    }
}
