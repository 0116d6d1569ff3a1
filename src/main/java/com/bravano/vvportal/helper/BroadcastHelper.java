/*
 * Sends the app's in-process notifications through a LocalBroadcastManager bound to the
 * application instance, each as an Intent whose action string and extras describe the event, and
 * wraps receiver registration on the same manager. Most methods build one intent and send it.
 * sendPaySuccess routes a finished purchase one of two ways. Either it records the purchase in
 * shared fields on VVPApplication.instance and tells the viewer, or it informs the rest of the app
 * with several broadcasts and a background database lookup. reset puts those shared fields back to
 * their empty values.
 */
package com.bravano.vvportal.helper;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.multimedia.playback.MultimediaService;

import java.util.ArrayList;

public final class BroadcastHelper {

    /**
     * Handler on the main looper, so runnables posted through it, such as the delayed quit_viewer
     * broadcast, run on the UI thread whatever thread posts them.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized void sendKickOut() {
        sendBroadcast(new Intent("been_kick"));
    }

    public static void sendAddCollSuccess(int id) {
        Intent i = new Intent("book_detail_add_coll_success");
        i.putExtra("KEY_DETAIL_ITEM_ID", id);
        BroadcastHelper.sendBroadcast(i);
    }

    public static void sendUpdateItemSuccess(int itemType, int itemId) {
        Intent updateIntent = new Intent("update_item_success");
        updateIntent.putExtra("ITEM_TYPE", itemType);
        updateIntent.putExtra("ITEM_ID", itemId);
        sendBroadcast(updateIntent);
    }

    /**
     * Shared by both purchase branches, so every pay-success action carries the same three extras
     * under these fixed keys.
     */
    private static void sendPayBroadcast(int id, int type, Intent i, PeriodGoods periodGoods) {
        i.putExtra("KEY_DETAIL_ITEM_ID", id);
        i.putExtra("KEY_DETAIL_ITEM_TYPE", type);
        i.putExtra("KEY_DETAIL_PERIOD_GOODS", periodGoods);
        sendBroadcast(i);
    }

    /**
     * Example: with payFromViewer false and type 2, this sends series_pay_success, starts the
     * series book-id lookup, then sends alipay_success_to_purchase and calls
     * MultimediaService.onPaySuccess.
     */
    public static void sendPaySuccess(int id, int type, PeriodGoods pg) {
        // 此处判断出是从查看器购买成功
        if (VVPApplication.instance.payFromViewer) {
            // payFromViewer is cleared in both branches; here the item id and goods are also kept
            // on the application until reset clears them.
            VVPApplication.instance.payFromViewer = false;
            VVPApplication.instance.viewerPaySuccess = true;
            VVPApplication.instance.viewerPayItemId = id;
            VVPApplication.instance.viewerPayPeriodGoods = pg;
            // 此处通知查看器刷新数据
            sendPayBroadcast(id, type, new Intent("viewer_book_pay_success"), pg);
        } else {
            VVPApplication.instance.payFromViewer = false;
            VVPApplication.instance.viewerPaySuccess = false;

            Intent i = new Intent();
            // Only type 1 is sent as a book purchase; every other value, including 0 or negatives,
            // takes the series path.
            if (type == 1)
                i.setAction("book_pay_success");
            else {
                i.setAction("series_pay_success");
                // Runs on the executor, so its series_buy_success_for_book broadcast is not
                // ordered relative to the broadcasts sent below.
                loadSeriesBookIds(id);
            }
            sendPayBroadcast(id, type, i, pg);
            // The purchase screen and the multimedia service are told only on this branch; the
            // viewer branch skips both.
            sendAlipaySuccessToPurchase();
            MultimediaService.onPaySuccess(id, type);
        }
    }

    // the reader closed: a log-in or purchase it started is no longer its own
    public static void reset() {
        VVPApplication.instance.payFromViewer = false;
        VVPApplication.instance.viewerPaySuccess = false;
        // -1 and null are the empty values of the viewer purchase fields set in sendPaySuccess.
        VVPApplication.instance.viewerPayItemId = -1;
        VVPApplication.instance.viewerPayPeriodGoods = null;
        VVPApplication.instance.loginFromViewer = false;
    }

    public static void unregisterReceiver(BroadcastReceiver br) {
        // Null is ignored so callers can unregister a receiver that was never created.
        if (br != null) LocalBroadcastManager.getInstance(VVPApplication.instance).unregisterReceiver(br);
    }

    public static void registerReceiver(BroadcastReceiver br, IntentFilter iff) {
        LocalBroadcastManager.getInstance(VVPApplication.instance).registerReceiver(br, iff);
    }

