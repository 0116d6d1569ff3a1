/*
 * Drives an in-app purchase from request to result and checks whether bought period goods still
 * grant access. startPay shows a progress dialog and, when a member is signed in, queues a network
 * task. requestPurchase asks the server for order info, and its success callback queues a
 * PayResultTask that runs processPayResult, which parses the order, stores it in the main database
 * and reports the outcome. Outcomes are sent as broadcast intents keyed by fixed action strings
 * rather than returned. Each database use here takes the main database from MainDatabaseManager
 * and hands it back with release() in a finally block, so gets and releases stay paired.
 */
package com.bravano.vvportal.pay;

import android.app.FragmentManager;
import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.fragment.dialog.PayProgressDialog;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.AlipayOrder;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.util.ItemTypes;

import java.util.ArrayList;
import java.util.Map;

public class PayFlow {

    /**
     * Adds whole days to a timestamp in seconds: addDays(1000, 2) gives 1000 + 2 * 86400 = 173800.
     * The product days * 86400 is computed in int before it is widened, so it stays exact only up
     * to 24855 days.
     */
    public static long addDays(long base, int days) {
        return (base + (days * 24 * 60 * 60));
    }

    /**
     * Returns the first entry of item.items with the given id, or null when item, its list or a
     * match is missing; markOrderPaid uses it to reach the instance held by the item.
     */
    public static PeriodGoods findOrderById(BaseItem item, int orderId) {
        if (item != null && item.items != null) {
            for (PeriodGoods periodOrder : item.items) {
                if (periodOrder.id == orderId) {
                    return periodOrder;
                }
            }
        }
        return null;
    }

    /**
     * Picks the first order whose status is 0 and that is enabled; an order with status 0 that is
     * disabled is skipped and the search goes on. A null list or no match gives null.
     */
    public static PeriodGoods findDefaultOrder(ArrayList<PeriodGoods> orderList) {
        if (orderList != null) {
            for (PeriodGoods periodOrder : orderList) {
                if (periodOrder.status == 0) {
                    if (periodOrder.enable) return periodOrder;
                }
            }
        }
        return null;
    }

