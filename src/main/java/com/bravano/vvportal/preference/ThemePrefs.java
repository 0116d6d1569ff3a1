/*
 * Persists the theme's background colour and login cover URL and pushes them to
 * VVPApplication.instance. saveTheme does this after storing new values, and applyTheme does it
 * from the values already stored. The class also moves per-channel names, stored under keys that
 * begin with page_name, into the database.
 */
package com.bravano.vvportal.preference;

import android.app.Activity;
import android.content.SharedPreferences;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.database.SeriesChannelNameDao;

import java.util.Map;

public final class ThemePrefs {

    private static SharedPreferences prefs = VVPApplication.instance.getSharedPreferences("com.bravano.vvportal.theme", Activity.MODE_PRIVATE);

    //设置存储的APP信息
    public static void applyTheme() {

        //从存储信息取色
        int bgColor = getBgColor();

        // login cover url
        String loginCoverUrl = getLoginCoverUrl();

        VVPApplication.instance.setTheme(bgColor, loginCoverUrl);
    }

    public static void saveTheme(int bgColor, String loginCoverUrl) {
        setBgColor(bgColor);
        setLoginCoverUrl(loginCoverUrl);

        VVPApplication.instance.setTheme(bgColor, loginCoverUrl);
    }

    // bg color
    private static void setBgColor(int color) {
        prefs.edit().putInt("bg_color", color).apply();
    }

    private static int getBgColor() {
        // Until a colour is saved, it comes from the bg_main colour resource.
        return prefs.getInt("bg_color", VVPApplication.instance.getResources().getColor(R.color.bg_main));
    }

    // page name
    public static void migratePageNames(MainDatabase db, int companyId) {
        // A key like "page_name12" yields channel id 12 from the text after the prefix. The name
        // is saved for companyId and the key is then removed, so a later run skips it. A key that
        // is exactly "page_name", or has a non-numeric suffix, throws NumberFormatException out of
        // the loop.
        for (Map.Entry<String, ?> next : prefs.getAll().entrySet()) {
            String key = next.getKey();
            int pageNameLen = "page_name".length();
            if (key.startsWith("page_name")) {
                String pageName = next.getValue().toString();
                SeriesChannelNameDao.saveChannelName(db, Integer.parseInt(key.substring(pageNameLen)), companyId, pageName);
                // 删除旧数据
                prefs.edit().remove(key).apply();
            }
        }
    }

    // login cover url
    private static void setLoginCoverUrl(String url) {
        prefs.edit().putString("login_cover_url", url).apply();
    }

    private static String getLoginCoverUrl() {
        // Returns an empty string when no URL was ever saved.
        return prefs.getString("login_cover_url", "");
    }


}
