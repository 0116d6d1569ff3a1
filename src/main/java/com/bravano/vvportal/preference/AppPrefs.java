/*
 * Persists app-wide settings in one private SharedPreferences file and mirrors some of them into
 * VVPApplication.instance. Most members are getter and setter pairs on a single key, where the
 * default is supplied at read time and each write uses its own editor and apply(). The grouped
 * methods link the store to the application object. saveAppConfig and saveAppIdentity write values
 * and then push them to the application. applyAppInfo and applyAppIdentity read the stored values
 * back and push those, so they deliver only defaults until a save has stored something.
 */
package com.bravano.vvportal.preference;

import android.app.Activity;
import android.content.SharedPreferences;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;

public final class AppPrefs {

    /**
     * This is set when the class is first used, so VVPApplication.instance must already exist by
     * then. Every method here shares this one file.
     */
    private static SharedPreferences prefs = VVPApplication.instance.getSharedPreferences("com.bravano.vvportal", Activity.MODE_PRIVATE);

    // app stop time
    public static long getAppStopTime() {
        // With nothing stored this returns the current time in epoch seconds, so an unset value
        // reads as now rather than 0. For example, 5000 ms gives 5.
        return prefs.getLong("app_stop_time", System.currentTimeMillis() / 1000);
    }

    // statistic send time
    public static long getStatisticSendTime() {
        // Uses the same current-time-in-seconds fallback as getAppStopTime.
        return prefs.getLong("statistic_send_time", System.currentTimeMillis() / 1000);
    }

    // statistic send count
    public static int getStatisticSendCount() {
        return prefs.getInt("statistic_send_count", 0);
    }

    // last click time
    public static long getLastClickTime() {
        return prefs.getLong("last_click_time", 0);
    }

    // market flag
    public static String getMarketFlag() {
        // Returns null, not an empty string, when no flag was ever saved, so callers must check
        // for null.
        return prefs.getString("market_flag", null);
    }

    // request ssl
    public static boolean isRequestSsl() {
        // Defaults to true. disableRequestSsl is the only method here that writes this key, and it
        // only writes false, so once disabled it stays off.
        return prefs.getBoolean("request_ssl", true);
    }

    // disable request ssl
    public static void disableRequestSsl() {
        prefs.edit().putBoolean("request_ssl", false).apply();
    }

    // last src version
    public static String getLastSrcVersion() {
        return prefs.getString("last_src_version", "");
    }

    // is not version 2.2
    public static boolean isNotVersion2_2() {
        return prefs.getBoolean("is_not_version_2_2", false);
    }

    // company time
    public static long getCompanyTime() {
        return prefs.getLong("company_time", 0);
    }

    // company info
    public static String[] getCompanyInfo() {
        // The order is fixed as 0 name, 1 logo, 2 tel, 3 mail, matching the arguments of
        // saveCompanyInfo. Each unset entry is an empty string.
        String[] info = new String[4];
        info[0] = prefs.getString("company_name", "");
        info[1] = prefs.getString("company_logo", "");
        info[2] = prefs.getString("company_tel", "");
        info[3] = prefs.getString("company_mail", "");
        return info;
    }

    //设置存储的APP信息
    public static void applyAppInfo() {
        // Reads every stored app setting, falling back to its default where unset. It passes them
        // to setAppInfo in the same parameter order saveAppConfig uses, so the application gets
        // back what the last saveAppConfig stored.
        int appType = getAppType();

        int scanShowState = getScanShowState();

        int msgShowState = getMsgShowState();

        int loginPageState = getLoginPageState();

        int categoryType = getCategoryType();

        String forceUpdateVersion = getForceUpdateVersion();
        String suggestUpdateVersion = getSuggestUpdateVersion();
        int updateFlag = getUpdateFlag();
        String updateUrl = getUpdateUrl();

        int searchStatus = getSearchStatus();
        String searchText = getSearchText();

        int webOpenStatus = getWebOpenStatus();
        String appHtmlDomain = getAppHtmlDomain();

        int relOtherAppId = getRelOtherAppId();
        int relOtherPageId = getRelOtherPageId();

        int appChannelStatus = getAppChannelStatus();
        int relOtherCompanyId = getRelOtherCompanyId();

        int wxAutoRegister = getWxAutoRegister();

        VVPApplication.instance.setAppInfo(appType, scanShowState, msgShowState, loginPageState, categoryType,
                forceUpdateVersion, suggestUpdateVersion, updateFlag, updateUrl,
                searchStatus, searchText,
                webOpenStatus, appHtmlDomain,
                relOtherAppId, relOtherPageId, appChannelStatus, relOtherCompanyId,
                wxAutoRegister);
    }

