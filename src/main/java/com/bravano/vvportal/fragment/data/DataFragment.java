/*
 * Keeps app data alive across configuration changes and serves it on request over broadcasts.
 * onCreate retains the instance, creates the two maps and registers DataRequestReceiver. Each
 * request action that the receiver hears goes to a load method, which queues a database query on
 * the application executor, releases the databases in finally and broadcasts a reply action.
 * Category, book-set and page replies carry only flags, so listeners then fetch the data through
 * getCategories, getBookList or getChannels. The other replies carry their data as an extra, and
 * the remaining fields are plain holders that callers set and read.
 */
package com.bravano.vvportal.fragment.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.BookShelfLoader;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.model.ChannelInfo;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.model.ResourceInfo2;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.task.ClearTask;
import com.bravano.vvportal.task.CountTask;
import com.bravano.vvportal.task.SyncCountTask;
import com.bravano.vvportal.task.SyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DataFragment extends BaseFragment {
    /**
     * Cache filled by loadCategories and returned by getCategories; it stays null until the first
     * query succeeds.
     */
    private List<Group> categories;
    private List<Channel> recList;
    /**
     * Channel lists keyed by section id, filled by loadRecBooks and read through getChannels;
     * created in onCreate, so it is null before that runs.
     */
    private SparseArray<ArrayList<Channel>> seriesBooks;
    /**
     * Cache filled by loadBookSets and returned by getBookList; loadRecBooks never writes here.
     */
    private ArrayList<Channel> bookList;

    private ArrayList<Section> primaryBookSets;
    private ArrayList<Section> secondaryBookSets;

    private Bitmap coverBitmap;

    /**
     * taggedBitmap is handed out only to a caller that passes the same string as bitmapTag; see
     * getBitmapByTag.
     */
    private Bitmap taggedBitmap;
    private String bitmapTag;

    private SparseIntArray payStatus;
    /**
     * Holds SparseIntArray values keyed by a caller-chosen string, through putPagePositions and
     * getPagePositions; created in onCreate.
     */
    private HashMap<String, SparseIntArray> payStatusByTag;

    /**
     * These four are stored and returned through setters and getters only; no code in this class
     * reads them.
     */
    private SyncTask setting;
    private ClearTask option;
    private SyncCountTask theme;
    private CountTask layout;

    private List<ChannelInfo> microLibs;
    private List<ChannelInfo> microLibsSecondary;

    /**
     * Kept so that onDestroy unregisters the same instance that regReceivers registered.
     */
    private DataRequestReceiver receiver;

    public DataFragment() {
    }

    /**
     * call back
     **/
    private void sendSearchRecords(ArrayList<String> recordData) {
        // Replies that carry data share the extra key KEY_DATA_FRAG_DATA, so a listener tells them
        // apart only by action.
        Intent intent = new Intent("search_return_record");
        intent.putExtra("KEY_DATA_FRAG_DATA", recordData);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void sendSearchKeywords(ArrayList<String> keywordData) {
        Intent intent = new Intent("search_return_keyword");
        intent.putExtra("KEY_DATA_FRAG_DATA", keywordData);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void sendSeriesData(Series data) {
        Intent intent = new Intent("bs_series_return_data");
        intent.putExtra("KEY_DATA_FRAG_DATA", data);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void sendMessages(ArrayList<Message2> msgData, boolean whetherScrollRv) {
        Intent intent = new Intent("per_return_msg");
        intent.putExtra("KEY_DATA_FRAG_DATA", msgData);
        // WHETHER_SCROLL_RV is passed back unchanged from the request intent's flag, which
        // defaults to false.
        intent.putExtra("WHETHER_SCROLL_RV", whetherScrollRv);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void sendPurchases(ArrayList<DownloadTask> purchaseData, boolean whetherScrollRv) {
        Intent intent = new Intent("per_return_purchase");
        intent.putExtra("KEY_DATA_FRAG_DATA", purchaseData);
        intent.putExtra("WHETHER_SCROLL_RV", whetherScrollRv);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void sendServices(ArrayList<ArrayList<ResourceInfo2>> serData, boolean whetherScrollRv) {
        Intent intent = new Intent("return_service_data");
        intent.putExtra("KEY_DATA_FRAG_DATA", serData);
        intent.putExtra("WHETHER_SCROLL_RV", whetherScrollRv);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * The shelf list goes under KEY_DATA_FRAG_DATA and the record list under KEY_DATA_FRAG_DATA_2.
     * isUpdate is echoed from the bs_get_data request, and either list may be null if the loader's
     * map lacks its key.
     */
    private void sendBookSets(boolean isUpdate, ArrayList bookSetData, ArrayList recentData) {
        Intent intent = new Intent("bs_return_data");
        intent.putExtra("KEY_DATA_FRAG_DATA", bookSetData);
        intent.putExtra("KEY_DATA_FRAG_DATA_2", recentData);
        intent.putExtra("KEY_BS_UPDATE_FLAG", isUpdate);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void sendCategories(boolean whetherScrollRv) {
        // Carries no data: the listener reads the list through getCategories once this arrives.
        Intent intent = new Intent("return_category_data");
        intent.putExtra("WHETHER_SCROLL_RV", whetherScrollRv);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void sendBookSetData(boolean whetherClear, boolean whetherScrollRv) {
        // Carries no data: the listener reads the loaded list through getBookList.
        Intent intent = new Intent("return_book_set_data");
        intent.putExtra("WHETHER_CLEAR_PAGER_POSITION", whetherClear);
        intent.putExtra("WHETHER_SCROLL_RV", whetherScrollRv);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void sendPageData(boolean whetherClearPagerPosition, boolean whetherScrollRv, String pageVolleyTag) {
        // The action is suffixed with the caller's tag so each page gets its own reply action; for
        // example, tag "home" gives return_page_datahome, and a null tag gives an action ending in
        // "null". The data is read through getChannels.
        Intent intent = new Intent("return_page_data" + pageVolleyTag);
        intent.putExtra("WHETHER_SCROLL_RV", whetherScrollRv);
        intent.putExtra("WHETHER_CLEAR_PAGER_POSITION", whetherClearPagerPosition);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void loadSearchRecords() {
        // The query and the reply broadcast both run inside the task queued on the application
        // executor, not on the receiver's thread.
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                sendSearchRecords(ContentDao.getInstance().loadSearchHistory(mainDatabase));
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                // release sits in finally so it runs even when the DAO throws; each
                // getMainDatabase call here is matched by exactly one release.
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    private void loadSearchKeywords() {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                sendSearchKeywords(ContentDao.getInstance().loadSearchKeywords(mainDatabase));
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    private void loadSeriesBooks(Intent intent) {
        // -1 marks a missing id; then no query runs and no bs_series_return_data reply is sent.
        final int seriesId = intent.getIntExtra("KEY_BOOKSHELF_SERIES_ID", -1);
        // The pay flag becomes loadBooksById's pageType argument.
        final boolean isPaid = intent.getBooleanExtra("KEY_BOOKSHELF_SERIES_PAY_STATUS", false);

        if (seriesId != -1) {
            loadBooksById(seriesId, isPaid);
        }
    }

    private void loadShelf(final boolean isUpdate) {
        // With no member, a bs_get_data request gets no reply at all.
        if (VVPApplication.instance.member == null) {
            return;
        }

        // The member id is read on the calling thread before the task is queued, so the task uses
        // this value even if member changes later.
        final int appId = VVPApplication.instance.member.id;

        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

            try {
                HashMap<String, ArrayList> map = BookShelfLoader.getInstance().loadShelfAndRecords(mainDatabase, tertiaryDatabase, appId);
                ArrayList<ItemRecord> shelfList = map.get("shelf");

                if (shelfList != null) {
                    // descending by time
                    Collections.sort(shelfList, new Comparator<ItemRecord>() {
                        @Override
                        public int compare(ItemRecord o1, ItemRecord o2) {
                            return Long.compare(o2.timestamp, o1.timestamp);
                        }
                    });
                }

                ArrayList<ItemRecord> recordList = map.get("record");
                // shelfList may still be null here and is sent as is, unsorted.
                sendBookSets(isUpdate, shelfList, recordList);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    private void loadServices(Intent intent) {
        final boolean whetherScrollRv = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);

        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                // The member is checked inside the task, so the database is still acquired and
                // released when member is null, and no reply is sent then.
                if (VVPApplication.instance.member != null) {
                    sendServices(ContentDao.getInstance().loadServices(mainDatabase, VVPApplication.instance.member.id), whetherScrollRv);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    private void loadPurchases(Intent intent) {
        final boolean whetherScrollRv = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);

        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                // Unlike services and messages, this query does not depend on the member, so it
                // runs and replies even with no member.
                ArrayList<DownloadTask> taskList = PurchaseDao.getInstance().listBuyOrders(mainDatabase, tertiaryDatabase);
                sendPurchases(taskList, whetherScrollRv);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    private void loadMessages(Intent intent) {
        if (VVPApplication.instance.member == null) {
            return;
        }
        final int appId = VVPApplication.instance.member.id;
        // Both id and type are captured before queuing, after the null check above.
        final int appType = VVPApplication.instance.member.type;
        final boolean whetherScrollRv = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);

        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

            try {
                sendMessages(ContentDao.getInstance().loadMessages(mainDatabase, tertiaryDatabase, appId, appType), whetherScrollRv);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    private void loadCategories(Intent intent) {
        // The flag defaults to true when the extra is absent, so a request without it always
        // queries the database.
        final boolean whetherGetDbData = intent.getBooleanExtra("WHETHER_GET_DB_DATA", true);
        final boolean whetherScrollRv = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);

        // With the flag false and a non-empty cache, the reply goes out at once on the receiver's
        // thread; with the flag false but the cache null or empty, the query runs anyway.
        if (whetherGetDbData || categories == null || categories.isEmpty()) {
            VVPApplication.instance.executor.execute(() -> {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    // The field is replaced wholesale before the reply. If the DAO throws, the
                    // field keeps its old value and no reply is sent.
                    categories = ContentDao.getInstance().loadCategories(mainDatabase, -1);
                    sendCategories(whetherScrollRv);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            });
        } else {
            sendCategories(whetherScrollRv);
        }
    }

    private void loadBookSets(Intent intent) {
        final boolean whetherGetDbData = intent.getBooleanExtra("WHETHER_GET_DB_DATA", true);
        final boolean whetherClear = intent.getBooleanExtra("WHETHER_CLEAR_PAGER_POSITION", false);
        final boolean whetherScrollRv = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);

        if (whetherGetDbData || bookList == null || bookList.isEmpty()) {
            VVPApplication.instance.executor.execute(() -> {
                MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                try {
                    // Passes a fixed location argument; the result replaces bookList before the
                    // reply, and on failure no reply is sent.
                    bookList = ContentDao.getInstance().loadChannelsByLocation(mainDatabase, tertiaryDatabase, 5);
                    sendBookSetData(whetherClear, whetherScrollRv);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    MainDatabaseManager.getInstance().release();
                    TertiaryDatabaseManager.getInstance().release();
                }
            });
        } else {
            sendBookSetData(whetherClear, whetherScrollRv);
        }
    }

    private void loadRecBooks(final Intent intent) {
        final boolean whetherGetDbData = intent.getBooleanExtra("WHETHER_GET_DB_DATA", true);
        final boolean whetherClearPagerPosition = intent.getBooleanExtra("WHETHER_CLEAR_PAGER_POSITION", false);
        final boolean whetherScrollRv = intent.getBooleanExtra("WHETHER_SCROLL_RV", false);
        final String pageVolleyTag = intent.getStringExtra("PAGE_DATA_PAGE_VOLLEY_TAG");

        // -1 when the extra is missing; with no usable cached list, that case queues nothing and
        // sends no reply.
        final int sectionId = intent.getIntExtra("PAGE_DATA_ID", -1);
        final int appId = intent.getIntExtra("CHANNEL_APP_ID", -1);
        // The cache is checked per section, so one section's cached list never answers a request
        // for another.
        ArrayList<Channel> recList1 = seriesBooks.get(sectionId);

        if (whetherGetDbData || recList1 == null || recList1.isEmpty()) {
            if (sectionId != -1) {
                VVPApplication.instance.executor.execute(() -> {
                    MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                    TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                    try {
                        // This local list is stored only in seriesBooks under sectionId; the
                        // bookList field is untouched.
                        ArrayList<Channel> bookList = ContentDao.getInstance().loadChannelsByLocationApp(mainDatabase, tertiaryDatabase, sectionId, appId);
                        // put replaces any earlier list for the same section, so the reply that
                        // follows always matches the latest query.
                        seriesBooks.put(sectionId, bookList);
                        sendPageData(whetherClearPagerPosition, whetherScrollRv, pageVolleyTag);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        MainDatabaseManager.getInstance().release();
                        TertiaryDatabaseManager.getInstance().release();
                    }
                });
            }
        } else {
            sendPageData(whetherClearPagerPosition, whetherScrollRv, pageVolleyTag);
        }
    }

    private void loadBooksById(int sectionId, boolean pageType) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                // Ids of series books taken from purchase data are passed into loadSeries along
                // with the section id and the pay flag.
                ArrayList<String> scIdList = PurchaseDao.getInstance().listSeriesBookIds(mainDatabase);
                Series series = ContentDao.getInstance().loadSeries(mainDatabase, tertiaryDatabase, sectionId, true, pageType, scIdList, true, -1);
                sendSeriesData(series);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    private void handleShelfUpdate(final Intent intent) {
        // The update flag defaults to false and is echoed back in the bs_return_data reply.
        loadShelf(intent.getBooleanExtra("KEY_BS_UPDATE_FLAG", false));
    }

    /**
     * reg receivers
     **/
    private void regReceivers() {
        IntentFilter filter = new IntentFilter();
        // A new receiver is created on each call; onCreate is the only caller, and that runs once
        // per retained instance.
        receiver = new DataRequestReceiver();

        filter.addAction("get_book_set_data");
        filter.addAction("get_rec_data");
        filter.addAction("get_category_data");
        filter.addAction("get_service_data");
        filter.addAction("bs_get_data");
        filter.addAction("bs_series_get_data");
        filter.addAction("per_get_purchase");
        filter.addAction("per_get_msg");
        filter.addAction("search_get_keyword");
        filter.addAction("search_get_record");

        // These ten actions match the ten cases in DataRequestReceiver's switch one to one.
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    /**
     * logic
     **/
    public Bitmap getBitmapByTag(String tag) {
        // If "a" is stored and "b" is asked for, the result is null; an empty stored tag returns
        // null for every request.
        if (TextUtils.isEmpty(bitmapTag) || !bitmapTag.equals(tag)) {
            return null;
        }
        return taggedBitmap;
    }

    public ArrayList<Section> getPrimaryBookSets() {
        return primaryBookSets;
    }

    public ArrayList<Channel> getChannels(int sectionId) {
        // Null until loadRecBooks has stored a list for that section id.
        return seriesBooks.get(sectionId);
    }

    /**
     * setter and getter
     **/

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
    }

    public void setTaggedBitmap(Bitmap bitmap, String tag) {
        // Bitmap and tag are set together, so getBitmapByTag checks a request against the tag that
        // came with the current bitmap.
        this.taggedBitmap = bitmap;
        this.bitmapTag = tag;
    }

    public void setPayStatus(SparseIntArray payStatus) {
        this.payStatus = payStatus;
    }

    public void setSetting(SyncTask setting) {
        this.setting = setting;
    }

    public void setOption(ClearTask option) {
        this.option = option;
    }

    public void setTheme(SyncCountTask theme) {
        this.theme = theme;
    }

    public void setLayout(CountTask layout) {
        this.layout = layout;
    }

    public void putPagePositions(String phrase, SparseIntArray payStatus) {
        // Replaces any array already stored under the same phrase; throws if called before
        // onCreate, because the map is created there.
        this.payStatusByTag.put(phrase, payStatus);
    }

    public void setPrimaryBookSets(ArrayList<Section> primaryBookSets) {
        this.primaryBookSets = primaryBookSets;
    }

    public void setMicroLibs(List<ChannelInfo> microLibs) {
        this.microLibs = microLibs;
    }

    public SparseIntArray getPagePositions(String phrase) {
        return payStatusByTag.get(phrase);
    }

    public ArrayList<Section> getSecondaryBookSets() {
        return secondaryBookSets;
    }

    public void setSecondaryBookSets(ArrayList<Section> secondaryBookSets) {
        this.secondaryBookSets = secondaryBookSets;
    }

    public void setMicroLibsSecondary(List<ChannelInfo> microLibsSecondary) {
        this.microLibsSecondary = microLibsSecondary;
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public void setRecList(List<Channel> recList) {
        this.recList = recList;
    }

    public void clearCoverBitmap() {
        // After this, getCoverBitmap returns null until setCoverBitmap is called again.
        coverBitmap = null;
    }

    public SparseIntArray getPayStatus() {
        return payStatus;
    }

    public SyncTask getSetting() {
        return setting;
    }

    public ClearTask getOption() {
        return option;
    }

    public SyncCountTask getTheme() {
        return theme;
    }

    public CountTask getLayout() {
        return layout;
    }

    public List<ChannelInfo> getMicroLibs() {
        return microLibs;
    }

    public List<ChannelInfo> getMicroLibsSecondary() {
        return microLibsSecondary;
    }

    public ArrayList<Channel> getBookList() {
        return bookList;
    }

    public List<Group> getCategories() {
        return categories;
    }

    public List<Channel> getRecList() {
        return recList;
    }

    /**
     * lifecycle
     **/

    @Override
    protected void onAttachContext(Context context) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so getChannels, loadRecBooks, putPagePositions and getPagePositions depend
        // on onCreate having run first.
        seriesBooks = new SparseArray<>();
        payStatusByTag = new HashMap<>();
        // The retained instance outlives activity recreation, so the caches and the single
        // registered receiver survive it.
        setRetainInstance(true);
        regReceivers();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so no further requests reach this instance; tasks
        // already queued may still broadcast their replies.
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    class DataRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action is ignored; an action that matches no case falls through the switch
            // with no effect.
            if (action == null) return;

            switch (action) {
                case "get_service_data":
                    loadServices(intent);
                    break;
                case "get_book_set_data":
                    loadBookSets(intent);
                    break;
                case "get_rec_data":
                    loadRecBooks(intent);
                    break;
                case "get_category_data":
                    loadCategories(intent);
                    break;
                case "bs_get_data":
                    // Goes through handleShelfUpdate, which reads the update flag before loading
                    // the shelf.
                    handleShelfUpdate(intent);
                    break;
                case "bs_series_get_data":
                    // Reads the series id and pay flag from the intent, then loads the series
                    // through loadBooksById.
                    loadSeriesBooks(intent);
                    break;
                case "per_get_purchase":
                    loadPurchases(intent);
                    break;
                case "per_get_msg":
                    loadMessages(intent);
                    break;
                case "search_get_keyword":
                    loadSearchKeywords();
                    break;
                case "search_get_record":
                    loadSearchRecords();
                    break;
            }
        }
    }
}
