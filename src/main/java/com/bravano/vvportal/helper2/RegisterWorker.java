/*
 * Runs registration, phone-binding, password-change and second-step registration requests on the
 * application's shared executor and reports each outcome as a broadcast Intent. Every submit
 * method borrows the main database from its manager and hands it, with the url and params, to one
 * ApiResponseParser call. It releases the database in a finally block, so the borrow is returned
 * on success and on failure alike. A returned int goes to sendRegisterSuccess, while any exception
 * is logged and turned into sendRegisterFail. Both senders map flags the same way: 40, 41 and 45
 * give register_one_*, 43 gives register_two_* and 44 gives register_modify_pass_*.
 */
package com.bravano.vvportal.helper2;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiResponseParser;

import java.io.Serializable;
import java.util.Map;

public class RegisterWorker {

    /**
     * Because flags 40, 41 and 45 share one action, receivers read KEY_WORKER_FLAG to tell them
     * apart. Every caller in this class passes 0 as the error code.
     */
    private static void sendRegisterFail(int errorCode, int flag) {
        Intent intent = new Intent();

        if (flag == 40 ||
                flag == 41 ||
                flag == 45) {

            intent.setAction("register_one_fail");

        } else if (flag == 43) {

            intent.setAction("register_two_fail");

        } else if (flag == 44) {

            intent.setAction("register_modify_pass_fail");

        }

        intent.putExtra("KEY_WORKER_ERROR_CODE", errorCode);
        intent.putExtra("KEY_WORKER_FLAG", flag);

        BroadcastHelper.sendBroadcast(intent);
    }


    /**
     * The response is checked with checkResponseCodeFor, and isBindPhone is always reported as
     * false on this path.
     */
    public static void submitRegisterAsync(final int flag, final String url, final Map<String, String> params) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase database = MainDatabaseManager.getInstance().getMainDatabase();

            try {
                int result = ApiResponseParser.checkResponseCodeFor(database, url, params);

                sendRegisterSuccess(result, flag, false);
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendRegisterFail(0, flag);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Unlike the other submit methods, this one loads and saves the user through loadUserAndSave
     * and forwards isBindPhone, so the success broadcast carries it in IS_BIND_PHONE.
     */
    public static void submitBindPhoneAsync(final int flag, final boolean isBindPhone, final String url, final Map<String, String> params) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase database = MainDatabaseManager.getInstance().getMainDatabase();

            try {
                int result = ApiResponseParser.loadUserAndSave(database, url, params);

                sendRegisterSuccess(result, flag, isBindPhone);
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendRegisterFail(0, flag);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    private static void sendRegisterSuccess(Object object, int flag, boolean isBindPhone) {
        Intent intent = new Intent();

        if (flag == 40 ||
                flag == 41 ||
                flag == 45) {

            intent.setAction("register_one_success");

        } else if (flag == 43) {

            intent.setAction("register_two_success");

        } else if (flag == 44) {

            intent.setAction("register_modify_pass_success");
        }

        // The int result arrives autoboxed as an Integer, which is Serializable, so the cast
        // holds. For example, result 1 with flag 43 broadcasts register_two_success carrying 1
        // under KEY_WORKER_DATA.
        intent.putExtra("KEY_WORKER_DATA", (Serializable) object);
        intent.putExtra("KEY_WORKER_FLAG", flag);
        intent.putExtra("IS_BIND_PHONE", isBindPhone);

        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * The same pattern as submitRegisterAsync, but the response is validated with
     * checkResponseCode.
     */
    public static void submitModifyPassAsync(final int flag, final String url, final Map<String, String> params) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase database = MainDatabaseManager.getInstance().getMainDatabase();

            try {
                int result = ApiResponseParser.checkResponseCode(database, url, params);

                sendRegisterSuccess(result, flag, false);
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendRegisterFail(0, flag);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * The result comes from checkStatusCode, and flag 43 is the value that maps to the
     * register_two actions.
     */
    public static void submitRegisterTwoAsync(final int flag, final String url, final Map<String, String> params) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase database = MainDatabaseManager.getInstance().getMainDatabase();

            try {
                int result = ApiResponseParser.checkStatusCode(database, url, params);
                sendRegisterSuccess(result, flag, false);
            } catch (Exception e) {
                ErrorLogger.log(e);
                sendRegisterFail(0, flag);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }
}