    // 设置app类型
    public static void applyAppType(int appType) {
        // Stores the value first and then updates the application, so the two agree once the call
        // returns.
        setAppType(appType);
        VVPApplication.instance.setAppType(appType);
    }

    // 设置app默认分类显示方式
    public static void applyDefaultCategory(int category) {
        category = 2;
        setCategoryType(category);
        // keep the in-memory value in sync
        VVPApplication.instance.appInfo.categoryType = category;
    }

    // pass the stored 'app_is' and 'app_ts' to the application
    public static void applyAppIdentity(){
        // Both values are empty strings when saveAppIdentity has never run.
        String appIs = getAppIs();
        String appTs = getAppTs();
        VVPApplication.instance.setAppIdentity(appIs, appTs);
    }

    private static String getAppIs() {
        return prefs.getString("app_is", "");
    }

    private static String getAppTs() {
        return prefs.getString("app_ts", "");
    }

    // get app type
    private static int getAppType() {
        // These private getters give the defaults applyAppInfo uses before saveAppConfig has
        // stored anything. App type is 3, the show states are 1, and the rel ids and wx auto
        // register are -1.
        return prefs.getInt("app_type", 3);
    }

    // get scan show state
    private static int getScanShowState() {
        return prefs.getInt("scan_show_state", 1);
    }

    // get msg show state
    private static int getMsgShowState() {
        return prefs.getInt("msg_show_state", 1);
    }

    // get login page state
    private static int getLoginPageState() {
        return prefs.getInt("login_page_state", 1);
    }

    // get category type
    private static int getCategoryType() {
        return prefs.getInt("category_type", 1);
    }

    // get force update version
    private static String getForceUpdateVersion() {
        // The default is the string "-1", not a number, because versions are kept as text.
        return prefs.getString("force_update_version", "-1");
    }

    // get suggest update version
    private static String getSuggestUpdateVersion() {
        return prefs.getString("suggest_update_version", "-1");
    }

    // get wx auto register
    private static int getWxAutoRegister() {
        return prefs.getInt("wx_auto_register", -1);
    }

    // rel other app id
    private static int getRelOtherAppId() {
        return prefs.getInt("rel_other_app_id", -1);
    }

    // rel other page id
    private static int getRelOtherPageId() {
        return prefs.getInt("rel_other_page_id", -1);
    }

    // get app channel status
    private static int getAppChannelStatus() {
        // Defaults to 0, unlike the rel ids beside it, which default to -1.
        return prefs.getInt("app_channel_status", 0);
    }

    // 支付方式
    public static int getPayMethodIndex() {
        return prefs.getInt("pay_method_index", 0);
    }

    public static void setPayMethodIndex(int payMethodIndex) {
        prefs.edit().putInt("pay_method_index", payMethodIndex).apply();
    }

    // book background
    public static void setBookBackground(int status, int shelf, int childId) {
        // Encodes the three ints as one underscore-joined string, so (1, 0, 5) becomes "1_0_5" and
        // getBookBackground splits it back. Negative values still round-trip because '-' is not
        // the separator.
        String setting = String.valueOf(status) + "_" + String.valueOf(shelf) + "_" + String.valueOf(childId);
        prefs.edit().putString("book_background_str", setting).apply();
    }

