/*
 * Runs book and series detail loading, record insertion and server sync on the application's
 * background executors, then reports each outcome to listeners as broadcast intents. Tasks that
 * touch storage get the main and, where needed, tertiary database from their managers and release
 * them in a finally block, so each get is paired with a release even when parsing or saving
 * throws. Detail loads parse server data through ApiResponseParser; only when the parsed status
 * field equals 1 do they check purchases, look up shelf state and optionally save the result.
 * Items missing locally can be fetched over the network and saved the same way. Two view helpers
 * fill tag rows from a catalog footer or a history list.
 */
package com.bravano.vvportal.helper2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.database.BookShelfDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.QrResult;
import com.bravano.vvportal.model.SeriesSlot;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.util.QrCodeHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class BookDataHelper {
    /**
     * Runs on the I/O executor, unlike the other tasks here, which use the general executor. When
     * quoteDiscuss is set, the record is inserted together with its level, book and discussion ids
     * through insertWithSync; otherwise only the record, content and item types are inserted. The
     * outcome goes to the uid-specific detail channel, with IS_ADD carrying quoteDiscuss and
     * workerType as the flag.
     */
    public static void insertRecordAsync(final String uid, final int workerType, final int recordType, final int type, final int itemType, final int level, final String bookUID, final String discussUID, final boolean quoteDiscuss) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                long id;
                if (quoteDiscuss) {
                    id = DatabaseTasks.insertWithSync(mainDatabase, recordType, type, itemType, level, bookUID, discussUID,null, true);
                } else {
                    id = DatabaseTasks.insertRecord(mainDatabase, recordType, type, itemType);
                }

                // DatabaseTasks signals failure with -1. Any other value is sent on as the
                // broadcast payload, boxed to a Long, so listeners receive the returned id.
                if (id != -1) {
                    broadcastDetailSuccessWithAdd(workerType, uid, id, quoteDiscuss);
                } else broadcastDetailFailWithAdd(0, uid, workerType, quoteDiscuss);

            } catch (Exception e) {
                ErrorLogger.log(e);
                // A thrown exception is reported the same way as a -1 id, with error code 0.
                broadcastDetailFailWithAdd(0, uid, workerType, quoteDiscuss);
            } finally {
                // Runs after either broadcast, so the database is held until listeners have been
                // notified.
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Parses data as a book detail with setQrResult true, so a catalog whose level is 1 is also
     * saved and an update broadcast is sent. The Catalog is broadcast as a detail success whatever
     * its level; receivers must check the level themselves. Only a thrown exception produces
     * detail_fail, with code 0.
     */
    public static void loadBookAsync(String uid, int workerType, String data, int fromType, boolean isStranger) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                Catalog catalog = loadBookInfo(mainDatabase, tertiaryDatabase, data, fromType, true, isStranger);
                broadcastDetailSuccess(workerType, uid, catalog);

            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastDetailFail(0, uid, workerType);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Series counterpart of loadBookAsync. It saves with updateOnly false, and it broadcasts the
     * SeriesSlot as a success whatever its order value.
     */
    public static void loadSeriesAsync(String uid, int workerType, String data, int fromType, boolean isStranger) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                SeriesSlot seriesSlot = loadSeriesInfo(mainDatabase, tertiaryDatabase, data, fromType, true, false, isStranger);
                broadcastDetailSuccess(workerType, uid, seriesSlot);

            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastDetailFail(0, uid, workerType);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Here uid is handed to loadBookInfo as its data string, isStranger as setQrResult and true as
     * isStranger. Only a catalog whose level is 1 reaches the pay fragment's success action. Any
     * other level is sent as API_RESULT on the fail action, and an exception sends 0.
     */
    public static void loadBookDetailAsync(String uid, int type, boolean isStranger) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                Catalog catalog = loadBookInfo(mainDatabase, tertiaryDatabase, uid, type, isStranger, true);
                if (catalog.level == 1)
                    broadcastBookSuccess(catalog, isStranger);
                else broadcastPayInfoFail(catalog.level);

            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastPayInfoFail(0);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Like loadBookDetailAsync: uid is parsed as the data string, isStranger decides whether the
     * result is saved, and an existing series is saved with updateOnly true. An order of 1 is the
     * success case; any other order is forwarded as API_RESULT.
     */
    public static void loadSeriesDetailAsync(String uid, int type, boolean isStranger) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                SeriesSlot seriesSlot = loadSeriesInfo(mainDatabase, tertiaryDatabase, uid, type, isStranger, true, true);
                if (seriesSlot.order == 1)
                    broadcastSeriesSuccess(seriesSlot, isStranger);
                else broadcastPayInfoFail(seriesSlot.order);
            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastPayInfoFail(0);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Issues the request from the executor. The response is written into both databases by a
     * second executor task. The request's onError does nothing, so network failures produce no
     * broadcast and no log.
     */
    public static void syncBooksAsync(final HashMap<String, String> formsParams, final HashMap<String, String> headerMap) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                ApiClient.requestMoreBookInfo(formsParams, headerMap, new ResponseCallback() {
                    @Override
                    public void onSuccess(String data, Map<String, String> headers) {
                        // Parsing and saving go into their own executor task, so both databases
                        // are got and released within that task, whatever thread delivers the
                        // callback.
                        VVPApplication.instance.executor.execute(() -> {
                            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                            try {
                                ApiResponseParser.loadBookShelf(mainDatabase, tertiaryDatabase, data);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            } finally {
                                MainDatabaseManager.getInstance().release();
                                TertiaryDatabaseManager.getInstance().release();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            } catch (Exception e) {
                // Catches only exceptions thrown while the request is being issued; failures
                // inside onSuccess are logged by the inner catch.
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * Series-list counterpart of syncBooksAsync. It follows the same two-task flow and likewise
     * ignores request errors.
     */
    public static void syncSeriesAsync(final HashMap<String, String> formsParams, final HashMap<String, String> headerMap) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                ApiClient.requestMoreSeriesBookInfo(formsParams, headerMap, new ResponseCallback() {
                    @Override
                    public void onSuccess(String data, Map<String, String> headers) {
                        VVPApplication.instance.executor.execute(() -> {
                            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                            try {
                                ApiResponseParser.loadSeriesList(mainDatabase, tertiaryDatabase, data);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            } finally {
                                MainDatabaseManager.getInstance().release();
                                TertiaryDatabaseManager.getInstance().release();
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * Returns the parsed catalog unchanged unless its level is 1 and it has a section. In that
     * case the steps run in order: purchase check, shelf lookup stored in state, lesson list for
     * the type-thirteen column kind, then an optional save. A JSONException from the parser
     * propagates to the calling task, which reports the failure.
     */
    private static Catalog loadBookInfo(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, String data, int fromType, boolean setQrResult, boolean isStranger) throws JSONException {
        Catalog catalog = ApiResponseParser.loadBookDetail(mainDatabase, tertiaryDatabase, data, setQrResult);

        if (catalog.level == 1) {
            if (catalog.section != null) {
                PayFlow.checkPurchaseMismatch(mainDatabase, fromType, catalog.section.items, isStranger);

                // Kind 1 marks a book in the shelf lookup; loadSeriesInfo passes 2 for a series.
                catalog.state = BookShelfDao.getInstance().existsInShelf(mainDatabase, catalog.section.type, 1, fromType);

                // Lessons are read from the tertiary database only when the section's columns
                // value passes ItemTypes.isTypeThirteen; other sections keep whatever
                // multimediaItems the parser set.
                if (ItemTypes.isTypeThirteen(catalog.section.columns))
                    catalog.section.multimediaItems = ContentDao2.getInstance().queryLessons(tertiaryDatabase, catalog.section.type, catalog.section.columns, false);

                // Comes last, so the section being saved already carries the lessons loaded above.
                if (setQrResult)
                    notifyResult(mainDatabase, tertiaryDatabase, 1, catalog);
            }
        }

        return catalog;
    }

    /**
     * Unlike loadBookInfo, there is no null check on series once order is 1. The shelf result is
     * stored in index, and updateOnly is forwarded to saveSeriesInternal.
     */
    private static SeriesSlot loadSeriesInfo(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, String data, int fromType, boolean setQrResult, boolean updateOnly, boolean isStranger) throws JSONException {
        SeriesSlot seriesSlot = ApiResponseParser.loadSeriesDetail(mainDatabase, tertiaryDatabase, data, setQrResult);

        if (seriesSlot.order == 1) {
            PayFlow.checkPurchaseMismatch(mainDatabase, fromType, seriesSlot.series.items, isStranger);

            seriesSlot.index = BookShelfDao.getInstance().existsInShelf(mainDatabase, seriesSlot.series.type, 2, fromType);

            if (setQrResult)
                saveResult(mainDatabase, tertiaryDatabase, 2, seriesSlot, updateOnly);
        }

        return seriesSlot;
    }

    /**
     * Book saves always use updateOnly false.
     */
    private static void notifyResult(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int type, Object result) {
        saveResult(mainDatabase, tertiaryDatabase, type, result, false);
    }

    /**
     * Type 1 means result is a Catalog; any other type means a SeriesSlot. A mismatched cast
     * throws ClassCastException, which is caught here. After saving, an update success is
     * broadcast with the saved section's or series' type value as the id. Failures are only
     * logged, so callers never learn that a save failed.
     */
    private static void saveResult(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, int type, Object result, boolean updateOnly) {
        try {
            int uid;
            if (type == 1) {
                ContentDao.getInstance().saveBook(mainDatabase, tertiaryDatabase, ((Catalog) result).section);
                uid = ((Catalog) result).section.type;
            } else {
                ContentDao.getInstance().saveSeriesInternal(mainDatabase, ((SeriesSlot) result).series, updateOnly, true);
                uid = ((SeriesSlot) result).series.type;
            }
            BroadcastHelper.sendUpdateItemSuccess(type, uid);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * API_RESULT holds the parsed level or order that was not 1, or 0 when the load threw.
     */
    private static void broadcastPayInfoFail(int result) {
        Intent mIntent = new Intent("pay_frag_get_info_fail");
        mIntent.putExtra("API_RESULT", result);
        BroadcastHelper.sendBroadcast(mIntent);
    }

    /**
     * Carries the full Catalog, which must be Serializable for putExtra, plus the stranger flag
     * under the second data key.
     */
    private static void broadcastBookSuccess(Catalog catalog, boolean isStranger) {
        Intent mIntent = new Intent("pay_frag_get_book_success");
        mIntent.putExtra("KEY_WORKER_DATA", catalog);
        mIntent.putExtra("KEY_WORKER_DATA_2", isStranger);
        BroadcastHelper.sendBroadcast(mIntent);
    }

    /**
     * Same keys as the book success intent, so receivers tell the two apart by action name only.
     */
    private static void broadcastSeriesSuccess(SeriesSlot series, boolean isStranger) {
        Intent mIntent = new Intent("pay_frag_get_series_success");
        mIntent.putExtra("KEY_WORKER_DATA", series);
        mIntent.putExtra("KEY_WORKER_DATA_2", isStranger);
        BroadcastHelper.sendBroadcast(mIntent);
    }

    /**
     * Plain loads send IS_ADD false; only insertRecordAsync can send true.
     */
    private static void broadcastDetailSuccess(int flag, String uid, Serializable data) {
        broadcastDetailSuccessWithAdd(flag, uid, data, false);
    }

    /**
     * The action name is "detail_success" followed by uid, so only receivers registered for that
     * exact uid get it. For example, uid "42" gives "detail_success42", and a null uid gives
     * "detail_successnull".
     */
    private static void broadcastDetailSuccessWithAdd(int flag, String uid, Serializable data, boolean isAdd) {
        Intent mIntent = new Intent("detail_success" + uid);
        mIntent.putExtra("IS_ADD", isAdd);
        mIntent.putExtra("KEY_WORKER_FLAG", flag);
        mIntent.putExtra("KEY_WORKER_DATA", data);
        BroadcastHelper.sendBroadcast(mIntent);
    }

    private static void broadcastDetailFail(int result, String uid, int flag) {
        broadcastDetailFailWithAdd(result, uid, flag, false);
    }

    /**
     * Builds the action from uid as the success broadcast does. KEY_WORKER_ERROR_CODE is always 0
     * from the callers in this class.
     */
    private static void broadcastDetailFailWithAdd(int result, String uid, int flag, boolean isAdd) {
        Intent mIntent = new Intent("detail_fail" + uid);
        mIntent.putExtra("KEY_WORKER_ERROR_CODE", result);
        mIntent.putExtra("IS_ADD", isAdd);
        mIntent.putExtra("KEY_WORKER_FLAG", flag);
        BroadcastHelper.sendBroadcast(mIntent);
    }

    /**
     * Returns true as soon as the item exists locally and passes the validity check. Otherwise it
     * returns false at once. When download is set, it first starts a background fetch, but it does
     * not wait for it; completion is signalled later by update_not_exist_item_success.
     */
    public static boolean verifyItemPermission(MainDatabase mainDatabase, int uid, int fromType, int updateType, String fullUrl, String fullPicUrl, QrResult result, boolean download) {
        if (ContentDao.getInstance().isItemExistsValid(mainDatabase, fromType, String.valueOf(uid), true)) {
            return true;
        } else {
            if (download) {
                fetchAndSaveItem(uid, fromType, updateType, fullUrl, fullPicUrl, result);
            }
            return false;
        }
    }

    /**
     * Does nothing when no network is available. fromType 1 takes the book path; every other value
     * takes the series path, whose parameters are in a different order.
     */
    private static void fetchAndSaveItem(int uid, int fromType, int updateType, String fullUrl, String fullPicUrl, QrResult result) {
        try {
            if (ApiClient.isNetworkAvailable()) {
                if (fromType == 1) {
                    fetchBookIfValid(uid, fromType, updateType, fullUrl, fullPicUrl, result);
                } else {
                    fetchItemData(uid, fullPicUrl, updateType, fullUrl, fromType, result);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }



    /**
     * Maps its arguments onto requestAsync: uid as series id, fullPicUrl as series identifier,
     * updateType as company id, fullUrl as company identifier, and no tag. Only a parsed order of
     * 1 saves the series, processes the optional QR result, and broadcasts the item update; other
     * orders are dropped silently.
     */
    public static void fetchItemData(int uid, String fullPicUrl, int updateType, String fullUrl, int fromType, QrResult result) {
        requestAsync(false, uid, fullPicUrl, updateType, fullUrl, null, new ResponseCallback() {
            @Override
            public void onSuccess(String data, Map<String, String> headers) {
                VVPApplication.instance.executor.execute(() -> {
                    MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                    TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                    try {
                        SeriesSlot seriesSlot = ApiResponseParser.loadSeriesDetail(mainDatabase, tertiaryDatabase, data, true);
                        if (seriesSlot.order == 1) {
                            ContentDao.getInstance().saveSeriesSimple(mainDatabase, seriesSlot.series, true);
                            // QR processing runs only after the series has been saved, so the
                            // handler sees the stored item.
                            if (result != null)
                                releaseSession(mainDatabase, tertiaryDatabase, result);
                            broadcastUpdateItemSuccess(uid, fromType);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        MainDatabaseManager.getInstance().release();
                        TertiaryDatabaseManager.getInstance().release();
                    }
                });
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    /**
     * Receivers get the caller's uid and fromType, not ids taken from the parsed response.
     */
    private static void broadcastUpdateItemSuccess(int itemId, int fromType) {
        Intent mIntent = new Intent("update_not_exist_item_success");
        mIntent.putExtra("ITEM_ID", itemId);
        mIntent.putExtra("ITEM_TYPE", fromType);

        BroadcastHelper.sendBroadcast(mIntent);
    }

    /**
     * TextUtils.isEmpty treats null as empty, so a null or empty URL in either field stops the
     * fetch before any request. fullUrl becomes the company identifier, fullPicUrl the book
     * identifier, and uid the book id.
     */
    private static void fetchBookIfValid(int uid, int fromType, int updateType, String fullUrl, String fullPicUrl, QrResult qr) {
        if (TextUtils.isEmpty(fullUrl) || TextUtils.isEmpty(fullPicUrl)) return;
        BookDataHelper.requestAsyncAlt(false, updateType, fullUrl, fullPicUrl, uid, null, new ResponseCallback() {
            @Override
            public void onSuccess(String data, Map<String, String> headers) {
                VVPApplication.instance.executor.execute(() -> {
                    MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                    TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                    try {
                        Catalog catalog = ApiResponseParser.loadBookDetail(mainDatabase, tertiaryDatabase, data, true);
                        // Non-1 levels are ignored without a broadcast, as on the series path.
                        if (catalog.level == 1) {
                            ContentDao.getInstance().saveBook(mainDatabase, tertiaryDatabase, catalog.section);
                            if (qr != null)
                                releaseSession(mainDatabase, tertiaryDatabase, qr);
                            broadcastUpdateItemSuccess(uid, fromType);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        MainDatabaseManager.getInstance().release();
                        TertiaryDatabaseManager.getInstance().release();
                    }
                });
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    /**
     * Delegates to QrCodeHandler with both open databases; the caller still owns their release.
     */
    private static void releaseSession(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, QrResult qr) {
        QrCodeHandler.processQrCode(mainDatabase, tertiaryDatabase, qr);
    }

    /**
     * Only issues the request on the executor. The callback is handed to ApiClient. An exception
     * thrown while issuing the request is logged and never reaches the callback.
     */
    public static void requestAsync(final boolean regionLimit, final int seriesId, String seriesIdentifier, final int companyId, String companyIdentifier, String tag, final ResponseCallback callback) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                ApiClient.requestSeriesInfo(regionLimit, seriesId, seriesIdentifier, companyId, companyIdentifier, tag, callback);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * Book-info counterpart of requestAsync, with the same error handling.
     */
    public static void requestAsyncAlt(final boolean regionLimit, final int companyId, String companyIdentifier, final String bookIdentifier, int bookId, final String tag, final ResponseCallback callback) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                ApiClient.requestBookInfo(regionLimit, companyId, companyIdentifier, bookIdentifier, bookId, tag, callback);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * 绑定图书的书签
     *
     * @param catalog  catalog
     * @param context  context
     * @param vBookMark vBookMark
     */
    public static boolean bindBookMarks(Catalog catalog, Context context, ViewGroup vBookMark, View labBookMark, View divider, View.OnClickListener listener) {
        // A footer that is empty, null, or the literal text "null" counts as having no bookmarks.
        // The return value is inverted: true means the label and divider were hidden, and false
        // means the tags were shown.
        if (!TextUtils.isEmpty(catalog.footer) && !catalog.footer.equals("null")) {
            labBookMark.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            // Clears earlier tags so rebinding the same view does not duplicate them.
            vBookMark.removeAllViews();

            // For example, "a,b" gives two tags and "a,,b" gives three, the middle one empty. A
            // trailing comma, as in "a,b,", adds nothing, because String.split drops trailing
            // empty entries.
            String[] bookMarkArr = catalog.footer.split(",");

            LayoutInflater inflater = LayoutInflater.from(context);

            TextView tvMark;
            for (String s : bookMarkArr) {
                // Inflated with attachToRoot false so the tag gets the container's layout params
                // and is attached only once, by addView below.
                tvMark = (TextView) inflater.inflate(R.layout.item_book_detail_book_mark, vBookMark, false);
                TextUtil.setTextOrEmpty(tvMark, s);
                tvMark.setOnClickListener(listener);
                vBookMark.addView(tvMark);
            }
            return false;
        } else {
            labBookMark.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            return true;
        }
    }

    /**
     * 绑定图书馆历史标签
     */
    public static boolean bindHistoryTags(List<PageInfo> historyList, FlowLayout mFlHistory, View.OnClickListener onClickListener) {
        // An empty list makes the flow layout INVISIBLE, so it keeps its space, and returns false.
        // A null list throws here.
        if (historyList.isEmpty()) {
            mFlHistory.setVisibility(View.INVISIBLE);
            return false;
        }

        mFlHistory.setVisibility(View.VISIBLE);
        mFlHistory.removeAllViews();

        // Inflates with the application context instead of an activity context.
        LayoutInflater inflater = LayoutInflater.from(VVPApplication.instance);
        TextView tvTmp;

        for (PageInfo p : historyList) {
            tvTmp = (TextView) inflater.inflate(R.layout.layout_micro_lib_history, mFlHistory, false);
            TextUtil.setTextOrEmpty(tvTmp, p.word);
            // The tag holds the PageInfo, so the single shared listener can tell which history
            // entry was clicked.
            tvTmp.setTag(p);
            tvTmp.setOnClickListener(onClickListener);
            mFlHistory.addView(tvTmp);
        }

        return true;
    }
}
