/*
 * Carries out user-service network work on the application's shared executor and reports results
 * either as broadcast Intents or as EventBus events. Personal-data requests broadcast personal_*
 * actions chosen by flag 80, 81, 82 or 83. Service checks and device activation use their own
 * fixed actions. Tasks that touch storage borrow the main database, and sometimes the tertiary
 * one, from their managers and release them in finally. Activation runs in two stages:
 * activateAsync issues the request, and its success callback schedules activateDevice as a new
 * executor task, which does the database work and then chooses the outcome. The message requests
 * do nothing when the network is unavailable, and they report through SignedMessageEvent or
 * PersonalMessageEvent.
 */
package com.bravano.vvportal.helper2;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.model.QrResult;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.util.QrCodeHandler;
import com.bravano.vvportal.util.UserTypeUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class ServiceWorker {

    /**
     * Package-level entry points such as this one forward to the private broadcast helpers, so
     * code in the same package can raise these outcomes without building Intents.
     */
    static void notifyServiceSuccess() {
        broadcastGetServiceSuccess();
    }

    static void notifyActivateFail(int apiResult) {
        broadcastActivateFail(apiResult);
    }

    /**
     * The flag picks the action name: 80 is user info, 81 is the message list, 83 is personal
     * messages and 82 is the buy list. It is also echoed back in KEY_WORKER_FLAG.
     */
    public static void sendPersonalFail(int errorCode, int flag) {
        Intent intent = new Intent();

        if (flag == 80) {
            intent.setAction("personal_user_info_fail");

        } else if (flag == 81) {
            intent.setAction("personal_message_message_fail");

        } else if (flag == 83) {
            intent.setAction("personal_message_personal_fail");

        } else if (flag == 82) {
            intent.setAction("personal_buy_list_fail");
        }

        intent.putExtra("KEY_WORKER_ERROR_CODE", errorCode);
        intent.putExtra("KEY_WORKER_FLAG", flag);

        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * The book-record load reports through the personal actions keyed by flag. Only an apiResult
     * of exactly 1 counts as success, and that success carries no data.
     */
    public static void queryForResultAsync(final int flag, final int result, final String token) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase database = MainDatabaseManager.getInstance().getMainDatabase();

                try {
                    int apiResult = ApiResponseParser.loadBookRecords(database, token, result);

                    if (apiResult == 1) {
                        sendPersonalSuccess(flag, null);
                    } else {
                        // Any other apiResult value, such as 0, is reported as a failure with
                        // error code 0, the same way a thrown exception is.
                        sendPersonalFail(0, flag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendPersonalFail(0, flag);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * The obj is cast to Serializable for the extra. null passes through the cast, as do boxed
     * numbers and ArrayList payloads.
     */
    public static void sendPersonalSuccess(int flag, Object obj) {
        Intent intent = new Intent();

        if (flag == 80) {
            intent.setAction("personal_user_info_success");

        } else if (flag == 81) {
            intent.setAction("personal_message_message_success");

        } else if (flag == 83) {
            intent.setAction("personal_message_personal_success");

        } else if (flag == 82) {
            intent.setAction("personal_buy_list_success");
        }

        intent.putExtra("KEY_WORKER_FLAG", flag);

        intent.putExtra("KEY_WORKER_DATA", (Serializable) obj);

        BroadcastHelper.sendBroadcast(intent);
    }

    public static void submitAsync(final int flag, final String url, final Map<String, String> params) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase database = MainDatabaseManager.getInstance().getMainDatabase();

                try {
                    ApiResponseParser.refreshUser(database, url, params);

                    // After refreshUser completes, the success broadcast carries the boxed Integer
                    // 0, not any parsed data.
                    sendPersonalSuccess(flag, 0);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendPersonalFail(0, flag);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * No flag is involved: success or failure is raised through get_service_success and
     * get_service_fail. An apiResult other than 1 is treated the same as an exception.
     */
    public static void checkServiceAsync(final String url, final int appType) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase database = MainDatabaseManager.getInstance().getMainDatabase();

                try {
                    int apiResult = ApiResponseParser.parseBuyRecordsFor(database, url, appType);

                    if (apiResult == 1) {
                        notifyServiceSuccess();
                    } else {
                        notifyServiceFail();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyServiceFail();
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * The ids and role are only carried through to activateDevice; -1 in company_id, user_id or
     * role later disables the local insert and sync.
     */
    public static void activateAsync(final String url, final int company_id, final int user_id, final int role, final int active_time, final String phone_num, final String bindData, final QrResult qrResult) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only exceptions thrown while starting the request reach the catch below.
                    // Failures reported through onError are turned into activate_fail with result
                    // 0 and are not logged.
                    ApiClient.requestActive(url, new ResponseCallback() {
                        @Override
                        public void onSuccess(String response, Map<String, String> params) {
                            // The response string is passed on as activateDevice's url argument,
                            // and the work is handed to a fresh executor task there.
                            activateDevice(response, company_id, user_id, role, active_time, phone_num, bindData, qrResult, params);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            notifyActivateFail(0);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyActivateFail(0);
                }
            }
        });
    }

    /**
     * firstPage, offset and orderBy are passed unchanged to the parser for paging and ordering,
     * and both databases are borrowed for the duration of the load.
     */
    public static void loadListAsync(final String url, final int requestCode, final boolean firstPage, final int offset, final int orderBy) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

                try {

                    // requestCode 83 stores the messages and broadcasts success with no data,
                    // while 81 returns the list itself in KEY_WORKER_DATA. Any other code sends no
                    // broadcast.
                    if (requestCode == 83) {

                        ApiResponseParser.loadMessagesAndSave(mainDatabase, tertiaryDatabase, url, firstPage, offset, orderBy);

                        sendPersonalSuccess(requestCode, null);

                    } else if (requestCode == 81) {

                        ArrayList<Message2> listMessages = ApiResponseParser.loadMessages(mainDatabase, tertiaryDatabase, url, firstPage, offset, orderBy);

                        sendPersonalSuccess(requestCode, listMessages);
                    }

                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendPersonalFail(0, requestCode);
                } finally {
                    TertiaryDatabaseManager.getInstance().release();
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * The network check happens on the caller's thread before anything is scheduled, so an offline
     * call posts no event at all.
     */
    public static void sendMessageRequest(final boolean showNotification, final boolean checkCache, final int requestCode, final String timestamp) {
        if (!ApiClient.isNetworkAvailable()) return;

        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();

                try {
                    // With checkCache true the request is sent only when isCacheExpired reports
                    // the cached entry as expired. Otherwise the task ends without posting any
                    // SignedMessageEvent.
                    if (!checkCache || ApiClient.isCacheExpired(mainDatabase, 9)) {

                        ApiClient.requestSignedList(timestamp, requestCode, new ResponseCallback() {
                            @Override
                            public void onSuccess(String url, Map<String, String> params) {
                                EventBus.getDefault().post(new SignedMessageEvent(showNotification, requestCode, true, url));
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                EventBus.getDefault().post(new SignedMessageEvent(showNotification, requestCode, false, null));
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Exceptions here are not logged. The caller learns of them only through a
                    // failed SignedMessageEvent, which carries a null url.
                    EventBus.getDefault().post(new SignedMessageEvent(showNotification, requestCode, false, null));
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * autoDownload, bookId, alertIfPrivate and downloadMode are not used here, only passed through
     * into the success event. The failure event carries just bookId.
     */
    public static void sendPersonalRequest(final boolean checkCache, final int requestCode, final String token, final boolean autoDownload, final int bookId, final boolean alertIfPrivate, final int downloadMode) {
        if (!ApiClient.isNetworkAvailable()) return;

        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase database = MainDatabaseManager.getInstance().getMainDatabase();

                try {
                    if (!checkCache || ApiClient.isCacheExpired(database, 4)) {

                        // The stored message time for this requestCode is read before the request
                        // and sent with it through requestMessage.
                        final long time = AppPrefs.getMsgTime(requestCode);

                        ApiClient.requestMessage(token, requestCode, time, new ResponseCallback() {
                            @Override
                            public void onSuccess(String url, Map<String, String> params) {
                                EventBus.getDefault().post(new PersonalMessageEvent(true, url, autoDownload, bookId, alertIfPrivate, requestCode, downloadMode));
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                EventBus.getDefault().post(new PersonalMessageEvent(false, bookId));
                            }
                        });
                    }
                } catch (Exception e) {
                    // As in sendMessageRequest, a thrown exception is not logged and becomes a
                    // failed PersonalMessageEvent for the same bookId.
                    EventBus.getDefault().post(new PersonalMessageEvent(false, bookId));
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    private static void broadcastActivateFail(int apiResult) {
        Intent intent = new Intent("activate_fail");
        intent.putExtra("API_RESULT", apiResult);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * The url parameter holds the activation response text passed in from activateAsync's success
     * callback. qrResult decides whether the outcome is broadcast as activate_success or
     * activate_fail, or routed through QrCodeHandler.
     */
    private static void activateDevice(final String url, final int company_id, final int user_id, final int role, final int active_time, final String phone_num, final String bindData, final QrResult qrResult, final Map<String, String> params) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase database = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    // checkPurchase is called with true and two null arguments, and an apiResult
                    // of 1 is taken as success.
                    int apiResult = ApiResponseParser.checkPurchase(database, url, qrResult, true, null, null, params);

                    if (apiResult == 1) {
                        // The insert and sync runs only when none of the three ids is -1 and
                        // UserTypeUtil.isRole3Or5 holds. For example, company_id -1 skips it but
                        // still reports success.
                        if (company_id != -1 && user_id != -1 && role != -1 && UserTypeUtil.isRole3Or5()) {
                            DatabaseTasks.insertAndSync(company_id, user_id, role, active_time, phone_num, bindData, null);
                        }

                        if (qrResult == null) {
                            notifyActivateSuccess();
                        } else {
                            QrCodeHandler.runQrWorker(qrResult, true);
                        }

                    } else {
                        if (qrResult == null) {
                            notifyActivateFail(apiResult);
                        } else {
                            // With a QR result, the failure goes to QrCodeHandler with the
                            // parser's own apiResult, so the non-QR path and the QR path report
                            // the same code.
                            QrCodeHandler.broadcastFailure(qrResult, apiResult);
                        }
                    }

                } catch (Exception e) {
                    ErrorLogger.log(e);

                    if (qrResult == null) {
                        notifyActivateFail(0);
                    } else {
                        // A thrown exception uses Integer.MIN_VALUE for the QR failure, while the
                        // non-QR path reports 0.
                        QrCodeHandler.broadcastFailure(qrResult, Integer.MIN_VALUE);
                    }
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * Like notifyServiceSuccess, this wrapper exposes a private broadcast to the rest of the
     * package.
     */
    static void notifyActivateSuccess() {
        broadcastActivateSuccess();
    }

    private static void broadcastGetServiceSuccess() {
        Intent intent = new Intent("get_service_success");
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void broadcastGetServiceFail() {
        Intent intent = new Intent("get_service_fail");
        BroadcastHelper.sendBroadcast(intent);
    }

    static void notifyServiceFail() {
        broadcastGetServiceFail();
    }

    private static void broadcastActivateSuccess() {
        Intent intent = new Intent("activate_success");
        BroadcastHelper.sendBroadcast(intent);
    }
}