    // get book background
    public static int[] getBookBackground() {
        // An unset value is "", which split turns into a single empty part.
        String[] bgStr = prefs.getString("book_background_str", "").split("_");
        int[] bgInt = null;
        try {
            // Any count of parts other than exactly three leaves the result null, including the
            // unset case.
            if(bgStr.length == 3) {
                bgInt = new int[3];
                for (int i = 0; i < bgStr.length; i++) {
                    // If a part is not an int, the exception is caught and logged and the array
                    // already created is returned. It holds the parts parsed so far with zeros
                    // after, so "1_x_3" gives {1, 0, 0}.
                    bgInt[i] = Integer.parseInt(bgStr[i]);
                }
            }
        } catch (NumberFormatException e) {
            ErrorLogger.logError(e);
        }
        return bgInt;
    }

    // save app config
    public static void saveAppConfig(int appType, int scanShowState, int msgShowState, int loginPageState, int categoryType,
                                     String forceUpdateVersion, String suggestUpdateVersion,
                                     int updateFlag, String updateUrl,
                                     int searchStatus, String searchText,
                                     int webOpenStatus, String appHtmlDomain,
                                     int relOtherAppId, int relOtherPageId,
                                     int appChannelStatus, int relOtherCompanyId,
                                     int wxAutoRegister) {
        // Each setter commits its own key through its own apply, so the group is not written as
        // one atomic edit. The application is updated only after all the writes have been queued.
        setWxAutoRegister(wxAutoRegister);
        setAppType(appType);
        setScanShowState(scanShowState);
        setMsgShowState(msgShowState);
        setLoginPageState(loginPageState);
        setCategoryType(categoryType);

        saveUpdateVersions(forceUpdateVersion, suggestUpdateVersion);
        setUpdateFlag(updateFlag);
        setUpdateUrl(updateUrl);

        saveSearchState(searchStatus, searchText);

        setWebOpenStatus(webOpenStatus);
        setAppHtmlDomain(appHtmlDomain);

        setRelOtherAppId(relOtherAppId);
        setRelOtherPageId(relOtherPageId);

        setAppChannelStatus(appChannelStatus);
        setRelOtherCompanyId(relOtherCompanyId);

        VVPApplication.instance.setAppInfo(appType, scanShowState, msgShowState, loginPageState, categoryType,
                forceUpdateVersion, suggestUpdateVersion,
                updateFlag, updateUrl,
                searchStatus, searchText,
                webOpenStatus, appHtmlDomain,
                relOtherAppId, relOtherPageId, appChannelStatus, relOtherCompanyId,
                wxAutoRegister);
    }

    public static void setMsgTime(int loginUserId, long t) {
        // The key is the prefix plus the user id, so user 42 uses "msg_time42" and each login
        // keeps its own time.
        prefs.edit().putLong("msg_time" + loginUserId, t).apply();
    }

    public static long getMsgTime(int loginUserId) {
        // Returns 0 when this user has no stored time.
        return prefs.getLong("msg_time" + loginUserId, 0L);
    }
    //search part
    private static void saveSearchState(int status, String text) {
        // Status and text go through two separate editors, each with its own apply.
        prefs.edit().putInt("search_status", status).apply();
        prefs.edit().putString("search_text", text).apply();
    }

    public static long getAppInfoTime() {
        // Returns 0 when never set, unlike the time getters above, which fall back to the current
        // time.
        return prefs.getLong("get_app_info_time", 0);
    }

    public static void setAppInfoTime(long t) {
        prefs.edit().putLong("get_app_info_time", t).apply();
    }

    // page rec name
    public static void setPageRecName(String pageRecName) {
        prefs.edit().putString("page_rec_name", pageRecName).apply();
    }

    public static String getPageRecName() {
        // The default is read from the string resource on every call, so it follows the current
        // configuration until a name is saved.
        return prefs.getString("page_rec_name", VVPApplication.instance.getString(R.string.sts_19012));
    }

    /**
     * 保存app_is与app_ts
     */
    public static void saveAppIdentity(String appIs, String appTs) {
        // Writes both keys before notifying the application, the same values applyAppIdentity
        // later reads back.
        setAppIs(appIs);
        setAppTs(appTs);
        VVPApplication.instance.setAppIdentity(appIs,appTs);
    }
    // company info
    public static void saveCompanyInfo(String companyName, String companyLogo, String companyTel, String companyMail) {
        // Uses one editor and one apply, so all four fields are committed together, unlike the
        // single-key setters.
        prefs.edit().putString("company_name", companyName).putString("company_logo", companyLogo)
                .putString("company_tel", companyTel).putString("company_mail", companyMail).apply();
    }

