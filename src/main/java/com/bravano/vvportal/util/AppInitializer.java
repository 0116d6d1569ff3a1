/*
 * Runs the app's start-up network and identity steps on the application's network executor, and
 * reports each outcome as an app-wide broadcast whose action ends with the caller's serial. App
 * configuration flows from initAppInfo or fetchAppInfo into handleAppInfo. Identity is either
 * settled locally by initWithDemoKey or bindAppEntity, or handed on to initWithToken →
 * handleTokenResult, or to initTokenAsync → handleMemberInit. Each task that touches the main
 * database opens it inside its own executor job and releases it in a finally block. loadAppInfo
 * instead posts its result on EventBus.
 */
package com.bravano.vvportal.util;

import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.LocalDataDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.holder.IntHolder;
import com.bravano.vvportal.holder.StringHolder;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.preference.AppPrefs;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Map;

public final class AppInitializer {

    /**
     * Maps a role-3 app type to 5 when fromHome is 0; every other input passes through unchanged,
     * e.g. a non-role-3 type 2 stays 2 whatever fromHome is.
     */
    public static int normalizeAppType(int appType, int fromHome) {
        return (UserTypeUtil.isRole3(appType) && fromHome == 0) ? 5 : appType;
    }

    /**
     * Looks up a share path for serial off the calling thread. Subscribers get a StringHolder
     * holding the app's base URL and the path joined with "/". They get IntHolder(-1) when the
     * path is empty or the lookup throws.
     */
    public static void loadAppInfo(final String serial) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                String shareUrl = ApiResponseParser.loadShareUrl(md, serial);
                if (!TextUtils.isEmpty(shareUrl)) {
                    String url = VVPApplication.instance.appInfo.baseUrl + "/" + shareUrl;
                    EventBus.getDefault().post(new StringHolder(url));
                } else {
                    EventBus.getDefault().post(new IntHolder(-1));
                }
            } catch (Exception e) {
                EventBus.getDefault().post(new IntHolder(-1));
                ErrorLogger.log(e);
            } finally {
                // Pairs with getMainDatabase above, so the manager is released on success and
                // failure alike.
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Sends the app-info fail broadcast without fetching when offline, or when the stored app-info
     * time is under 3600 seconds old. For example, stored 1000 and now 4000 gives 3000 < 3600, so
     * no request is made.
     */
    public static void initAppInfo(String locateStr, String serial) {
        if (!ApiClient.isNetworkAvailable()) {
            broadcastAppInfoFail(serial);
        } else {
            long lastTs = AppPrefs.getAppInfoTime();
            // The stored time is compared in seconds, hence the division of the millisecond clock.
            long nowSec = System.currentTimeMillis() / 1000L;
            if ((nowSec - lastTs) < 3600L) {
                broadcastAppInfoFail(serial);
            } else {
                fetchAppInfo(locateStr, serial);
            }
        }
    }

    /**
     * Expects DemoTool to return exactly three strings: id, psw and a flag. When the flag is "0"
     * it saves that identity, loads client settings, schedules device-id file creation and returns
     * true. With any other flag it returns false and, if both userToken and serial are non-null,
     * starts the token request, whose result arrives later as a broadcast. An array whose length
     * is not 3 returns false with nothing done.
     */
    public static boolean initWithDemoKey(MainDatabase md, String userToken, long tokenTimeMillis, String serial) {
        String[] arr = DemoTool.socialELeBlanc(VVPApplication.instance, false);
        if (arr.length == 3) {
            String psw = arr[1];
            String id  = arr[0];
            boolean isDefaultKey = arr[2].equals("0");
            if (isDefaultKey) {
                AppPrefs.saveAppIdentity(id, psw);
                LocalDataDao.getInstance().loadClientSetting(md);
                // Runs in the background and only logs failures, so a true return does not mean
                // the device-id files exist yet.
                VVPApplication.instance.networkExecutor.execute(() -> {
                    try {
                        ApiResponseParser.createDeviceIdFiles();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                });
                return true;
            } else {
                if (userToken != null && serial != null) {
                    // The token time travels to the server step as a decimal string of the
                    // millisecond value.
                    String timeStr = String.valueOf(tokenTimeMillis);
                    initWithToken(userToken, id, psw, timeStr, serial);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * getMembers must return at least two slots. Slot 0 is preferred as the current member, while
     * slot 1 always becomes lastMember. When both are null it returns false and, given a token and
     * serial, asks the server for a guest user asynchronously.
     */
    public static boolean bindAppEntity(MainDatabase md, String userToken, String serial) {
        Member[] ms = LocalDataDao.getInstance().getMembers(md);
        if (ms[0] == null && ms[1] == null) {
            if (userToken != null && serial != null) {
                initTokenAsync(userToken, serial);
            }
            return false;
        }
        // Example: [null, B] gives member B and lastMember B; [A, B] gives member A and lastMember
        // B.
        VVPApplication.instance.member = (ms[0] != null) ? ms[0] : ms[1];
        VVPApplication.instance.lastMember = ms[1];
        return true;
    }

    /**
     * Deletes this fixed path under the external storage root if it exists; the delete result is
     * ignored. It is only reached when the token result state is not 1.
     */
    private static void deleteSystemFile() {
        File systemFile = new File(Environment.getExternalStorageDirectory(), "Android/system/systemctxenv");
        if (systemFile.exists()) systemFile.delete();
    }

    /**
     * The callbacks hand off to handleAppInfo, which schedules a separate executor task for the
     * database work. An exception thrown while issuing the request is logged and reported as
     * app-info failure.
     */
    public static void fetchAppInfo(String locateStr, String serial) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            try {
                ApiClient.requestAppInfo(locateStr, new ResponseCallback() {
                    @Override
                    public void onSuccess(String bodyStr, Map<String, String> headers) {
                        handleAppInfo(bodyStr, serial, headers);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        broadcastAppInfoFail(serial);
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastAppInfoFail(serial);
            }
        });
    }

    /**
     * Offline, a request error and a thrown exception all map to the net-fail broadcast.
     * Server-fail is only used after a response body has arrived. Exceptions here are not logged.
     */
    private static void initWithToken(String userToken, String id, String psw, String tokenTimeStr, String serial) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            try {
                if (ApiClient.isNetworkAvailable()) {
                    ApiClient.requestSetToken(psw, id, userToken, new ResponseCallback() {
                        @Override
                        public void onSuccess(String bodyStr, Map<String, String> headers) {
                            handleTokenResult(headers, bodyStr, id, psw, tokenTimeStr, serial);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            broadcastNetFail(serial);
                        }
                    });
                } else {
                    broadcastNetFail(serial);
                }
            } catch (Exception e) {
                broadcastNetFail(serial);
            }
        });
    }

    /**
     * Re-queues onto the network executor so the database is opened inside its own task. State 1
     * sets the version flag and reports token success. Any other state deletes the system file and
     * reports server failure.
     */
    private static void handleTokenResult(Map<String, String> headers, String bodyStr, String id, String psw, String tokenTimeStr, String serial) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                int state = ApiResponseParser.loadAppIdentity(md, headers, bodyStr, id, psw, tokenTimeStr);
                if (state == 1) {
                    // Set before the success broadcast so that receivers reacting to it already
                    // see the flag.
                    AppPrefs.setNotVersion2_2(true);
                    broadcastTokenSuccess(serial);
                } else {
                    deleteSystemFile();
                    broadcastServerFail(serial);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastServerFail(serial);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Whatever loadUser returns, null included, is stored as both member and lastMember before the
     * null check. A null result therefore clears both fields and then sends server failure.
     */
    private static void handleMemberInit(String bodyStr, String serial, Map<String, String> tokenHeaderMap) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                VVPApplication.instance.member = ApiResponseParser.loadUser(md, bodyStr, tokenHeaderMap);
                VVPApplication.instance.lastMember = VVPApplication.instance.member;
                if (null == VVPApplication.instance.member) {
                    broadcastServerFail(serial);
                } else {
                    broadcastMemberSuccess(serial);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastServerFail(serial);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Same flow as initWithToken but requests a guest user id from userToken; every failure before
     * a response maps to net-fail.
     */
    private static void initTokenAsync(String userToken, String serial) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            try {
                if (ApiClient.isNetworkAvailable()) {
                    ApiClient.requestGuestUserId(userToken, new ResponseCallback() {
                        @Override
                        public void onSuccess(String bodyStr, Map<String, String> headers) {
                            handleMemberInit(bodyStr, serial, headers);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            broadcastNetFail(serial);
                        }
                    });
                } else {
                    broadcastNetFail(serial);
                }
            } catch (Exception e) {
                broadcastNetFail(serial);
            }
        });
    }

    /**
     * loadAppConfig returning 1 counts as success; any other code, or an exception, sends the
     * app-info fail broadcast.
     */
    private static void handleAppInfo(String body, String serial, Map<String, String> headers) {
        VVPApplication.instance.networkExecutor.execute(() -> {
            MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                int code = ApiResponseParser.loadAppConfig(md, body, headers);
                if (code == 1) {
                    broadcastAppInfoSuccess(serial);
                } else {
                    broadcastAppInfoFail(serial);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastAppInfoFail(serial);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    private static void broadcastTokenSuccess(String serial) {
        // Action is the fixed prefix plus serial, e.g. serial "7" gives "app_init_token_success7";
        // a null serial is appended as "null". Receivers must register the same concatenation.
        Intent it = new Intent("app_init_token_success" + serial);
        BroadcastHelper.sendBroadcast(it);
    }

    private static void broadcastMemberSuccess(String serial) {
        Intent it = new Intent("app_init_member_success" + serial);
        BroadcastHelper.sendBroadcast(it);
    }

    private static void broadcastServerFail(String serial) {
        Intent it = new Intent("app_init_server_fail" + serial);
        BroadcastHelper.sendBroadcast(it);
    }

    private static void broadcastNetFail(String serial) {
        Intent it = new Intent("app_init_net_fail" + serial);
        BroadcastHelper.sendBroadcast(it);
    }

    private static void broadcastAppInfoSuccess(String serial) {
        // Same prefix-plus-serial scheme as the other broadcasts, so two concurrent callers with
        // different serials only hear their own result.
        Intent intent = new Intent("app_get_app_info_success" + serial);
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void broadcastAppInfoFail(String serial) {
        Intent intent = new Intent("app_get_app_info_fail" + serial);
        BroadcastHelper.sendBroadcast(intent);
    }

}
