package com.bravano.vvportal.net;

import io.reactivex.Observable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Pair;

import com.android.awsomedemo.DemoTool;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.database.LocalDataDao;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.dao.PageApiDao;
import com.bravano.vvportal.net.http.HttpApi;
import com.bravano.vvportal.preference.AppPrefs;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求网络接口的控制类
 */
public final class ApiClient {

    private static void notifyVolleyError(ResponseCallback callback, VolleyError error) {
        try {
            callback.onError(error);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ErrorLogger.log(error);
    }

    private static boolean tryFallbackOnError(ResponseCallback callback, VolleyError error) {
        ErrorLogger.log(error);

        if (error != null) {
            boolean fallbackSucceed = fallBackToHttp(error.getCause(), error.getMessage());
            if (fallbackSucceed) return true;

            if (callback != null) {
                try {
                    callback.onError(error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (callback != null) {
                try {
                    callback.onError(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public static int getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager)VVPApplication.instance.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return 0;

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) return 0;

        int type = activeNetInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return 2;
        }
        else if (type == ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }

        return 0;
    }

    public static void sendReadMessage(int sysMsgRead) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildMessageReadRequest(sysMsgRead);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/readMessage", s -> {

        }, volleyError -> {

        }, params);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestServiceInfo(int pmId, int userId, int plId, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildServiceRequest(pmId, userId, plId);

        HeaderStringRequest request = new HeaderStringRequest (Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getServiceInfo", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestCategoryBook(int pmId, int categoryId, int all, String order, int lindex, boolean direction, String tag, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildCategoryPageRequest(pmId, categoryId, all, order, lindex, direction);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getCategoryBook", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestSeriesBook(int pmId, String condition, int all, String order, int lindex, String tag, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildSeriesPageRequest(pmId, condition, all, order, lindex);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getSeriesBook", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    static void requestUpdatedMediaBook(int pmId, String bookIdString, int shelf, String watermark, long lastReqTime, ResponseCallback callback) {
        try {
            HashMap<String, String> params = ApiRequestBuilder.buildBookTimeRequest(pmId, bookIdString, shelf, watermark, lastReqTime);

            HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getUpdatedMediaBook", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
            VVPApplication.instance.addToRequestQueue(request);
        }
        catch (Exception e) {
            notifyException(callback, e);
        }
    }

    static void requestBookInfoById(int pmId, String userId, String bookId, ResponseCallback callback) {
        try {
            HashMap<String, String> params = ApiRequestBuilder.buildBookIdentityRequest(pmId, userId, bookId);

            HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getBookInfoById", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
            VVPApplication.instance.addToRequestQueue(request);
        }
        catch (Exception e) {
            notifyException(callback, e);
        }
    }

    @SuppressLint("CheckResult")
    public static void saveUserInfo(SimpleRequest simpleRequest, ResponseCallback callback) {
        TaskSleep();
        simpleRequest.setUrl(VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/saveUserInfo"
                : "http://api.ebookportal.example/index.php/manager/data/saveUserInfo");
        HttpApi.getAsync(simpleRequest)
                .subscribe(pair -> callback.onSuccess(pair.first, pair.second), callback::onError);
    }

    public static void requestCompanyInfo(ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildRecordRequest();

        HeaderStringRequest request = new HeaderStringRequest (Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getCompanyInfo", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        VVPApplication.instance.addToRequestQueue(request);
    }

    private static void notifyException(ResponseCallback callback, Exception e) {
        try {
            callback.onError(e);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        ErrorLogger.log(e);
    }

    @SuppressLint("CheckResult")
    public static void requestBindPn(ResponseCallback callback, String userId, String deviceToken) throws JSONException {
        TaskSleep();

        SimpleRequest simpleRequest = ApiRequestBuilder.buildCurrentBookRequest(userId, deviceToken);

        if (simpleRequest == null || simpleRequest.params() == null) {
            callback.onError(null);
            return;
        }

        simpleRequest.setUrl(VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/bindPN"
                : "http://api.ebookportal.example/index.php/manager/data/bindPN");
        // subscribe on a worker scheduler, deliver on the main thread
        HttpApi.getAsync(simpleRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(pair -> callback.onSuccess(pair.first, pair.second), callback::onError);
    }

    public static void requestReleaseDevice(ResponseCallback callback, String userId, String deviceId, int appId, String pToken) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildLoginRequest(userId, deviceId, appId, pToken);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/releaseDevice", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        VVPApplication.instance.addToRequestQueue(request);
    }

    private static void deliverResponse(ResponseCallback callback, String response, HashMap<String, String> params) {
        callback.onSuccess(response, params);
    }

    public static void requestPayOrderInfo(String tag, int pmId, int userId, int productId, int orderCategory, ResponseCallback callback) throws JSONException {

        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/getPayOrderInfo" : "http://api.ebookportal.example/index.php/manager/data/getPayOrderInfo");
        HashMap<String, String> params = ApiRequestBuilder.buildPayRequest(pmId, userId, productId, orderCategory);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestPayOrderInfo(tag, pmId, userId, productId, orderCategory, callback);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestMessage(String tag, int pmId, long timestamp, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildTimeRequest(timestamp, pmId);
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getMessage", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestKeyword(String tag, int pmId, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildRegionRequest(pmId);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getKeyword", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestSaveNewsLikeCount(String tag, int pmId, ResponseCallback callback, int newsId, int like) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildNewsActionRequest(pmId, newsId, like);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/saveNewsLikeCnt", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestGuestUserId(String tag, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildConfigRequest();

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getGuestUserId", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestBookIdBySeries(String tag, ResponseCallback callback, String seriesId) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildSeriesInfoRequest(seriesId);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getBookIdBySeries", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestGroupItem(String tag, ResponseCallback callback, String groupId, int orderId, int page, String itemIdWebArr, String itemIdAppArr, String keyword) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildGroupSearchRequest(groupId, String.valueOf(orderId), String.valueOf(page), itemIdWebArr, itemIdAppArr, keyword);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/MicroLibData/getGroupItem", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestMicroLibItem(String tag, ResponseCallback callback, String itemId, String pageId) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildItemRequest(itemId, pageId);
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/MicroLibData/getItem", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestSearchData(String tag, ResponseCallback callback, String itemIdWebArr, String itemIdAppArr, String keyWord, int curPage, int typeInt, int itemId) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildSearchRequest(itemIdWebArr, itemIdAppArr, keyWord, String.valueOf(curPage), String.valueOf(typeInt), String.valueOf(itemId));
        HeaderStringRequest request;
        request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/MicroLibData/getSearchData", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestPageData(String tag, String pageId, int roleId, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildPageRequest(pageId, roleId);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getPageData", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestDefaultPageData(String tag, String pageId, ResponseCallback callback) throws JSONException {
        requestPageData(tag, pageId, 1530151114, callback);
    }

    public static void requestSetToken(String deviceId, String token, String tag, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildRefreshTokenRequest(deviceId, token);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/setToken", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestChangePassword(final String tag, final String email, final String oldPwd, final String newPwd, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/changePwd" : "http://api.ebookportal.example/index.php/manager/data/changePwd");
        final HashMap<String, String> params = ApiRequestBuilder.buildPasswordRequest(email, oldPwd, newPwd, true);
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, response -> deliverResponse(callback, response, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestChangePassword(tag, email, oldPwd, newPwd, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestMoreBookInfo(HashMap<String, String> actionKeysMap, HashMap<String, String> newKeysMap, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildBookKeysRequest(actionKeysMap, newKeysMap);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getMoreBookInfo", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestShareUrl(boolean isLandScape, int pmId, int bookId, int itemType, int shareType, String audioKeys, String videoKeys, String tag, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildItemServiceRequest(isLandScape, pmId, bookId, itemType, shareType, audioKeys, videoKeys);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getShareUrl", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestSeriesInfo(boolean regionLimit, int seriesId, String seriesIdentifier, int companyId, String companyIdentifier, String tag, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildSeriesRequest(regionLimit, seriesId, seriesIdentifier, companyId, companyIdentifier);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getSeriesInfo", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestBookInfo(boolean regionLimit, int companyId, String companyIdentifier, String bookIdentifier, int bookId, String tag, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildBookRequest(regionLimit, companyIdentifier, bookIdentifier, bookId, companyId);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getBookInfo", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static boolean isCacheExpired(MainDatabase database, int detailType) {
        return isCacheExpired(database, detailType, 0, 0, 0, "", false);
    }

    public static boolean isCacheExpired(MainDatabase database, int detailType, int pageType, int pageId) {
        return isCacheExpired(database, detailType, pageType, pageId, 0, "", false);
    }

    public static boolean isCacheExpired(MainDatabase database, int detailType, int pageType, int pageId, int libraryId, String libraryIdentifier, boolean pageDataCache) {
        final long currentTimestamp = System.currentTimeMillis();

        // one hour
        long cacheExpire = 3600000L;
        long pastTimestamp;

        if (pageDataCache) {
            pastTimestamp = PageApiDao.getInstance().getApiTime(pageId, pageType, libraryId, libraryIdentifier, detailType);
        }
        else if (detailType == 4) {
            // messages expire after five minutes
            cacheExpire = 300000L;
            pastTimestamp = (VVPApplication.instance.member != null ? AppPrefs.getMsgTime(VVPApplication.instance.member.id) * 1000L : 0L);
        }
        else {
            if (detailType == -2) {
                pastTimestamp = LocalDataDao.getInstance().getSeriesChannelApiTime(database, pageType, pageId);
            } else {
                pastTimestamp = LocalDataDao.getInstance().getApiRequestTime(database, detailType);
            }
        }

        return currentTimestamp - pastTimestamp > cacheExpire;
    }

    public static boolean handleRequestError(Throwable e) {
        ErrorLogger.log(e);

        if (e != null) {
            return fallBackToHttp(e.getCause(), e.getMessage());
        }

        return false;
    }

    public static Observable<Pair<String, Map<String, String>>> requestMediaTest(int pmId) throws JSONException {
        return HttpApi.getAsync("http://api.ebookportal.example/index.php/manager/data/getMediaTst", ApiRequestBuilder.buildMediaProviderRequest(pmId));
    }

    public static Observable<Pair<String, Map<String, String>>> requestViewerFont() throws JSONException {
        return HttpApi.getAsync("http://api.ebookportal.example/index.php/manager/data/getViewerFont", ApiRequestBuilder.buildSyncRequest());
    }

    private static boolean fallBackToHttp (Throwable cause, String message) {
        if (VVPApplication.instance.useSsl && ((cause != null && cause instanceof SSLException) || (message != null && message.contains("certificate")))) {
            VVPApplication.instance.useSsl = false;
            AppPrefs.disableRequestSsl();
            return true;
        }

        return false;
    }

    public static boolean trySyncData(boolean showToast) {
        boolean mobileSyncEnabled = shouldSync();
        if (mobileSyncEnabled) {
            BroadcastHelper.sendNoWifiAlert(showToast);
        }
        return mobileSyncEnabled;
    }

    public static boolean syncData() {
        return trySyncData(false);
    }

    public static boolean shouldSync() {
        return AppPrefs.getMobileNetworkState() == 2 && isMobileNetwork();
    }

    public static boolean isNetworkAvailable() {
        return getNetworkType() != 0;
    }

    public static boolean isWifi() { return getNetworkType() == 2; }

    private static boolean isMobileNetwork() {
        return getNetworkType() == 1;
    }

    public static void requestSignedList(String tag, int pmId, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildUserIdRequest(pmId);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getSignedList", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestLogout(String tag, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/logout" : "http://api.ebookportal.example/index.php/manager/data/logout");
        final HashMap<String, String> params = ApiRequestBuilder.buildProfileRequest();
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestLogout(tag, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestSearchByKeyWord(String tag, String keywords, int orderId, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildSearchKeywordRequest(keywords, orderId);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/searchByKeyWord", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestHotWordData(String tag, String itemIdWebArr, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildBookDetailRequest(itemIdWebArr);
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/MicroLibData/getHotWordData", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestVerifyCode(final String tag, final String account, final String verifyCode, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/verifyCode" : "http://api.ebookportal.example/index.php/manager/data/verifyCode");
        HashMap<String, String> params = ApiRequestBuilder.buildVerifyCodeRequest(account, verifyCode);
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestVerifyCode(tag, account, verifyCode, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);

        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestMoreSeriesBookInfo(HashMap<String, String> actionKeysMap, HashMap<String, String> newKeysMap, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildSeriesKeysRequest(actionKeysMap, newKeysMap);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getMoreSeriesBookInfo", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        VVPApplication.instance.addToRequestQueue(request);
    }

    @SuppressLint("CheckResult")
    public static boolean requestThirdUserLogin(SimpleRequest simpleRequest, ResponseCallback callback) {
        TaskSleep();

        if (simpleRequest.params() == null)
            return false;

        simpleRequest.setUrl(VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/thirdUserlogin"
                : "http://api.ebookportal.example/index.php/manager/data/thirdUserlogin");

        HttpApi.getAsync(simpleRequest)
                .subscribe(pair -> callback.onSuccess(pair.first, pair.second), callback::onError);
        return true;
    }

    public static void requestUserInfo(final String tag, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/getUserInfo" : "http://api.ebookportal.example/index.php/manager/data/getUserInfo");
        HashMap<String, String> params = ApiRequestBuilder.buildStatusRequest();
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestUserInfo(tag, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);

        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestCode(final String tag, final String account, final int type, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/getCode" : "http://api.ebookportal.example/index.php/manager/data/getCode");
        HashMap<String, String> params = ApiRequestBuilder.buildActionRequest(account, type);
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestCode(tag, account, type, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestWxGzhBindPn(String tag, String wxAccountCode, String userId, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/wxgzhbindpn" : "http://api.ebookportal.example/index.php/manager/data/wxgzhbindpn");
        HashMap<String, String> params = ApiRequestBuilder.buildAccountCodeRequest(wxAccountCode, userId);
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestWxGzhBindPn(tag, wxAccountCode, userId, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestConsumptionRecord(final String tag, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/consumptionRecord" : "http://api.ebookportal.example/index.php/manager/data/consumptionRecord");
        HashMap<String, String> params = ApiRequestBuilder.buildDetailRequest();
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestConsumptionRecord(tag, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestRegist(final String tag, final String account, final String pwd, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/regist" : "http://api.ebookportal.example/index.php/manager/data/regist");
        HashMap<String, String> params = ApiRequestBuilder.buildSignUpRequest(account, pwd);
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestRegist(tag, account, pwd, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestActive(String verifyCode, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildCodeRequest(verifyCode);
        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/active", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestResetPassword(final String tag, final String newPwd, final String verifyCode, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/changePwd" : "http://api.ebookportal.example/index.php/manager/data/changePwd");
        HashMap<String, String> params = ApiRequestBuilder.buildPasswordRequest(newPwd, "", verifyCode, false);
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestResetPassword(tag, newPwd, verifyCode, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static void requestLogin(final String tag, final String userName, final String userPWD, ResponseCallback callback) throws JSONException {
        final String url = (VVPApplication.instance.useSsl ? "https://api.ebookportal.example/index.php/manager/data/login" : "http://api.ebookportal.example/index.php/manager/data/login");
        HashMap<String, String> params = ApiRequestBuilder.buildSignInRequest(userName, userPWD);
        final HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> {
            boolean tryFallbackHttp = tryFallbackOnError(callback, volleyError);
            if (tryFallbackHttp) {
                try {
                    requestLogin(tag, userName, userPWD, callback);
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);

        TaskSleep();
    }

    public static Observable<Pair<String, Map<String, String>>> requestMediaDownloadSetting() throws JSONException {
        return HttpApi.getAsync("http://api.ebookportal.example/index.php/manager/data/getMediaDownloadSetting", ApiRequestBuilder.buildDownloadRequest());
    }

    @SuppressLint("CheckResult")
    static void requestActiveAsync(String verifyCode, ResponseCallback callback) throws JSONException {
        HttpApi.getAsync("http://api.ebookportal.example/index.php/manager/data/active", ApiRequestBuilder.buildCodeRequest(verifyCode))
                .subscribe(pair -> callback.onSuccess(pair.first, pair.second), callback::onError);
    }

    public static void requestAppInfo(String tag, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildHomeRequest();

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/data/getAppInfo", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestMicroLibPageData(String tag, String pageId, String itemId, ResponseCallback callback) throws JSONException {
        HashMap<String, String> params = ApiRequestBuilder.buildBookPageRequest(pageId, itemId);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, "http://api.ebookportal.example/index.php/manager/MicroLibData/getPageData", s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        if (!TextUtils.isEmpty(tag)) request.setTag(tag);
        VVPApplication.instance.addToRequestQueue(request);
    }

    private static void TaskSleep() {
        DemoTool.socialEJanna(VVPApplication.instance);
        DemoTool.socialEKatarina(Runtime.getRuntime());
        DemoTool.socialEAkali(VVPApplication.instance);
        DemoTool.socialEAnnie(VVPApplication.instance);
    }

    public static void requestWeixinAccessToken(String code, ResponseCallback callback) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token";

        HashMap<String, String> params = new HashMap<>();
        params.put("appid", "-1");
        params.put("secret", "-1");
        params.put("code", code);
        params.put("grant_type", "authorization_code");

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        VVPApplication.instance.addToRequestQueue(request);
    }

    public static void requestWeixinUserInfo(String response, ResponseCallback callback) throws JSONException {
        String url = "https://api.weixin.qq.com/sns/userinfo";

        HashMap<String, String> params = new HashMap<>();

        JSONObject jsonObject = new JSONObject(response);
        String access_token = jsonObject.getString("access_token");
        String openid = jsonObject.getString("openid");

        params.put("access_token", access_token);
        params.put("openid", openid);

        HeaderStringRequest request = new HeaderStringRequest(Request.Method.POST, url, s -> deliverResponse(callback, s, params), volleyError -> notifyVolleyError(callback, volleyError), params);
        VVPApplication.instance.addToRequestQueue(request);
    }

}
