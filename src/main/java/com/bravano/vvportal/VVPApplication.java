package com.bravano.vvportal;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.image.BitmapCache;
import com.bravano.vvportal.image.DiskBitmapCache;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.statistic.StatisticRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: holds the session (current member, app configuration), the executors,
 * the Volley request queue and the image caches that the whole app shares.
 */
public class VVPApplication extends Application {

    // the market (store) this build is published in: sent with every request and statistic
    private static final int MARKET = 1;

    public static VVPApplication instance;

    // thread pools: general work, server calls, database and disk work
    public ExecutorService executor;
    public ExecutorService networkExecutor;
    public ExecutorService ioExecutor;

    private RequestQueue requestQueue;
    public ImageLoader imageLoader;
    public LruCache<String, Bitmap> memoryCache;
    public DiskBitmapCache diskCache;
    public BitmapCache bitmapCache;

    // the logged-in (or guest) member and the one before
    public Member member;
    public Member lastMember;
    // third-party login waiting for a phone number to bind
    public Member pendingBindMember;
    public Bitmap pendingBindAvatar;
    public String pendingBindUserInfo;
    public boolean loginFromViewer;
    public boolean lastLoginFromViewer;

    public final AppInfo appInfo = new AppInfo();
    public final Theme theme = new Theme();

    public boolean useSsl;
    public int requestSeq;
    public String marketId;
    public String marketChannel;
    public long serverTime;
    public long shortClickInterval = 500;
    public long longClickInterval = 1000;

    // viewer and book state
    public boolean bookOpened;
    public int openedBookId;
    public int pendingBookId;
    public boolean pendingBookRequested;
    public int currentDownloadId;
    public boolean payFromViewer;
    public boolean viewerPaySuccess;
    public int viewerPayItemId;
    public PeriodGoods viewerPayPeriodGoods;
    public boolean bookFinished;
    public int finishedBookId;
    public boolean channelMarked;
    public int markedChannelId;
    public int toHiddenAreaPageNo;
    public boolean isBackHiddenArea;
    public boolean serviceChanged;
    public boolean isRefreshing;
    public boolean onlineVideoPlaying;

    public final ArrayList<String> pushMessageList = new ArrayList<>();
    public final ArrayList<String> pushContentList = new ArrayList<>();
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        executor = Executors.newFixedThreadPool(4);
        networkExecutor = Executors.newFixedThreadPool(3);
        ioExecutor = Executors.newSingleThreadExecutor();

        requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        requestQueue.start();
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        diskCache = new DiskBitmapCache();
        bitmapCache = new BitmapCache();
        imageLoader = new ImageLoader(requestQueue, bitmapCache);

