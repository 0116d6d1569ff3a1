/*
 * Parses a login response into the main database on the shared executor and announces each login
 * or logout outcome as an app broadcast, with the action string telling listeners which case
 * happened. requestLogin feeds either broadcastLoginSuccess or broadcastLoginFail. logout and
 * broadcastLoginResult both cancel the current download before they announce anything. The
 * remaining checks read the login page state and the member type from the application singleton,
 * so their answers follow that singleton's fields at the moment of the call.
 */
package com.bravano.vvportal.helper2;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiResponseParser;

import java.util.Map;

public class LoginWorker {

    /**
     * Public so callers outside this worker can report a failure too. Receivers read the code from
     * KEY_WORKER_ERROR_CODE, and requestLogin sends 0.
     */
    public static void broadcastLoginFail(int errCode) {
        Intent intent = new Intent();
        intent.setAction("login_worker_fail");
        intent.putExtra("KEY_WORKER_ERROR_CODE", errCode);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * A null or empty password marks a login without one: it goes out as third_login_success with
     * KEY_IS_THIRD_KICK_MEMBER set to true. A non-empty password gives login_worker_success. The
     * parser's result, the account and the password travel as extras in both cases.
     */
    private static void broadcastLoginSuccess(int data, String account, String pwd) {
        Intent intent = new Intent();

        intent.putExtra("KEY_WORKER_DATA", data);
        intent.putExtra("KEY_LOGIN_ACCOUNT", account);
        intent.putExtra("KEY_LOGIN_PWD", pwd);

        if (!TextUtils.isEmpty(pwd)) {
            intent.setAction("login_worker_success");
        } else {
            intent.setAction("third_login_success");
            intent.putExtra("KEY_IS_THIRD_KICK_MEMBER", true);
        }

        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Runs on the executor, so the caller returns at once and learns the outcome only by
     * broadcast. Any exception, including one raised while sending the success broadcast, is
     * logged and turned into a fail broadcast with code 0. The finally block releases the database
     * taken at the start on every path.
     */
    public static void requestLogin(final Map<String, String> timeStampMap, final String json, final String account, final String pwd) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase dbHelper = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                int result = ApiResponseParser.loadUserInfo(dbHelper, json, timeStampMap);
                broadcastLoginSuccess(result, account, pwd);

            } catch (Exception e) {
                ErrorLogger.logError(e);
                broadcastLoginFail(0);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    // the app's login page state (getAppInfo app_login_page_status): 1 guests allowed, 2 login required,
    // 3 login with an account only (no guest, register or third-party login)
    public static boolean isLoginRequired() {
        return VVPApplication.instance.appInfo.loginPageState == 2;
    }

    public static boolean isAccountLoginOnly() {
        return VVPApplication.instance.appInfo.loginPageState == 3;
    }

    /**
     * Each type check returns false, instead of throwing, while the application instance is null.
     */
    public static boolean isUserTypeTwo() {
        return VVPApplication.instance != null && VVPApplication.instance.member.type == 2;
    }

    public static boolean isUserTypeThree() {
        return VVPApplication.instance != null && VVPApplication.instance.member.type == 3;
    }

    public static boolean isUserTypeOne() {
        return VVPApplication.instance != null && VVPApplication.instance.member.type == 1;
    }

    /**
     * True only for a member type outside 1, 2 and 3, for example 0 or 4. False when there is no
     * application instance.
     */
    public static boolean isUserTypeOther() {
        return VVPApplication.instance != null &&
                VVPApplication.instance.member.type != 2 &&
                VVPApplication.instance.member.type != 3 &&
                VVPApplication.instance.member.type != 1;
    }

    /**
     * A positive currentDownloadId means a download is in progress. It is cancelled before
     * logout_success is broadcast.
     */
    public static void logout() {
        if (VVPApplication.instance != null && VVPApplication.instance.currentDownloadId > 0) {
            //取消下载
            DownloadDispatcher.cancelDownload(VVPApplication.instance.currentDownloadId);
        }
        BroadcastHelper.sendBroadcast(new Intent("logout_success"));
    }

    public static void broadcastLoginResult() {
        Intent intent = new Intent();
        if (VVPApplication.instance != null && VVPApplication.instance.currentDownloadId > 0) {
            //取消下载
            DownloadDispatcher.cancelDownload(VVPApplication.instance.currentDownloadId);
        }
        // The viewer flag picks the action and is copied into lastLoginFromViewer, then cleared.
        // So each viewer login is reported once, and a later login reports login_success unless
        // the flag is set again.
        if (VVPApplication.instance.loginFromViewer) {
            intent.setAction("viewer_login_success");
            VVPApplication.instance.lastLoginFromViewer = true;
        } else {
            intent.setAction("login_success");
            VVPApplication.instance.lastLoginFromViewer = false;
        }
        VVPApplication.instance.loginFromViewer = false;
        BroadcastHelper.sendBroadcast(intent);
        // the new member's purchases (the login cleared the local ones): bs_success flag 71 when saved
        BookshelfWorker.fetchUrl(null, null);
    }
}