    // open type show force
    public static void setOpenTypeShowForce(boolean show) {
        prefs.edit().putBoolean("open_type_show_force", show).apply();
    }

    public static boolean getOpenTypeShowForce() {
        return prefs.getBoolean("open_type_show_force", false);
    }
    // get 'rel other company id'
    private static int getRelOtherCompanyId() {
        return prefs.getInt("rel_other_company_id", -1);
    }
    // get 'app html domain'
    private static String getAppHtmlDomain() {
        // Returns null when unset, like getMarketFlag, so callers must check for null.
        return prefs.getString("app_html_domain", null);
    }
    // get "webOpenStatus"
    private static int getWebOpenStatus() {
        // Defaults to 1 when saveAppConfig has never stored a status.
        return prefs.getInt("web_open_status", 1);
    }
    // get "searchStatus"
    private static int getSearchStatus() {
        // Defaults to 1, while the matching text defaults to an empty string.
        return prefs.getInt("search_status", 1);
    }
    // get "searchText"
    private static String getSearchText() {
        return prefs.getString("search_text", "");
    }
    // get update flag
    private static int getUpdateFlag() {
        return prefs.getInt("update_flag", 0);
    }
    // get 'update url'
    private static String getUpdateUrl() {
        return prefs.getString("update_url", "");
    }

    // version_2_19_stuff
    public static int getVersion219Stuff() {
        return prefs.getInt("version_2_19_stuff", 0);
    }

    public static void setVersion219Stuff(int version219Stuff) {
        prefs.edit().putInt("version_2_19_stuff", version219Stuff).apply();
    }

    // page dis name
    public static void setPageDisName(String pageDisName) {
        prefs.edit().putString("page_dis_name", pageDisName).apply();
    }

    public static String getPageDisName() {
        return prefs.getString("page_dis_name", VVPApplication.instance.getString(R.string.sts_19023));
    }

    // save update versions
    private static void saveUpdateVersions(String forceUpdateVersion, String suggestUpdateVersion) {
        // The two versions are written through separate editors.
        prefs.edit().putString("force_update_version", forceUpdateVersion).apply();
        prefs.edit().putString("suggest_update_version", suggestUpdateVersion).apply();
    }

    public static void setNotVersion2_2(boolean notVersion2_2) {
        prefs.edit().putBoolean("is_not_version_2_2", notVersion2_2).apply();
    }

    // server time
    public static void setServerTime(long t) {
        prefs.edit().putLong("server_time", t).apply();
    }

    public static long getServerTime() {
        // Falls back to the current time in seconds, like the other time getters.
        return prefs.getLong("server_time", System.currentTimeMillis() / 1000);
    }

    // mobile network state
    public static void setMobileNetworkState(int state) {
        prefs.edit().putInt("mobile_network_state", state).apply();
    }

    public static int getMobileNetworkState() {
        // Returns 2 when no state was ever stored.
        return prefs.getInt("mobile_network_state", 2);
    }

    // app start time
    public static void setAppStartTime(long t) {
        prefs.edit().putLong("app_start_time", t).apply();
    }

    public static long getAppStartTime() {
        // Falls back to the current time in seconds, so an unset start time reads as now.
        return prefs.getLong("app_start_time", System.currentTimeMillis() / 1000);
    }

    // page bs name
    public static void setPageBsName(String pageBsName) {
        prefs.edit().putString("page_bs_name", pageBsName).apply();
    }

    public static String getPageBsName() {
        // The default comes from a string resource and is resolved on each call.
        return prefs.getString("page_bs_name", VVPApplication.instance.getString(R.string.sts_19007));
    }

    // app enabled
    public static boolean isAppEnabled() {
        // Stays false until enableApp runs. Nothing in this class writes false back.
        return prefs.getBoolean("app_enable", false);
    }

    // enable app
    public static void enableApp() {
        prefs.edit().putBoolean("app_enable", true).apply();
    }