    /**
     * Sends a bare PAY_BC_PAY_CONFIRM broadcast with no extras.
     */
    public static void broadcastPayConfirm() {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_PAY_CONFIRM");
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Reloads the member's purchase records from the server in the background.
     */
    public static void syncOrderState(final int memberId) {
        // The request is started off the caller's thread; an exception thrown while starting it is
        // logged and dropped.
        VVPApplication.instance.networkExecutor.execute(() -> {
            try {
                ApiClient.requestConsumptionRecord(null, new ResponseCallback() {
                    @Override
                    public void onSuccess(String result, Map<String, String> headers) {
                        // Parsing and writing the records is posted back to the network executor
                        // rather than done in the callback, and the database is released whether
                        // or not loading fails.
                        VVPApplication.instance.networkExecutor.execute(() -> {
                            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                            try {
                                ApiResponseParser.loadBookRecords(db, result, memberId);

                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            } finally {
                                MainDatabaseManager.getInstance().release();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable error) {

                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * Uses the same tag that dismissPayProgress looks up, so the two must keep matching tags.
     */
    private static void showPayProgress(FragmentManager fm) {
        PayProgressDialog fragment = PayProgressDialog.newInstance();
        fragment.show(fm, "FRAG_PAY_PROGRESS");
    }

    /**
     * Does nothing when no dialog with that tag is attached; dismissAllowingStateLoss lets it
     * close even after the host's state has been saved.
     */
    public static void dismissPayProgress(FragmentManager fm) {
        PayProgressDialog fragment = (PayProgressDialog) fm.findFragmentByTag("FRAG_PAY_PROGRESS");
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Entry point for a purchase; the progress dialog is shown first in every case.
     */
    public static void startPay(FragmentManager fm, String channelName, int channelId, int payType,
                                String productCode, int itemType, int itemId, String productName,
                                int goodsType, PeriodGoods order, String bookProductUrl,
                                String channelType, String corvusUrl, String corvusCheck,
                                int productType) {
        showPayProgress(fm);
        if (VVPApplication.instance.member != null) {
            // A legacy code of -1 means productType has no mapping, so itemType is sent in its
            // place.
            int iType = ItemTypes.toLegacyCode(productType);
            submitPayTask(channelName, channelId, iType != -1 ? iType : itemType, payType,
                    productCode, itemType, itemId, productName,
                    goodsType, order, bookProductUrl,
                    channelType, corvusUrl, corvusCheck, productType);
        } else {
            // Without a signed-in member no request is made and listeners get an order-info
            // failure with error 0.
            broadcastOrderInfoFail(0);
        }
    }

    /**
     * Only when odError is set, compares the server's buyState of each order with the locally
     * stored purchase status.
     */
    public static void checkPurchaseMismatch(final MainDatabase db, final int userId, final ArrayList<PeriodGoods> orderList, boolean odError) {
        if (odError) {
            boolean syncOrder = false;
            for (PeriodGoods periodGoods : orderList) {
                int localPurchaseStatus = PurchaseDao.getInstance().getPeriodGoodsStatus(db, periodGoods.id);

                // Server says not bought (1) while local says bought (2): this is only logged,
                // nothing is changed.
                if (periodGoods.buyState == 1) {
                    if (localPurchaseStatus == 2) {
                        ErrorLogger.log(new IllegalArgumentException("server purchase false, local purchase true"));
                    }
                } else if (periodGoods.buyState == 2) {
                    if (localPurchaseStatus == 1) {
                        // server pay success, but local no record
                        syncOrder = true;
                    }
                }
            }
            // A sync starts at most once however many orders disagree, and only after the whole
            // list is checked.
            if (syncOrder) {
                syncOrderState(userId);
            }
        }
    }

    /**
     * Turns a paid order into a member purchase: the pending order is deleted first, then the buy
     * record is saved, then DatabaseTasks.insertWithSync is called with the order's member, id,
     * type and company fields.
     */
    public static void saveAndNotifyOrder(MainDatabase db, final AlipayOrder alipayOrder) {
        PurchaseDao.getInstance().deleteAlipayOrderFor(db, alipayOrder);
        PurchaseDao.getInstance().saveBuyRecordForMember(db, alipayOrder);
        DatabaseTasks.insertWithSync(db, alipayOrder.memberId, alipayOrder.id,
                alipayOrder.type, alipayOrder.companyId, alipayOrder.companyIdentifier, alipayOrder.identifier, null, true);
    }

    /**
     * Marks the item's own copy of the order as bought (buyState 2), found by id, so passing a
     * different PeriodGoods instance with the same id still updates the item.
     */
    public static void markOrderPaid(BaseItem item, PeriodGoods order) {
        if (item != null && item.items != null && !item.items.isEmpty()) {

            if (order != null) {
                PeriodGoods myOrder = findOrderById(item, order.id);

                if (myOrder != null) {
                    myOrder.buyState = 2;
                }
            }

            // hidden is only recomputed while false, so once hasValidOrder makes it true this
            // method never sets it back.
            if (!item.hidden) {
                MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    item.hidden = hasValidOrder(db, item.items);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        }
    }

    /**
     * Carries the unpaid order under KEY_PAY_ENTITY so a listener can go on to pay it.
     */
    private static void broadcastOrderInfo(AlipayOrder info) {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_GET_ORDER_INFO_SUCCESS");
        intent.putExtra("KEY_PAY_ENTITY", info);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * package_download is stored under KEY_HAS_PAY_ENTITY; the order extra is added only when info
     * is not null.
     */
    public static void broadcastPaySuccess(AlipayOrder info, boolean duplicate, boolean package_download) {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_PAY_SUCCESS");
        if (info != null) {
            intent.putExtra("KEY_PAY_ENTITY", info);
        }
        intent.putExtra("KEY_IS_DUPLICATE", duplicate);
        intent.putExtra("KEY_HAS_PAY_ENTITY", package_download);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Runs on the network executor through PayResultTask and turns the server's order reply into
     * stored state plus one broadcast.
     */
    final static void processPayResult(String result, int channelId, String key, int lgs,
                                       int itemType, String productName, int itemId,
                                       PeriodGoods periodGoods,
                                       String bookProductUrl, String channelType,
                                       String corvusUrl, String corvusCheck, int productType,
                                       Map headers) {

        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        try {
            AlipayOrder info = ApiResponseParser.createOrder(db, result, channelId,
                    key, lgs, itemType, productName, itemId, periodGoods,
                    bookProductUrl, channelType, corvusUrl, corvusCheck,
                    productType, headers);
            if (info != null) {
                // payStatus 2 means the order is already paid, so it goes straight to a buy record
                // and a success broadcast flagged as duplicate.
                if (info.payStatus == 2) {
                    saveAndNotifyOrder(db, info);
                    broadcastPaySuccess(info, true, true);
                } else {
                    // Any other status keeps a pending order stored locally so payment can
                    // continue.
                    PurchaseDao.getInstance().saveAlipayOrder(db, info);
                    broadcastOrderInfo(info);
                }
            } else {
                // No order could be built: the stored pending order for this item, channel, goods
                // id and lgs is removed before failure is reported.
                PurchaseDao.getInstance().deleteAlipayOrder(db, itemId, channelId,
                        periodGoods.id, lgs);
                broadcastOrderInfoFail(0);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            // Cleanup has its own try so a second failure is logged and the failure broadcast is
            // still sent.
            try {
                PurchaseDao.getInstance().deleteAlipayOrder(db, itemId, channelId,
                        periodGoods.id, lgs);
            } catch (Exception e2) {
                ErrorLogger.log(e2);
            }
            broadcastOrderInfoFail(0);
        } finally {
            MainDatabaseManager.getInstance().release();
        }
    }

    /**
     * Grants access when the content is free, when lgs as a string is in bookIds, or else when a
     * valid order exists; for example lgs 42 with bookIds ["42"] returns true without touching the
     * database.
     */
    public static boolean hasAccess(MainDatabase db, int lgs, boolean isFree, ArrayList<String> bookIds, ArrayList<PeriodGoods> orderList) {
        if (isFree) {
            return true;
        }
        if (bookIds != null && !bookIds.isEmpty() && bookIds.contains(String.valueOf(lgs))) {
            return true;
        }
        return hasValidOrder(db, orderList);
    }

    /**
     * check if order valid, by time
     */
    public static boolean hasValidOrder(MainDatabase db, ArrayList<PeriodGoods> orderList) {

        // A null or empty list means no valid order.
        if (orderList == null || orderList.isEmpty()) {
            return false;
        }

        // Times are compared in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        for (PeriodGoods item : orderList) {
            // Only bought orders (buyState 2) count, and the first valid one ends the search with
            // true.
            if (item.buyState == 2) {
                if (ItemTypes.isFreeItem(item)) {
                    return true;
                } else if (ItemTypes.isOneItem(item)) {
                    // -1 marks a time not yet loaded; it is read once from the member's buy record
                    // and cached on the item, so later calls skip the query. Loading needs a
                    // signed-in member.
                    if (item.buyExpirationTime == -1) {
                        item.buyExpirationTime = PurchaseDao.getInstance().getBuyRecordLong(db,
                                item.itemType, item.itemId, VVPApplication.instance.member.id, item.id,
                                "expiration_time");
                    }
                    if (now <= item.buyExpirationTime)
                        return true;
                } else if (ItemTypes.isTwoItem(item)) {
                    if (item.buyStartTime == -1)
                        item.buyStartTime = PurchaseDao.getInstance().getBuyRecordLong(db, item.itemType, item.itemId,
                                VVPApplication.instance.member.id, item.id, "start_time");
                    if (item.buyExpirationTime == -1)
                        item.buyExpirationTime = PurchaseDao.getInstance().getBuyRecordLong(db, item.itemType, item.itemId,
                                VVPApplication.instance.member.id, item.id, "expiration_time");

                    // Inclusive at both ends: with start 900 and expiration 1100, now 900 and now
                    // 1100 both pass, 1101 does not.
                    if (now >= item.buyStartTime && now <= item.buyExpirationTime)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Same time rules as hasValidOrder for one order but without loading missing times, so an
     * expiration still at -1 never passes. A null order gives false.
     */
    public static boolean isOrderValid(PeriodGoods order) {
        long now = System.currentTimeMillis() / 1000;
        if (order != null) {
            if (order.buyState == 2) {
                if (ItemTypes.isFreeItem(order)) {
                    return true;
                } else if (ItemTypes.isOneItem(order)) {
                    if (now <= order.buyExpirationTime)
                        return true;
                } else if (ItemTypes.isTwoItem(order)) {
                    if (now >= order.buyStartTime && now <= order.buyExpirationTime)
                        return true;
                }
            }
        }
        return false;
    }

    public static void broadcastPayFail() {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_PAY_FAIL");
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Does nothing without a signed-in member; the member id is read before the task is queued.
     */
    public static void recheckPurchase() {
        if (VVPApplication.instance.member != null) {
            final int userId = VVPApplication.instance.member.id;
            VVPApplication.instance.ioExecutor.execute(() -> {
                MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    // A failed lookup counts as no paid order, so the check ends without a sync.
                    boolean hasPayeOrder = false;
                    try {
                        hasPayeOrder = PurchaseDao.getInstance().hasPaidAlipayOrder(db, userId);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                    // A sync starts only when a paid order is stored locally and the network is
                    // up; syncOrderState then queues its own work.
                    if (hasPayeOrder && ApiClient.isNetworkAvailable()) {
                        PayFlow.syncOrderState(userId);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            });
        }
    }

    /**
     * Hands the reply to a PayResultTask so parsing and database writes run on the network
     * executor instead of in the response callback.
     */
    private static void executePayResult(String result, int channelId, String key, int lgs,
                                         int itemType, String productName, int itemId,
                                         PeriodGoods info, String bookProductUrl,
                                         String channelType, String corvusUrl, String corvusCheck,
                                         int productType,
                                         Map<String, String> headers) {
        VVPApplication.instance.networkExecutor.execute(new PayResultTask(result, channelId, key, lgs,
                itemType, productName, itemId,
                info, bookProductUrl,
                channelType, corvusUrl, corvusCheck, productType, headers));
    }

    /**
     * Package-level route to the private failure broadcast, used by the request callback.
     */
    static void notifyOrderInfoFail(int error) {
        broadcastOrderInfoFail(error);
    }

    /**
     * The code goes under KEY_WORKER_ERROR_CODE; every call shown here passes 0.
     */
    private static void broadcastOrderInfoFail(int error) {
        Intent intent = new Intent();
        intent.setAction("PAY_BC_GET_ORDER_INFO_FAIL");
        intent.putExtra("KEY_WORKER_ERROR_CODE", error);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Asks the server for order info for the goods id of info, so info must not be null. Success
     * hands the reply on for processing; a callback error or an exception while sending becomes an
     * order-info failure with error 0.
     */
    final static void requestPurchase(String channelName, int channelId, int payType,
                                      int legacyType, PeriodGoods info, String productCode,
                                      int itemType, int itemId, String productName,
                                      int goodsType, String bookProductUrl, String channelType,
                                      String corvusUrl, String corvusCheck, int productType) {
        try {
            ApiClient.requestPayOrderInfo(channelName, channelId, payType,
                    legacyType, info.id, new ResponseCallback() {
                        @Override
                        public void onSuccess(String result, Map<String, String> headers) {
                            executePayResult(result, payType, productCode, itemType,
                                    itemId, productName, goodsType, info, bookProductUrl,
                                    channelType, corvusUrl, corvusCheck, productType, headers);
                        }

                        @Override
                        public void onError(Throwable error) {
                            notifyOrderInfoFail(0);
                        }
                    });
        } catch (Exception e) {
            ErrorLogger.log(e);
            broadcastOrderInfoFail(0);
        }
    }

    /**
     * Queues a RequestPurchaseTask on the network executor; its arguments put payType before
     * legacyType, the reverse of this method's parameters.
     */
    private static void submitPayTask(String channelName, int channelId, int legacyType,
                                      int payType, String productCode, int itemType,
                                      int itemId, String productName,
                                      int goodsType, PeriodGoods order, String bookProductUrl,
                                      String channelType, String corvusUrl, String corvusCheck,
                                      int productType) {
        VVPApplication.instance.networkExecutor.execute(new RequestPurchaseTask(channelName, channelId, payType,
                legacyType, order, productCode, itemType,
                itemId, productName,
                goodsType, bookProductUrl,
                channelType, corvusUrl, corvusCheck, productType));
    }


}