        useSsl = AppPrefs.isRequestSsl();
        requestSeq = AppPrefs.getSeq();
        marketId = AppPrefs.getMarketFlag();
        if (marketId == null) AppPrefs.setMarketFlag(marketId = String.valueOf(MARKET)); // first start: this build's market
        marketChannel = CacheFileUtils.getMarketChannel(Integer.parseInt(marketId));
        AppPrefs.applyAppInfo();
        AppPrefs.applyAppIdentity();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity a) { if (startedActivities++ == 0) StatisticRecorder.recordAppWakeSleep(1); }
            public void onActivityStopped(Activity a) { if (--startedActivities == 0) StatisticRecorder.recordAppWakeSleep(0); }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public void cancelRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }

    // a member logged in (or the guest was set): a third-party login waiting to bind a phone is over
    public void onMemberChanged(Member m) {
        member = m;
        pendingBindMember = null;
        pendingBindAvatar = null;
        pendingBindUserInfo = null;
    }

    public static void setBookOpened(int bookId, boolean opened) {
        instance.bookOpened = opened;
        instance.openedBookId = bookId;
    }

    public static boolean isInForeground() {
        return instance.startedActivities > 0;
    }

    // launcher badge: the count goes to launchers that read the badge broadcast
    public static void setBadgeCount(int count, Notification notification) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", instance.getPackageName());
        Intent launch = instance.getPackageManager().getLaunchIntentForPackage(instance.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        instance.sendBroadcast(intent);
    }

    public void savePushMessage(String title, String content) {
        pushMessageList.add(title);
        pushContentList.add(content);
    }

    public void setupLaunchIntent(Intent intent) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) intent.setComponent(launch.getComponent());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    public void releaseBookResources() {
        bookOpened = false;
        openedBookId = 0;
        memoryCache.evictAll();
    }

    public void setAppInfo(int appType, int scanShowState, int msgShowState, int loginPageState, int categoryType,
                           String forceUpdateVersion, String suggestUpdateVersion, int updateFlag, String updateUrl,
                           int searchStatus, String searchText, int webOpenStatus, String appHtmlDomain,
                           int relOtherAppId, int relOtherPageId, int appChannelStatus, int relOtherCompanyId,
                           int wxAutoRegister) {
        AppInfo a = appInfo;
        a.type = appType;
        a.scanShowState = scanShowState;
        a.msgShowState = msgShowState;
        a.loginPageState = loginPageState;
        a.categoryType = categoryType;
        a.forceUpdateVersion = forceUpdateVersion;
        a.suggestUpdateVersion = suggestUpdateVersion;
        a.updateFlag = updateFlag;
        a.updateUrl = updateUrl;
        a.searchStatus = searchStatus;
        a.searchText = searchText;
        a.webOpenStatus = webOpenStatus;
        a.appHtmlDomain = appHtmlDomain;
        a.relOtherAppId = relOtherAppId;
        a.relOtherPageId = relOtherPageId;
        a.appChannelStatus = appChannelStatus;
        a.relOtherCompanyId = relOtherCompanyId;
        a.wxAutoRegister = wxAutoRegister;
    }

    public void setClientInfo(int companyId, String companyIdentifier, String appIdentifier, String coinName,
                              String speedUrl, String shareUrl) {
        appInfo.companyId = companyId;
        appInfo.companyIdentifier = companyIdentifier;
        appInfo.appIdentifier = appIdentifier;
        appInfo.coinName = coinName;
        appInfo.speedUrl = speedUrl;
        appInfo.shareUrl = shareUrl;
    }

    public void setSpeedOssUrl(String url) {
        appInfo.fileBaseUrl = url;
    }

    // app_is / app_ts: the app's key and token given by the server at registration
    public void setAppIdentity(String appIs, String appTs) {
        appInfo.appKey = appIs;
        appInfo.token = appTs;
    }

    public void setAppType(int appType) {
        appInfo.type = appType;
    }

    public void setTheme(int backgroundColor, String loginCoverUrl) {
        theme.backgroundColor = backgroundColor;
        theme.loginCoverUrl = loginCoverUrl;
    }

    /** What the server says about this app: identity, company, keys, addresses and switches. */
    public static class AppInfo {
        public final int appId = 1530151114;
        public int id = appId;
        public String openAppId = String.valueOf(appId);
        public int type;
        public int companyId;
        public String companyIdentifier;
        public String appIdentifier;
        public String coinName;
        public String appKey;
        public String token;
        public String appVersion;
        public String oldVersion;
        public String baseUrl = "http://api.ebookportal.example";
        public String speedUrl;
        public String shareUrl;
        public String fileBaseUrl;
        public String logoPath;
        public String deviceModel = android.os.Build.MODEL;
        public int categoryType;
        public int defaultCategoryId;
        public int scanShowState;
        public int msgShowState;
        public int loginPageState;
        public String forceUpdateVersion;
        public String suggestUpdateVersion;
        public int updateFlag;
        public String updateUrl;
        public int searchStatus;
        public String searchText;
        public int webOpenStatus;
        public String appHtmlDomain;
        public int relOtherAppId;
        public int relOtherPageId;
        public int appChannelStatus;
        public int relOtherCompanyId;
        // 1: WeChat users register without a phone, 2: they must bind one, other: they may
        public int wxAutoRegister;

        public boolean isBindPhoneForced() {
            return wxAutoRegister == 2;
        }

        public boolean isBindPhoneDisabled() {
            return wxAutoRegister == 1;
        }

        public boolean canSkipBindPhone() {
            return !isBindPhoneForced();
        }
    }

    public static class Theme {
        public int backgroundColor;
        public String loginCoverUrl;
    }
}