    // seq
    public static void setSeq(int seq) {
        prefs.edit().putInt("seq", seq).apply();
    }

    public static int getSeq() {
        return prefs.getInt("seq", 0);
    }

    // app stop time
    public static void setAppStopTime(long t) {
        prefs.edit().putLong("app_stop_time", t).apply();
    }

    // page per name
    public static void setPagePerName(String pagePerName) {
        prefs.edit().putString("page_per_name", pagePerName).apply();
    }

    public static String getPagePerName() {
        // The default comes from a string resource and is resolved on each call.
        return prefs.getString("page_per_name", VVPApplication.instance.getString(R.string.sts_15023));
    }

    // device default orientation
    public static void setDeviceDefaultOrientation(int orientation) {
        prefs.edit().putInt("device_default_orientation", orientation).apply();
    }

    public static int getDeviceDefaultOrientation() {
        return prefs.getInt("device_default_orientation", 0);
    }

    // statistic send time
    public static void setStatisticSendTime(long t) {
        prefs.edit().putLong("statistic_send_time", t).apply();
    }

    // shown update dialog version
    public static void setShownUpdateDialogVersion(String v) {
        prefs.edit().putString("shown_update_dialog_version", v).apply();
    }

    public static String getShownUpdateDialogVersion() {
        return prefs.getString("shown_update_dialog_version", "");
    }

    // shown update dialog local version
    public static void setShownUpdateDialogLocalVersion(String v) {
        prefs.edit().putString("shown_update_dialog_local_version", v).apply();
    }

    public static String getShownUpdateDialogLocalVersion() {
        return prefs.getString("shown_update_dialog_local_version", "");
    }

    // book menu info
    public static boolean isBookMenuInfo() {
        // Stays false until setBookMenuInfoShown stores true. No method here clears it.
        return prefs.getBoolean("book_menu_info", false);
    }

    public static void setBookMenuInfoShown() {
        prefs.edit().putBoolean("book_menu_info", true).apply();
    }

    // package page
    public static void setPackagePage(int page) {
        prefs.edit().putInt("package_page", page).apply();
    }

    public static int getPackagePage() {
        return prefs.getInt("package_page", 0);
    }

    // the book opened last: {bookId, itemType, time in seconds}
    public static int[] getLastOpenBook() {
        // The order is {id, type, time}. An id and type of -1 with a time of 0 mean nothing was
        // saved.
        return new int[]{prefs.getInt("last_open_book_id", -1), prefs.getInt("last_open_book_type", -1),
                prefs.getInt("last_open_book_time", 0)};
    }

    public static void saveLastOpenBook(int bookId, int itemType, int time) {
        // All three keys go in one editor, so they are committed together.
        prefs.edit().putInt("last_open_book_id", bookId).putInt("last_open_book_type", itemType)
                .putInt("last_open_book_time", time).apply();
    }

    // last click time
    public static void setLastClickTime(long time) {
        prefs.edit().putLong("last_click_time", time).apply();
    }

    // viewer menu page
    public static void setViewerMenuPage(int page) {
        prefs.edit().putInt("viewer_menu_page", page).apply();
    }

    public static int getViewerMenuPage(int pageSize) {

        // The caller's pageSize is the fallback when no page was saved, unlike the epub variant,
        // which falls back to 0.
        return prefs.getInt("viewer_menu_page", pageSize);
    }

    // viewer epub menu page
    public static void setViewerEpubMenuPage(int page) {
        prefs.edit().putInt("viewer_epub_menu_page", page).apply();
    }

    public static int getViewerEpubMenuPage() {
        return prefs.getInt("viewer_epub_menu_page", 0);
    }

    // market flag
    public static void setMarketFlag(String marketFlag) {
        prefs.edit().putString("market_flag", marketFlag).apply();
    }

    // statistic send count
    public static void setStatisticSendCount(int count) {
        prefs.edit().putInt("statistic_send_count", count).apply();
    }

    // old version
    public static String getOldVersion() {
        // Falls back to the running app's version, or to an empty string when that version is
        // null.
        return prefs.getString("old_version", VVPApplication.instance.appInfo.appVersion == null ? "" : VVPApplication.instance.appInfo.appVersion);
    }