    /**
     * Every sender ends here; LocalBroadcastManager keeps the intent inside this process and
     * delivers it to matching local receivers on the main thread.
     */
    public static void sendBroadcast(Intent i) {
        LocalBroadcastManager.getInstance(VVPApplication.instance).sendBroadcast(i);
    }

    public static void sendSwitchToPurchase(boolean independent) {
        Intent i = new Intent("personal_switch_to_purchase");
        i.putExtra("KEY_INDEPENDENT", independent);
        sendBroadcast(i);
    }

    public static void sendAddCollToBookshelf() {
        sendBroadcast(new Intent("add_coll_to_bs"));
    }

    /**
     * Book and series collection events carry the item id under the same KEY_DETAIL_ITEM_ID extra,
     * so receivers tell them apart only by action.
     */
    public static void sendDelCollSuccess(int id) {
        Intent i = new Intent("book_detail_del_coll_success");
        i.putExtra("KEY_DETAIL_ITEM_ID", id);
        sendBroadcast(i);
    }

    public static void sendNoWifiAlert(boolean canForceShow) {
        Intent i = new Intent("action_net_connection_no_wifi");
        i.putExtra("FORCE_SHOW_NO_WIFI_ALERT", canForceShow);
        sendBroadcast(i);
    }

    public static void sendRecRefreshData() {
        sendBroadcast(new Intent("rec_refresh_data_to_bs"));
    }

    public static void sendSeriesAddCollSuccess(int id) {
        Intent i = new Intent("series_detail_add_coll_success");
        i.putExtra("KEY_DETAIL_ITEM_ID", id);
        sendBroadcast(i);
    }

    public static void sendGotPurchase() {
        sendBroadcast(new Intent("has_got_purchase"));
    }

    public static void sendSeriesDelCollSuccess(int id) {
        Intent i = new Intent("series_detail_del_coll_success");
        i.putExtra("KEY_DETAIL_ITEM_ID", id);
        sendBroadcast(i);
    }

    public static void sendCloseSeriesDialog() {
        sendBroadcast(new Intent("close_series_dialog"));
    }

    /**
     * The three update_item_list_success senders share one action; receivers tell them apart by
     * whether PAGE_DATA_ID is present or the not-refresh flag is true.
     */
    public static void sendUpdateItemListWithPage(int pdid) {
        Intent i = new Intent("update_item_list_success");
        i.putExtra("PAGE_DATA_ID", pdid);
        sendBroadcast(i);
    }

    public static void sendUpdateItemList() {
        sendBroadcast(new Intent("update_item_list_success"));
    }

    public static void sendUpdateItemListNoRefresh() {
        Intent i = new Intent("update_item_list_success");
        i.putExtra("UPDATE_ITEM_LIST_SUCCESS_NOT_REFRESH_VIEW", true);
        sendBroadcast(i);
    }

    private static void loadSeriesBookIds(int id) {
        // Database work leaves the caller's thread; release sits in finally so it runs after
        // getMainDatabase even when the load or the broadcast throws.
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                ArrayList<String> list = ContentDao.getInstance().loadSeriesBookIds(db, String.valueOf(id));
                Intent i = new Intent("series_buy_success_for_book");
                i.putExtra("KEY_SERIES_BOOK_ID_LIST", list);
                sendBroadcast(i);
            } catch (Exception e) {
                // Failures are only logged and no broadcast follows, so receivers of
                // series_buy_success_for_book hear nothing for that purchase.
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    public static void sendNoWifiDenyClick() {
        BroadcastHelper.sendBroadcast(new Intent("action_no_wifi_deny_click"));
    }

    public static void sendQuitViewerDelayed() {
        // Hops onto the executor first, then posts to mainHandler with a 500 ms delay, so
        // quit_viewer is sent from the main thread about half a second after the call.
        VVPApplication.instance.executor.execute(() -> mainHandler.postDelayed(() -> sendBroadcast(new Intent("quit_viewer")), 500));
    }

    public static void sendHasGetBookDetail() {
        sendBroadcast(new Intent("has_get_book_detail"));
    }

    public static void sendMultimediaPlayEnable() {
        sendBroadcast(new Intent("multimedia_play_btn_enable"));
    }

    public static void sendCancelDataFragTask() {
        sendBroadcast(new Intent("cancel_data_frag_task"));
    }

    /**
     * Private, and called only from the non-viewer branch of sendPaySuccess.
     */
    private static void sendAlipaySuccessToPurchase() {
        sendBroadcast(new Intent("alipay_success_to_purchase"));
    }
}
