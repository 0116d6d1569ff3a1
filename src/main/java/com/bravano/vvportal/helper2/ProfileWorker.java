/*
 * Sends a profile edit to the server and turns the reply into a local update, reporting every
 * outcome through broadcasts. requestEditInfo builds and sends the request on the executor. The
 * success callback hands the raw reply and its timestamp map to requestUpdate, which parses it
 * into the main database on the executor and broadcasts edit_info_success. Every failure path
 * broadcasts edit_info_fail with error code 0, flag 50 and the edit type. requestLogout follows
 * the same parse-then-broadcast pattern for a logout reply.
 */
package com.bravano.vvportal.helper2;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiRequestBuilder;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.net.SimpleRequest;

import java.io.Serializable;
import java.util.Map;

public class ProfileWorker {

    /**
     * 请求修改信息
     *
     * @param type 类型
     * @param data 数据
     */
    public static void requestEditInfo(final int type, final Object data) {
        // Building and sending the request run off the caller's thread. An exception from either
        // step is logged and reported with the same code, flag and type as a server error.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 构造请求参数
                    final SimpleRequest request = ApiRequestBuilder.buildRequestFromObject(type, data);

                    // requestUpdate queues the parsing on the executor, so the database work does
                    // not run inside this callback.
                    ApiClient.saveUserInfo(request, new ResponseCallback() {
                        @Override
                        public void onSuccess(String rawResult, Map<String, String> timeStampMap) {
                            requestUpdate(50, rawResult, type, timeStampMap);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // 错误可重试时重新发送请求
                            if (ApiClient.handleRequestError(t)) {
                                try {
                                    ApiClient.saveUserInfo(request, this);
                                    return;
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                            }
                            broadcastEditInfoFail(0, 50, type);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    broadcastEditInfoFail(0, 50, type);
                }
            }
        });
    }

    /**
     * flag is echoed to receivers in KEY_WORKER_FLAG, and the type goes along with it. The
     * database handle is released in finally whether parsing succeeds or throws.
     */
    private static void requestUpdate(final int flag, final String rawJson, final int type, final Map<String, String> timeStampMap) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    Integer result = ApiResponseParser.updateUserAndCache(db, rawJson, timeStampMap);
                    broadcastEditInfoSuccess(result, flag, type);

                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    broadcastEditInfoFail(0, flag, type);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * KEY_WORKER_DATA_2 is added only when flag is 50, which is the value every call in this class
     * passes. Receivers of any other flag get no such extra.
     */
    public static void broadcastEditInfoFail(int limit, int flag, int data2) {
        Intent intent = new Intent();
        intent.setAction("edit_info_fail");
        intent.putExtra("KEY_WORKER_ERROR_CODE", limit);
        intent.putExtra("KEY_WORKER_FLAG", flag);
        if (flag == 50)
            intent.putExtra("KEY_WORKER_DATA_2", data2);
        BroadcastHelper.sendBroadcast(intent);
    }

    public static void broadcastEditInfoSuccess(Object data, int flag, int data2) {
        Intent intent = new Intent();
        intent.setAction("edit_info_success");
        // The parser result is cast to Serializable to select that putExtra overload. An Integer
        // qualifies, while an object that is not Serializable would throw ClassCastException here.
        intent.putExtra("KEY_WORKER_DATA", (Serializable) data);
        intent.putExtra("KEY_WORKER_FLAG", flag);
        if (flag == 50)
            intent.putExtra("KEY_WORKER_DATA_2", data2);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Parses the logout reply with ApiResponseParser.handleLogin. It then broadcasts
     * setting_logout_success with the integer result, or, after logging an exception,
     * setting_logout_fail with 0.
     */
    public static void requestLogout(final String rawJson, final Map<String, String> timeStampMap) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    int result = ApiResponseParser.handleLogin(db, rawJson, timeStampMap);
                    onLogoutSuccess(result);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    onLogoutFail(0);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * Package-private wrappers let other code in this package raise the same logout broadcasts.
     */
    static void onLogoutSuccess(int data) {
        broadcastLogoutSuccess(data);
    }

    static void onLogoutFail(int data) {
        broadcastLogoutFail(data);
    }

    private static void broadcastLogoutSuccess(int data) {
        Intent intent = new Intent();
        intent.setAction("setting_logout_success");
        intent.putExtra("KEY_WORKER_DATA", data);
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void broadcastLogoutFail(int data) {
        Intent intent = new Intent();
        intent.setAction("setting_logout_fail");
        intent.putExtra("KEY_WORKER_DATA", data);
        BroadcastHelper.sendBroadcast(intent);
    }
}