    public static void setOldVersion(String oldVersion) {
        prefs.edit().putString("old_version", oldVersion).apply();
    }

    // cur version
    public static String getCurVersion() {
        // Returns null when never saved, so callers must check for null.
        return prefs.getString("cur_version", null);
    }

    public static void setCurVersion(String curVersion) {
        prefs.edit().putString("cur_version", curVersion).apply();
    }

    // set last src version
    public static void setLastSrcVersion(String lastSrcVersion) {
        prefs.edit().putString("last_src_version", lastSrcVersion).apply();
    }

    // set company time
    public static void setCompanyTime(long time) {
        prefs.edit().putLong("company_time", time).apply();
    }

    // app_is
    private static void setAppIs(String appIs) {
        prefs.edit().putString("app_is", appIs).apply();
    }

    // app_ts
    private static void setAppTs(String appTs) {
        prefs.edit().putString("app_ts", appTs).apply();
    }

    // app_type
    private static void setAppType(int appType) {
        prefs.edit().putInt("app_type", appType).apply();
    }

    // set scan show state
    private static void setScanShowState(int state) {
        prefs.edit().putInt("scan_show_state", state).apply();
    }

    // set msg show state
    private static void setMsgShowState(int state) {
        prefs.edit().putInt("msg_show_state", state).apply();
    }

    // set login page state
    private static void setLoginPageState(int state) {
        prefs.edit().putInt("login_page_state", state).apply();
    }

    // set category type (always stores 2)
    private static void setCategoryType(int categoryType) {
        prefs.edit().putInt("category_type", 2).apply();
    }

    // wx auto register
    private static void setWxAutoRegister(int wxAutoRegister) {
        prefs.edit().putInt("wx_auto_register", wxAutoRegister).apply();
    }

    // rel other app id
    private static void setRelOtherAppId(int relOtherAppId) {
        prefs.edit().putInt("rel_other_app_id", relOtherAppId).apply();
    }

    // rel other page id
    private static void setRelOtherPageId(int relOtherPageId) {
        prefs.edit().putInt("rel_other_page_id", relOtherPageId).apply();
    }

    // app channel status
    private static void setAppChannelStatus(int appChannelStatus) {
        prefs.edit().putInt("app_channel_status", appChannelStatus).apply();
    }

    // update flag
    private static void setUpdateFlag(int updateFlag) {
        prefs.edit().putInt("update_flag", updateFlag).apply();
    }

    // update url
    private static void setUpdateUrl(String updateUrl) {
        prefs.edit().putString("update_url", updateUrl).apply();
    }

    // rel other company id
    private static void setRelOtherCompanyId(int relOtherCompanyId) {
        prefs.edit().putInt("rel_other_company_id", relOtherCompanyId).apply();
    }

    // app html domain
    private static void setAppHtmlDomain(String appHtmlDomain) {
        prefs.edit().putString("app_html_domain", appHtmlDomain).apply();
    }

    // web open status
    private static void setWebOpenStatus(int webOpenStatus) {
        prefs.edit().putInt("web_open_status", webOpenStatus).apply();
    }

    // old db deleted
    public static boolean isOldDbDeleted() {
        // This is a one-way flag: setOldDbDeleted only ever stores true.
        return prefs.getBoolean("old_db_deleted", false);
    }

    public static void setOldDbDeleted() {
        prefs.edit().putBoolean("old_db_deleted", true).apply();
    }

    // 2 once the member's buy records were loaded from the server
    public static int getRecordState() {
        // Returns 0 when no state was ever stored.
        return prefs.getInt("record_state", 0);
    }

    public static void setRecordState(int state) {
        prefs.edit().putInt("record_state", state).apply();
    }

    // the device id files were written
    public static boolean isDeviceIdCreated() {
        // This is a one-way flag: setDeviceIdCreated only ever stores true, and nothing here
        // clears it.
        return prefs.getBoolean("device_id_created", false);
    }

    public static void setDeviceIdCreated() {
        prefs.edit().putBoolean("device_id_created", true).apply();
    }
}
