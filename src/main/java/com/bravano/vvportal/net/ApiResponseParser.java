/*
 * Turns the portal API's JSON responses into model objects and local state: database rows written
 * through the DAO singletons, preferences, fields of VVPApplication.instance, and broadcasts. Most
 * loaders first pass the body through decryptResponse where the endpoint needs it. They then call
 * parseJson, which records any server time, and checkStatus, which reacts to statuses 1215 and
 * 4012. Only on status 1 do they go on to parse and store. Private helpers build books, series,
 * lessons, channels, purchase rows and messages, and several of them write to the database while
 * parsing, so the order of calls decides what is stored. The library loaders run on an RxJava io
 * thread, acquire and release their databases themselves, and report through EventBus events.
 */
package com.bravano.vvportal.net;

import io.reactivex.Completable;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Pair;
import android.util.SparseArray;

import com.android.awsomedemo.DemoTool;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.database.SeriesChannelNameDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.database.LocalDataDao;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.database.media.EncryptMediaDao;
import com.bravano.vvportal.database.media.TranscodeDao;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.HexUtils;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.db.ChannelRepository;
import com.bravano.vvportal.microlib.dao.FavoriteDao;
import com.bravano.vvportal.microlib.dao.GroupDao;
import com.bravano.vvportal.microlib.dao.ItemDao;
import com.bravano.vvportal.microlib.dao.KeywordDao;
import com.bravano.vvportal.microlib.dao.PageApiDao;
import com.bravano.vvportal.microlib.event.PageList;
import com.bravano.vvportal.microlib.event.CacheRequest;
import com.bravano.vvportal.microlib.event.CacheStatus;
import com.bravano.vvportal.microlib.event.CacheFlag;
import com.bravano.vvportal.microlib.event.GroupList;
import com.bravano.vvportal.microlib.model.CacheKey;
import com.bravano.vvportal.microlib.model.CacheEntry;
import com.bravano.vvportal.microlib.model.ChannelInfo;
import com.bravano.vvportal.microlib.model.ChannelItem;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Component;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.model.PageRange;
import com.bravano.vvportal.model.AlipayOrder;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.QrResult;
import com.bravano.vvportal.model.ResourceInfo2;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.model.SeriesSlot;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.TrackItem;
import com.bravano.vvportal.multimedia.playback.model.PlaybackCredentials;
import com.bravano.vvportal.multimedia.playlist.LessonTreeUtil;
import com.bravano.vvportal.multimedia.video.model.VideoInfo;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.preference.ThemePrefs;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.helper2.ThirdLoginHelper;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.util.AppInitializer;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.util.StatisticCacheUtil;
import com.bravano.vvportal.util.UserTypeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no fields. Shared state lives in
 * VVPApplication.instance, AppPrefs and the DAO singletons, so two loaders running at once meet
 * only there.
 */
public final class ApiResponseParser {

    /**
     * Keeps accessory type 3 unchanged and passes every other value through
     * ItemTypes.normalizeType. This lets getAccessoryText and isValidBuy still compare against 3
     * for messages that carry a service object.
     */
    private static int mapType(int brandType) {
        if (brandType == 3) return brandType;
        return ItemTypes.normalizeType(brandType);
    }

    /**
     * Handles the plain, non-decrypted purchase-record response. On status 1 it sets the
     * record-state pref to 2, writing only when the value differs, and stamps request-time slot 5.
     * It then stores the "record" array through saveBuyRecords. Any other status skips all writes,
     * and the status is returned as read.
     */
    public static int loadBookRecords(MainDatabase db, String json, int userId) throws JSONException {
        JSONObject root = parseJson(json);
        int status = checkStatus(db, root, true);

        if (status == 1) {
            if (AppPrefs.getRecordState() != 2) {
                AppPrefs.setRecordState(2);
            }
            // The timestamp is written before the records are parsed, so a JSONException thrown
            // from saveBuyRecords still leaves slot 5 updated.
            LocalDataDao.getInstance().updateApiRequestTime(db, 5);

            JSONArray buyrecordJA = root.optJSONArray("record");
            if (buyrecordJA != null) {
                saveBuyRecords(db, buyrecordJA, userId);
            }
        }

        return status;
    }

    /**
     * Applies a purchase-check response in one of two modes. In single mode only the first "ret"
     * entry is used: its rows fill the caller's QrResult and its status is returned. In batch mode
     * every entry updates the matching Message2 through codePosMap. The result is -11111 if any
     * entry had status 1 or 4005, and Integer.MIN_VALUE otherwise or when "ret" is absent.
     */
    public static int checkPurchase(MainDatabase db, String json, QrResult result,
                                     boolean singleResult, ArrayList<Message2> messages,
                                     HashMap<String, Integer> codePosMap,
                                     Map<String, String> requestHeaders) throws IOException, JSONException {

        // The header map must be the same one the request was sent with, because decryptResponse
        // derives its key from those headers.
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        // Only the side effects of checkStatus are wanted here; the returned value comes from the
        // per-entry statuses instead.
        checkStatus(db, root, true);

        int userId = root.optInt("userId");

        // Integer.MIN_VALUE marks that no entry set a result. In batch mode, statuses [0, 4005]
        // give -11111 while [0, 0] leave MIN_VALUE. In single mode the first entry's status is
        // returned unchanged.
        int lastStatus = Integer.MIN_VALUE;

        JSONArray ret = root.optJSONArray("ret");
        if (ret != null) {
            int len = ret.length();
            ArrayList<DownloadTask> buyItems = new ArrayList<>();

            for (int i = 0; i < len; i++) {
                JSONObject item = ret.getJSONObject(i);

                int paramId = item.optInt("itemPeriodId");
                String code = item.optString("code");
                int status = item.optInt("status");
                int existBuySeries = item.optInt("is_exist_buy_series");
                JSONArray buyRecords = item.optJSONArray("buyRecords");

                // paramComplete true selects parseBuyRecordItem, whose field names differ from
                // those of the purchase-record list. Rows already present in buyItems by equals
                // are not added again.
                parseBuyRecords(db, buyItems, buyRecords, userId, true);

                // Single mode compares rows against the QrResult; batch mode touches the Message2
                // at the index stored for this entry's code.
                if (singleResult) {
                    checkPurchaseMismatch(db, result, buyItems, paramId, existBuySeries);
                    lastStatus = status;
                } else {
                    markBought(status, code, messages, codePosMap, existBuySeries);
                    if (status == 1 || status == 4005) {
                        lastStatus = -11111;
                    }
                }

                // a single check only needs the first result
                if (i == 0 && singleResult) {
                    break;
                }
            }

            // Rows from every examined entry are saved in one call, even when the list is empty.
            PurchaseDao.getInstance().saveBuyOrders(db, buyItems);
            return lastStatus;
        }

        return lastStatus;
    }

    /**
     * Accepts the app identity only when seven values are present: appType and companyId not -1,
     * and the five strings non-empty, with speedUrl and shareUrl read from the nested config
     * object. A missing value returns Integer.MIN_VALUE and writes nothing. A non-1 status is
     * returned unchanged. pageShowType defaults to 0 here and only feeds normalizeAppType.
     */
    public static int loadAppIdentity(MainDatabase db, Map<String, String> requestHeaders, String json,
                                      String appKey, String appSecret, String appExtra) throws IOException, JSONException {
        JSONObject root = parseJson(decryptResponse(requestHeaders, json));
        int status = checkStatus(db, root, false);
        if (status == 1) {
            int appType = root.optInt("appType", -1);
            int companyId = root.optInt("companyId", -1);
            String companyIdentifier = root.optString("companyIdentifier", "");
            String appIdentifier = root.optString("appIdentifier", "");
            int pageShowType = root.optInt("pageShowType");
            String coinName = root.optString("coinName", "");
            JSONObject config = root.optJSONObject("config");
            String shareUrl;
            String speedUrl;
            if (config != null) {
                speedUrl = config.optString("speedUrl", "");
                shareUrl = config.optString("shareUrl", "");
            } else {
                speedUrl = "";
                shareUrl = "";
            }
            if (appType != -1 && companyId != -1 && !TextUtils.isEmpty(companyIdentifier) && !TextUtils.isEmpty(appIdentifier)
                    && !TextUtils.isEmpty(coinName) && !TextUtils.isEmpty(speedUrl) && !TextUtils.isEmpty(shareUrl)) {
                // The writes run in a fixed order: the database row, the device id files, the
                // DemoTool call with the caller's key, secret and extra, the saved key and secret,
                // the application client info, and finally the app type.
                saveAppInfo(db, appType, companyId, companyIdentifier, appIdentifier, coinName, speedUrl, shareUrl);
                // createDeviceIdFiles may throw IOException after saveAppInfo has already written
                // the database row. In that case the prefs and VVPApplication fields below are not
                // set.
                createDeviceIdFiles();
                DemoTool.socialERiven(VVPApplication.instance, appKey, appSecret, appExtra);
                AppPrefs.saveAppIdentity(appKey, appSecret);
                VVPApplication.instance.setClientInfo(companyId, companyIdentifier, appIdentifier, coinName, speedUrl, shareUrl);
                AppPrefs.applyAppType(AppInitializer.normalizeAppType(appType, pageShowType));
                return status;
            }
            return Integer.MIN_VALUE;
        }
        return status;
    }

    /**
     * Reads "status" (0 when absent) and reacts to it before callers branch on it. Status 1215
     * resets the session through clearUserData only when checkTokenExceed is true. With the flag
     * false, 1215 falls to the else-if and, not being 4012, does nothing. Status 4012 sends the
     * "book_invalid" broadcast regardless of the flag. The status is always returned unchanged.
     */
    static int checkStatus(MainDatabase db, JSONObject root, boolean checkTokenExceed) {
        int status = root.optInt("status");
        if (checkTokenExceed && status == 1215) {
            clearUserData(db);
        } else if (status == 4012) {
            BroadcastHelper.sendBroadcast(new Intent("book_invalid"));
        }
        return status;
    }

    /**
     * Appends one Group per category that has a non-zero open_book_count or at least one child
     * kept by parseCategoryChildren. It returns display_style (0 when absent) on every path, and
     * all groups share the parent's category_cover. Example: a category with open_book_count 0 and
     * children whose open counts are 0 and 3 yields one Component, so the Group is still kept.
     * With both children at 0 the category is dropped.
     */
    private static int parseCategories(JSONObject groupJO, List<Group> groupList,
                                       final int channelId, final int pageId, String appIdentifier,
                                       int companyId, String companyIdentifier) throws JSONException {
        int tmpDisplayStype = groupJO.optInt("display_style");
        String tmpCategoryCoverUrl = groupJO.optString("category_cover");

        JSONArray tmpCategories = groupJO.optJSONArray("category");

        if (tmpCategories == null) {
            return tmpDisplayStype;
        }

        final int len = tmpCategories.length();
        if (len == 0) {
            return tmpDisplayStype;
        }
        for (int i = 0; i < len; i++) {
            JSONObject categoryJO = tmpCategories.getJSONObject(i);
            if (categoryJO == null) {
                continue;
            }
            int bcnt = categoryJO.optInt("book_count");
            int openBookCount = categoryJO.optInt("open_book_count");

            int categoryId = categoryJO.optInt("category_id");
            String categoryName = categoryJO.optString("category_text");
            int order = categoryJO.optInt("category_order");
            JSONArray branchJA = categoryJO.optJSONArray("child");

            // branchList is never null past this point, so each Group receives a list, possibly an
            // empty one.
            ArrayList<Component> branchList = null;
            if (branchJA != null && branchJA.length() != 0) {
                branchList = parseCategoryChildren(branchJA, categoryId, channelId, pageId, appIdentifier, companyId, companyIdentifier);
            }
            if (branchList == null) {
                branchList = new ArrayList<>();
            }

            if (openBookCount != 0 || !branchList.isEmpty()) {
                groupList.add(new Group(categoryId, pageId, appIdentifier, companyId, companyIdentifier, categoryName, bcnt, branchList, order, openBookCount, tmpCategoryCoverUrl, channelId));
            }
        }
        return tmpDisplayStype;
    }

    /**
     * Page variant, not library: isLib is false, so the timestamp goes to LocalDataDao and the
     * channels to ContentDao.
     */
    public static Pair<Integer, List<Channel>> loadChannels(MainDatabase db, TertiaryDatabase tdb, String json, int syncType,
                                                            int pageType, int pageId, int libraryId, String libraryIdentifier) throws JSONException {
        return loadPageChannels(db, tdb, json, syncType, pageType, pageId, libraryId, libraryIdentifier, false);
    }

    /**
     * On status 1 it records the sync time, stores the channel title, and parses and stores the
     * channel list. syncType -1 skips the timestamp. With isLib the time goes to PageApiDao; -2
     * stores a per-page series-channel time; any other value stamps that LocalDataDao request
     * slot. The returned pair holds the status and the list, which is null on a non-1 status or
     * when "channel" is absent.
     */
    public static Pair<Integer, List<Channel>> loadPageChannels(MainDatabase db, TertiaryDatabase tdb, String json, int syncType,
                                                                int pageType, int pageId, int libraryId, String libraryIdentifier,
                                                                boolean isLib) throws JSONException {
        JSONObject root = parseJson(json);
        int status = checkStatus(db, root, true);
        if (status == 1) {
            if (syncType != -1) {
                if (isLib) {
                    PageApiDao.getInstance().saveApiTime(pageType, pageId, libraryId, libraryIdentifier, syncType);
                } else if (syncType == -2) {
                    LocalDataDao.getInstance().saveSeriesChannelApiTime(db, pageType, pageId);
                } else {
                    LocalDataDao.getInstance().updateApiRequestTime(db, syncType);
                }
            }
            JSONArray channelJA = root.optJSONArray("channel");
            String pageName = root.optString("page_name");
            String relPageName = root.optString("rel_page_name");
            // rel_page_name is saved unless UserTypeUtil.isSpecialCode(pageId) is true, in which
            // case page_name is used. The save runs asynchronously.
            SeriesChannelNameDao.saveChannelNameAsync(pageType, pageId, !UserTypeUtil.isSpecialCode(pageId) ? relPageName : pageName);
            // parseChannels always passes isLib false, so isLib here only changes where the
            // timestamp is written, not where the channels are stored.
            ArrayList<Channel> list = parseChannels(db, tdb, channelJA, pageType, pageId, libraryId, libraryIdentifier);
            return new Pair<>(status, list);
        }
        return new Pair<>(status, null);
    }

    /**
     * Builds a Section from one book object, or returns null when book_charge is 5 or ItemTypes
     * rejects book_type, so every caller drops such books. Period rows are priced with the book's
     * real and base price and its discount window. active is whether PayFlow finds a valid order
     * among those rows in the database. Later code passes Section.type where a book id is expected
     * and Section.columns where a book type is expected.
     */
    static Section parseBook(MainDatabase db, JSONObject bookJO) throws JSONException {
        final int ebookId = bookJO.optInt("book_id");
        final String code = bookJO.optString("book_identifier");
        final int companyId = bookJO.optInt("company_id");
        final String companyCode = bookJO.optString("company_identifier");
        final String ebookName = bookJO.optString("book_name");
        final String shortEbName = bookJO.optString("book_short_name");
        final String ebookAuthor = bookJO.optString("book_author");
        final String ebookPublish = bookJO.optString("book_copyright");
        final int ebookCharge = bookJO.optInt("book_charge");
        final int ebType = bookJO.optInt("book_type");

        if (ebookCharge == 5 || !ItemTypes.isSupportedType(ebType)) {
            return null;
        }

        final String ebookUrl = bookJO.optString("book_cover_url");
        final double ebRPrice = bookJO.optDouble("book_real_price");
        final double ebBPrice = bookJO.optDouble("book_base_price");
        final String intro = bookJO.optString("book_intr");
        final long updateTime = bookJO.optLong("update_time");
        final int ebPage = bookJO.optInt("book_page");

        final long discountStart = bookJO.optLong("book_discount_start");
        final long discountEnd = bookJO.optLong("book_discount_end");
        final double discount = bookJO.optDouble("book_discount_price");

        final int breathLook = bookJO.optInt("book_trial");
        final int readingWay = bookJO.optInt("book_view_type");

        JSONArray periods = bookJO.optJSONArray("period_e_book");
        ArrayList<PeriodGoods> periodList = parsePeriods(periods, discountStart, discountEnd, discount, ebRPrice, ebBPrice);
        boolean active = PayFlow.hasValidOrder(db, periodList);

        // column_is_over defaults to 0 and display_detail to 1 when absent.
        int isOver = bookJO.optInt("column_is_over", 0);

        // Lessons in "column" are parsed without collecting transcodes (null list), and the video
        // count is simply the number of lessons parsed.
        List<MultimediaItem> videoList = parseLessons(bookJO.optJSONArray("column"), null, ebookId, ebType, false);

        int videoNum = videoList.size();
        int isDisplayDetail = bookJO.optInt("display_detail", 1);

        return new Section(ebookId, code, companyId, companyCode, ebookName, ebookAuthor, ebookPublish, ebookCharge,
                ebookUrl, ebRPrice, ebBPrice, intro, ebPage, 1, 0, 0, updateTime,
                discountStart, discountEnd, discount, breathLook, ebType, 1.0F, readingWay, periodList, active,
                shortEbName, intro, videoList, isOver, isDisplayDetail, videoNum);
    }

    /**
     * showBook decides whether a 1215 status clears the session and whether a list-update
     * broadcast is sent. On success the book's period goods are replaced, "relevant" books are
     * parsed and stored, the course is loaded for media books, and extension fields are read.
     * Every path returns a Catalog. When the status is not 1, or the book is missing or rejected,
     * that Catalog carries only the status and nulls or zeros.
     */
    public static Catalog loadBookDetail(MainDatabase db, TertiaryDatabase tdb, String json,
                                         boolean showBook) throws JSONException {
        JSONObject root = parseJson(json);
        final int status = checkStatus(db, root, showBook);

        Catalog result = null;
        if (status == 1) {
            JSONObject bookJO = root.optJSONObject("book");
            if (bookJO != null) {
                Section book = parseBook(db, bookJO);
                if (book != null) {
                    PurchaseDao.getInstance().replacePeriodGoods(db, (List) book.items);
                    final String isbn = bookJO.optString("book_isbn");
                    final String seriesName = bookJO.optString("book_label");
                    final long ebookCreate = bookJO.optLong("book_open_time");
                    final int gId = bookJO.optInt("category_id");
                    final String size = bookJO.optString("book_size");
                    final int praiseCount = bookJO.optInt("saled");
                    final int viewCount = bookJO.optInt("visited");
                    final int wordCount = bookJO.optInt("book_word_count");
                    final String categoryName = bookJO.optString("category_text");

                    // Related books go through parseBooks, so they are saved and their period
                    // goods replaced as a side effect of building this detail.
                    ArrayList<Section> ebookList = parseBooks(db, tdb, root.optJSONArray("relevant"));
                    // is_exist_buy_series 2 marks the book hidden; no value clears an existing
                    // hidden flag.
                    setBuyFlag(book, bookJO.optInt("is_exist_buy_series"));

                    // Returns null unless the book type is type four or 13/7; see parseCourse.
                    Course course = parseCourse(db, tdb, book, bookJO);
                    // For type-four books the stored page range overrides the parsed values:
                    // range.start goes to pageCount and range.end to duration.
                    if (ItemTypes.isTypeFour(book.columns)) {
                        PageRange range = BookLauncher.getInstance().loadPageSize(tdb, book.type);
                        book.pageCount = range.start;
                        book.duration = range.end;
                    }

                    int paywayId = book.paywayId;
                    JSONObject extendJO = bookJO.optJSONObject("book_extend_field");

                    String intro2;
                    String displayBackgroundUrl;
                    // Without book_extend_field both extension strings become empty rather than
                    // null.
                    if (extendJO != null) {
                        intro2 = extendJO.optString("book_intr2");
                        displayBackgroundUrl = extendJO.optString("display_backgroud_url");
                    } else {
                        displayBackgroundUrl = "";
                        intro2 = "";
                    }
                    result = new Catalog(book, isbn, seriesName, ebookCreate, size, gId, categoryName, praiseCount, viewCount, ebookList, 0, status, wordCount, course, paywayId, displayBackgroundUrl, intro2);
                    Object[] tmp = ContentDao.getInstance().loadBookExtra(db, tdb, book.type, book.columns);
                    // Element 0 of loadBookExtra's array must be an Integer; unboxing a null
                    // element would throw NullPointerException.
                    result.section.height = (Integer) tmp[0];

                    if (showBook) {
                        BroadcastHelper.sendUpdateItemList();
                    }
                }
            }
        }

        if (result == null) {
            result = new Catalog(null, null, null, 0L, null, 0, null, 0, 0, null, 0, status, 0, null, 0, null, null);
        }
        return result;
    }

    /**
     * Resolves a message's attached item by accessory type. Type 1 parses, flags and saves the
     * book, returning null if parseBook rejects it. Type 2 parses the series, replaces its period
     * goods, runs the praise lookup and saves it. When saveSeriesSimple returns true, the series
     * id is mapped to its title and url in the two maps so sendMessages can sync them later. Any
     * other type, or a missing object, returns null.
     */
    private static BaseItem parseBookByCode(MainDatabase db, TertiaryDatabase tdb, JSONObject msg, int accessoryType,
                                            HashMap<String, String> seriesMap, HashMap<String, String> seriesCidMap) throws JSONException {
        BaseItem basic = null;
        if (accessoryType == 1) {
            JSONObject bookJO = msg.optJSONObject("book");
            if (bookJO != null) {
                BaseItem book = parseBook(db, bookJO);
                if (book == null) {
                    return null;
                }
                PurchaseDao.getInstance().replacePeriodGoods(db, (List) book.items);
                markBuySeries(bookJO, book);
                ContentDao.getInstance().saveBook(db, tdb, (Section) book);
                return book;
            }
        } else if (accessoryType == 2) {
            JSONObject seriesJO = msg.optJSONObject("series");
            if (seriesJO != null) {
                // parseSeries uses the detail flag, so the series' books are saved along the way.
                basic = parseSeries(db, tdb, seriesJO);
                PurchaseDao.getInstance().replacePeriodGoods(db, (List) basic.items);
                ContentDao contentDao = ContentDao.getInstance();
                Series series = (Series) basic;
                contentDao.isPraised(db, series.type2, basic.type);
                markSeriesFlag(series);
                if (ContentDao.getInstance().saveSeriesSimple(db, series, false)) {
                    seriesMap.put(String.valueOf(basic.type), String.valueOf(basic.title));
                    seriesCidMap.put(String.valueOf(basic.type), String.valueOf(basic.url));
                }
            }
        }
        return basic;
    }

    /**
     * Decrypts and parses the profile response. On status 1 with a "user" object, it stores the
     * member through saveMember and returns it; every other case returns null without writing.
     */
    public static Member loadUser(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        JSONObject root = parseJson(decryptResponse(requestHeaders, json));
        int status = checkStatus(db, root, true);
        // The timestamp is taken before the status check and becomes the member's load time.
        long newTime = System.currentTimeMillis();

        if (status == 1) {
            JSONObject user = root.optJSONObject("user");
            if (user != null) {
                Member userInfo = parseUser(user, newTime, 1);
                LocalDataDao.getInstance().saveMember(db, userInfo);
                return userInfo;
            }
        }
        return null;
    }

    /**
     * Maps the user object to a Member. user_birthday is in seconds and is scaled to milliseconds:
     * 946684800 becomes 946684800000. Missing numbers read as 0, balance as 0.0, and each text
     * field passes through TextUtil.unescape. A null user object throws NullPointerException on
     * the first read.
     */
    private static Member parseUser(JSONObject user, long loadTime, int loginType) {
        int userId = user.optInt("user_id");
        int userType = user.optInt("user_type");
        int sex = user.optInt("user_sex");
        long birthday = 1000L * user.optLong("user_birthday");
        double balance = user.optDouble("balance", 0.0);
        String identifier = user.optString("user_identifier");
        String token = user.optString("user_login_token");
        String nickname = TextUtil.unescape(user.optString("user_nickname"));
        String account = TextUtil.unescape(user.optString("user_account"));
        String phone = TextUtil.unescape(user.optString("user_pn"));
        String mail = TextUtil.unescape(user.optString("user_mail"));
        String logoUrl = TextUtil.unescape(user.optString("user_logo_url"));
        int provinceId = user.optInt("user_province_id");
        return new Member(userId, userType, sex, birthday, balance, identifier, token, nickname, account, phone, mail, logoUrl,
                provinceId, loginType, loadTime);
    }

    /**
     * Builds the payment order from the order response, merging the caller's item data with the
     * server's payment fields. Status 1 and 4005 both produce an order; any other status, or no
     * signed-in member, returns null.
     */
    public static AlipayOrder createOrder(MainDatabase db, String json, int itemId, String itemIdentifier, int companyId,
                                      int itemType, String itemName, int chargeType, PeriodGoods period, String coverUrl,
                                      String authorName, String categoryName, String remark, int payType,
                                      Map<String, String> requestHeaders) throws IOException, JSONException {
        // Without a signed-in member nothing is parsed or checked.
        if (VVPApplication.instance.member != null) {
            JSONObject root = parseJson(decryptResponse(requestHeaders, json));
            int status = checkStatus(db, root, true);
            if (status == 1 || status == 4005) {
                // payed is 2 when the server reports payed 2 or the status is 4005, otherwise 0.
                int payed = root.optInt("payed") != 2 && status != 4005 ? 0 : 2;
                Double price = root.optDouble("price", -1.0);
                String orderNo = root.optString("orderNo");
                // For 4005 the purchase time comes from buy_time, otherwise from timeStamp; it is
                // -1 when absent.
                long buyTime = root.optLong(status == 4005 ? "buy_time" : "timeStamp", -1L);
                int payMethod = root.optInt("payMethod", -1);
                String partnerId = root.optString("partnerId");
                String signStr = root.optString("signStr");
                String paramStr = root.optString("paramStr");
                String subject = root.optString("subject");
                String body = root.optString("body");
                String service = root.optString("service");
                String charset = root.optString("charset");
                String signType = root.optString("signType");
                String notifyUrl = root.optString("notifyUrl");
                String paymentType = root.optString("paymentType");
                String sellerId = root.optString("sellerId");
                String itBPay = root.optString("itBPay");
                String nonceStr = root.optString("noncestr");
                String prepayId = root.optString("prepayId");
                String packageStr = root.optString("packageStr");
                long periodStart = root.optLong("buy_period_start", -1L);
                long periodEnd = root.optLong("buy_period", -1L);
                // The validity window depends on the period kind. For isTwoItem, the server window
                // is kept only for 4005; otherwise the period's own start and end are used. For a
                // period that is neither isTwoItem nor isOneItem, the period's own window is
                // always used. For isOneItem, 4005 keeps the server window, and any other status
                // starts the window at the purchase time. Example: isOneItem, status 1, timeStamp
                // 1000 and days 30 give start 1000 and end PayFlow.addDays(1000, 30).
                if (ItemTypes.isTwoItem(period)) {
                    if (status != 4005) {
                        periodStart = period.startTime;
                        periodEnd = period.endTime;
                    }
                } else if (!ItemTypes.isOneItem(period)) {
                    periodStart = period.startTime;
                    periodEnd = period.endTime;
                } else if (status != 4005) {
                    periodEnd = PayFlow.addDays(buyTime, period.days);
                    periodStart = buyTime;
                }
                return new AlipayOrder(itemId, itemIdentifier, companyId, itemType, itemName, chargeType, period, coverUrl,
                        authorName, categoryName, remark, payType, payed, price, orderNo, buyTime, periodStart, periodEnd,
                        payMethod, partnerId, signStr, subject, body, service, charset, signType, notifyUrl, paymentType,
                        sellerId, itBPay, nonceStr, prepayId, packageStr, paramStr);
            }
        }
        return null;
    }

    /**
     * Reads one row of the purchase-record list into a DownloadTask and stores its period row.
     */
    private static DownloadTask parseBuyRecord(MainDatabase db, JSONObject record, int userId) {
        DownloadTask bookOrder;
        int entityId = record.optInt("item_buy_company_id");
        // Records bought under a company other than the running app's are dropped; parseBuyRecords
        // skips the null.
        if (entityId != VVPApplication.instance.appInfo.companyId) {
            return null;
        }

        final int eeID = record.optInt("item_id");
        final String code = record.optString("item_identifier");
        final int buyEntityId = record.optInt("item_company_id");
        final String companyCode = record.optString("item_company_identifier");
        int buyEntityType = record.optInt("item_type");
        buyEntityType = ItemTypes.normalizeType(buyEntityType);

        final String name = record.optString("item_name");
        final String cover = record.optString("item_cover");
        final String author = record.optString("item_author");
        String category = record.optString("item_category");

        long tmpSubmitTime = record.optLong("item_buy_time", -1L);

        final int ebType = record.optInt("item_book_type");

        final int mePeriodId = record.optInt("item_buy_period_id");
        final int mePeriodStatus = record.optInt("item_valid_status");
        final int mePeriodValidDays = record.optInt("item_valid_period");
        final int meIsActive = record.optInt("item_is_active");

        long mePeriodStart = record.optLong("item_valid_start", -1L);
        long mePeriodEnd = record.optLong("item_valid_end", -1L);

        long mePeriodBuyStart = record.optLong("item_buy_period_start", -1L);
        long mePeriodBuyEnd = record.optLong("item_buy_period", -1L);

        // The -1 markers leave the discount window and prices unset, and the buy state is 2. The
        // last argument is true, unlike parseBuyRecordItem, which passes false.
        PeriodGoods buyPeriod = new PeriodGoods(mePeriodId, eeID, buyEntityType,
                mePeriodStatus, mePeriodValidDays, mePeriodStart, mePeriodEnd, meIsActive,
                -1L, -1L, -1.0, -1.0, -1.0, 2, tmpSubmitTime, mePeriodBuyStart, mePeriodBuyEnd, true);
        // The value named expired holds PayFlow.isOrderValid's result and is passed to
        // DownloadTask as is.
        boolean expired = PayFlow.isOrderValid(buyPeriod);

        // Each period row is written as soon as it is parsed, before the DownloadTask list is
        // saved.
        PurchaseDao.getInstance().savePeriodGoods(db, new ContentValues(), buyPeriod);

        bookOrder = new DownloadTask(eeID, code, buyEntityId, companyCode, entityId, buyEntityType, userId, ebType, name, 0.0, cover, author, category, 0, null, tmpSubmitTime, mePeriodBuyStart, mePeriodBuyEnd, buyPeriod, expired);

        return bookOrder;
    }

    /**
     * Detail form: isDetail is true, so parseBookList saves the series' books, and a fixed mp
     * value is passed through.
     */
    private static Series parseSeries(MainDatabase db, TertiaryDatabase tdb, JSONObject seriesJO) throws JSONException {
        return parseSeriesWithFlag(db, tdb, seriesJO, true, 1530151114);
    }

    /**
     * Builds a Series with its books, web entries and period goods. The cover URL is chosen by the
     * current orientation at parse time, so a series parsed in landscape keeps the pad-x URL.
     * Books are stored only when isDetail is true. Period rows get no discount window (-1) and are
     * priced with the series' prices. mp goes straight to the Series; channel parsing passes the
     * page id for it.
     */
    private static Series parseSeriesWithFlag(MainDatabase db, TertiaryDatabase tdb, JSONObject seriesJO, boolean isDetail, int mp) throws JSONException {
        final int seriesId = seriesJO.optInt("series_id");
        final String code = seriesJO.optString("series_identifier");
        final int companyId = seriesJO.optInt("company_id");
        final String companyCode = seriesJO.optString("company_identifier");
        final String name = seriesJO.optString("series_name");
        final String shortName = seriesJO.optString("series_short_name");

        final int type = seriesJO.optInt("series_type_id");
        final String coverUrl = seriesJO.optString(
                DisplayUtils.isLandscape() ? "series_cover_pad_x_url" : "series_cover_pad_y_url");
        final String thumbnailUrl = seriesJO.optString("series_thumhmail_url");

        final int status = seriesJO.optInt("series_use");

        final double realPrice = seriesJO.optDouble("series_real_price");
        final double basePrice = seriesJO.optDouble("series_base_price");

        final String coverPath = seriesJO.optString("series_url");
        final String logoPath = seriesJO.optString("channel_cover_url");
        final String bookId = seriesJO.optString("book_all");

        final long updateTime = seriesJO.optLong("series_update_time");

        final String intro = seriesJO.optString("series_intr");

        final int detailId = seriesJO.optInt("series_page_id");

        JSONArray books = seriesJO.optJSONArray("book");
        JSONArray webs = seriesJO.optJSONArray("web");
        JSONArray periods = seriesJO.optJSONArray("period_e_book");

        ArrayList<Section> bookList = parseBookList(db, tdb, books, isDetail);
        // parseWebs runs a praise lookup in db for each web entry.
        ArrayList<BookData> webList = parseWebs(db, webs);
        ArrayList<PeriodGoods> periodList = parsePeriods(periods, -1L, -1L, -1.0, realPrice, basePrice);

        boolean active = PayFlow.hasValidOrder(db, periodList);

        return new Series(seriesId, code, companyId, companyCode, name, type,
                coverUrl, thumbnailUrl, status, realPrice, basePrice, coverPath, logoPath, bookId,
                bookList, 0, null, 0, 0, updateTime, intro,
                detailId, webList, periodList, active, shortName, mp);
    }

    /**
     * Builds a library group. The intro and channel-cover fields default to null rather than empty
     * strings. With itemsJO present, its "item" array is parsed and saved synchronously under the
     * library; without it the group carries null items.
     */
    private static CacheEntry parseLibGroup(JSONObject groupJO, JSONObject itemsJO, int libraryId, String libraryIdentifier) {
        int groupId = groupJO.optInt("group_id");
        String identify = groupJO.optString("group_identify");
        int groupLibraryId = groupJO.optInt("library_id");
        String name = groupJO.optString("group_name");
        String description = groupJO.optString("group_description");
        int online = groupJO.optInt("group_online");
        int deleted = groupJO.optInt("group_deleted");
        long createTime = groupJO.optLong("create_time");
        long updateTime = groupJO.optLong("update_time");
        int filterType = groupJO.optInt("group_filter_type");
        String param = groupJO.optString("group_param");
        String coverUrl = groupJO.optString("group_cover_url");
        String coverPadXUrl = groupJO.optString("group_cover_pad_x_url");
        String coverPadYUrl = groupJO.optString("group_cover_pad_y_url");
        int companyId = groupJO.optInt("company_id");
        int channelId = groupJO.optInt("channel_id");
        int order = groupJO.optInt("group_order");
        String intro1 = groupJO.optString("group_intr1", null);
        String intro2 = groupJO.optString("group_intr2", null);
        String channelCoverUrl = groupJO.optString("channel_cover_url", null);
        List<ChannelInfo> items = itemsJO != null ? parseLibItems(itemsJO.optJSONArray("item"), 0, libraryId, libraryIdentifier, true, null, 0) : null;
        return new CacheEntry(groupId, identify, groupLibraryId, name, description, online, deleted, createTime,
                updateTime, filterType, param, coverUrl, coverPadXUrl, coverPadYUrl, companyId, channelId, order,
                channelCoverUrl, intro1, intro2, items);
    }

    /**
     * Most numeric fields default to -1 so an absent value can be told apart from 0; the two times
     * default to 0. source is copied from the caller, and contents stay null until
     * loadLibItemContents fills them.
     */
    private static ChannelInfo parseLibItem(int source, JSONObject itemJO) {
        int itemId = itemJO.optInt("item_id", -1);
        String identify = itemJO.optString("item_identify");
        int number = itemJO.optInt("item_number", -1);
        String name = itemJO.optString("item_name");
        String description = itemJO.optString("item_description");
        int libraryId = itemJO.optInt("library_id", -1);
        int sublibId = itemJO.optInt("sublib_id", -1);
        int online = itemJO.optInt("item_online", -1);
        int deleted = itemJO.optInt("item_deleted", -1);
        long createTime = itemJO.optLong("create_time");
        long updateTime = itemJO.optLong("update_time");
        int companyId = itemJO.optInt("company_id", -1);
        int groupId = itemJO.optInt("group_id", -1);
        int relType = itemJO.optInt("rel_type", -1);
        int relOrder = itemJO.optInt("rel_order", -1);
        return new ChannelInfo(itemId, identify, number, name, description, libraryId, sublibId, online,
                deleted, createTime, updateTime, companyId, groupId, relType, relOrder, source, null);
    }

    /**
     * Builds the lesson list for a media book, optionally replaces its stored course data, and
     * returns the course read back from tdb rather than the one built here. Without saveToDb the
     * result is therefore whatever was stored before. Types 13 and 7 use lessons from "column" or
     * the given videoList. Other types build a folder tree from "lesson" and link it with
     * LessonTreeUtil.buildTree.
     */
    public static Course parseMediaBook(MainDatabase db, TertiaryDatabase tdb, int ebookId, int ebookType, boolean saveToDb,
                                        JSONObject bookJO, long stageId, int status, String space,
                                        List<MultimediaItem> videoList, boolean isPublic) throws JSONException {
        List<MultimediaItem> lessonList = videoList;
        String user = bookJO.optString("book_author");
        String coursePathUrl = bookJO.optString("book_cover_url");
        final int providerId = bookJO.optInt("media_provider_id");
        // A non-empty cover becomes space + "/" + cover + "/t1.jpg": with space "" and cover
        // "c/12" the path is "/c/12/t1.jpg". An empty cover stays empty.
        coursePathUrl = !TextUtils.isEmpty(coursePathUrl) ? space + "/" + bookJO.optString("book_cover_url") + "/t1.jpg" : coursePathUrl;
        String courseName = bookJO.optString("book_name");

        ArrayList<TrackItem> folderList = new ArrayList<>();
        ArrayList<VideoInfo> videoInfoList = new ArrayList<>();

        if (ItemTypes.isTypeThirteenOrSeven(ebookType)) {
            // A supplied non-empty list is sorted in place and reused, so no transcodes are
            // collected. Otherwise "column" is parsed and its transcodes are gathered into
            // videoInfoList.
            if (videoList != null && !videoList.isEmpty()) {
                MultimediaItem.sortItems(videoList, ebookType, isPublic);
            } else {
                lessonList = parseLessons(bookJO.optJSONArray("column"), videoInfoList, ebookId, ebookType, isPublic);
            }
        } else {
            lessonList = parseFolders(bookJO.optJSONArray("lesson"), ebookId, providerId, folderList, videoInfoList);
            MultimediaItem.sortItems(lessonList, ebookType, isPublic);
            LessonTreeUtil.buildTree((List) folderList);
        }

        Course course = new Course(ebookId, ebookType, courseName, user, coursePathUrl, "", stageId, status, lessonList.size(), 0L, null, null, 0, 0);
        // Old rows for this book are deleted before new ones are inserted, so lessons, menus,
        // encrypted media and transcodes from an earlier version do not survive. The member's read
        // records for the course are removed in both databases, which requires a current member.
        if (saveToDb) {
            ContentDao2.getInstance().deleteCourseMenus(tdb, ebookId);
            if (!folderList.isEmpty()) {
                ContentDao2.getInstance().saveCourseMenuNodes(tdb, folderList);
            }
            ContentDao2.getInstance().replaceCourseLessons(tdb, ebookId, lessonList);
            EncryptMediaDao.getInstance().deleteEncryptMedia(tdb, ebookId);
            TranscodeDao.getInstance().deleteTranscodes(tdb, ebookId);
            if (!videoInfoList.isEmpty()) {
                TranscodeDao.getInstance().saveTranscodes(tdb, videoInfoList);
            }
            ContentDao2.getInstance().saveCourse(tdb, course);
            ContentDao2.getInstance().deleteCourseReadRecords(tdb, course.courseId, VVPApplication.instance.member.id);
            ArrayList<Integer> ba = new ArrayList<>();
            ba.add(Integer.valueOf(course.courseId));
            ContentDao.getInstance().deleteReadRecords(db, ba);
        }
        return ContentDao2.getInstance().queryCourseDetail(tdb, ebookId, ebookType);
    }

    /**
     * Only type-four and type 13/7 books have a course; others return null. The stored course time
     * decides whether lessons are rewritten. stageId -1 and an empty space are passed, so a stored
     * cover becomes "/" + cover + "/t1.jpg". book.multimediaItems is passed as the ready list, so
     * a 13/7 book that already has lessons skips re-parsing "column".
     */
    private static Course parseCourse(MainDatabase db, TertiaryDatabase tdb, Section book, JSONObject bookJO) throws JSONException {
        boolean isAudio = ItemTypes.isTypeFour(book.columns);
        boolean fromList = ItemTypes.isTypeThirteenOrSeven(book.columns);
        if (!isAudio && !fromList) {
            return null;
        }
        long boundary = ContentDao2.getInstance().getCourseDefaultUpdateTime(tdb, book.type);
        // reload the lessons when nothing is stored yet or the book changed since
        boolean outside = boundary <= 0 || book.timestamp > boundary;
        if (outside) {
            // Encrypted media is cleared here only when the course will be rewritten;
            // parseMediaBook then clears it again as part of its save.
            EncryptMediaDao.getInstance().deleteEncryptMedia(tdb, book.type);
        }
        return parseMediaBook(db, tdb, book.type, book.columns, outside, bookJO, -1L, book.status, "", book.multimediaItems, false);
    }

    /**
     * Parses one lesson, appends it to tmpLessonList and returns it. Web fields come from a nested
     * "web" object when present, or else from flat web_* fields with the lesson name as the title
     * fallback. Media URLs depend on the provider: one accepted by MultimediaItem.isValidType
     * gives a vid, an image and a transcode list. Otherwise lesson_type 2 is audio and 3 is video.
     * The access URL is stored in examinationPaper and the title in explicitUrl.
     */
    private static MultimediaItem parseLesson(int bookId, int providerId, List<MultimediaItem> tmpLessonList, List<VideoInfo> videoInfoList,
                                              JSONObject lesson, int lessonId, Calendar calendar,
                                              int fileOrder) throws JSONException {
        String lessonName = HexUtils.decode(getLessonName(lesson));

        int hasSubtitle = lesson.optInt("has_subtitle", -1);
        long srcFileSize = lesson.optLong("lesson_size", -1L);
        // Play time is in seconds, so 90 becomes 90000 ms; an absent value gives -1 * 1000 =
        // -1000.
        int duration = lesson.optInt("lesson_play_time", -1) * 1000;
        int height = lesson.optInt("lesson_height", -1);
        int width = lesson.optInt("lesson_width", -1);
        int cssType = lesson.optInt("lesson_type", -1);
        long pubTime = lesson.optLong("create_time", -1L);
        // fileOrder -1 means the caller keeps no running order, so order_num from the JSON is used
        // instead.
        int lessonOrder = fileOrder == -1 ? lesson.optInt("order_num") : fileOrder;
        String examinationPaper;
        String explicitUrl;
        int qtResId;
        int qtServerId;
        int qtType;
        JSONObject web = lesson.optJSONObject("web");

        if (web == null) {
            qtResId = lesson.optInt("web_id", -1);
            qtServerId = lesson.optInt("web_service_id", -1);
            qtType = lesson.optInt("web_service_type", -1);
            examinationPaper = lesson.optString("web_access_url");
            explicitUrl = getWebTitle(lesson, lessonName);
        } else {
            qtResId = web.optInt("id", -1);
            qtServerId = web.optInt("web_service_id");
            qtType = web.optInt("web_service_type");
            explicitUrl = web.optString("cmn_title");
            examinationPaper = web.optString("web_access_url");
        }

        JSONObject urlJO = lesson.optJSONObject("lesson_file_url");
        String lessonUrl = "";
        String subtitleUrl = "";
        String photUrl = "";
        String vid = "";
        int m3u8Enc = 0;

        if (urlJO != null) {
            if (MultimediaItem.isValidType(providerId)) {
                vid = urlJO.optString("vid");
                photUrl = urlJO.optString("vidio_image_url");

                subtitleUrl = hasSubtitle == 1 ? urlJO.optString("audio_subtitle_url") : subtitleUrl;
                // videoInfoList is null on the parseBook path, where no transcodes are gathered
                // and lesson_size stays the size.
                if (videoInfoList != null) {
                    List<VideoInfo> lessonVideos = new ArrayList<>();
                    parseVideoFiles(lessonVideos, urlJO.optJSONArray("info"), providerId, bookId, vid, duration);
                    VideoInfo.sortList(lessonVideos);
                    if (!lessonVideos.isEmpty()) {
                        // After VideoInfo.sortList, the size of the entry returned by getFirst
                        // replaces lesson_size.
                        srcFileSize = VideoInfo.getFirst(lessonVideos).size;
                    }
                    videoInfoList.addAll(lessonVideos);
                }
            } else {
                if (cssType == 2) {
                    lessonUrl = urlJO.optString("audio_file_url");
                    if (hasSubtitle == 1) {
                        subtitleUrl = urlJO.optString("audio_subtitle_url");
                    }
                    // Audio lessons get m3u8Enc 4; video and provider lessons keep 0.
                    m3u8Enc = 4;
                } else if (cssType == 3) {
                    lessonUrl = urlJO.optString("vidio_file_url");
                    photUrl = urlJO.optString("vidio_image_url");

                    subtitleUrl = hasSubtitle == 1 ? urlJO.optString("vidia_subtitle_url") : "";
                }
            }
        }

        // create_time is in seconds. The shared Calendar turns it into the year and a zero-based
        // month (Calendar.MONTH) in the default time zone. An absent time gives -1000 ms, one
        // second before the epoch.
        calendar.setTime(new Date(pubTime * 1000L));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        MultimediaItem item = new MultimediaItem(lessonId, bookId, cssType,
                lessonOrder, lessonName, lessonUrl, subtitleUrl, hasSubtitle, duration, srcFileSize,
                0, m3u8Enc, 0, 0, width, height,
                providerId, vid, null, null, photUrl, pubTime, qtResId, qtServerId, qtType, explicitUrl, examinationPaper, year, month);
        tmpLessonList.add(item);

        return item;
    }

    /**
     * Reads temporary credentials from "Credentials"; regionId comes from the caller, not the
     * response. A 1215 status does not clear the session here because checkStatus gets false.
     * Returns null on a non-1 status or when the object is missing.
     */
    public static PlaybackCredentials loadPlaybackCredentials(MainDatabase db, String json, Map<String, String> requestHeaders,
                                                              String regionId) throws IOException, JSONException {
        JSONObject root = parseJson(decryptResponse(requestHeaders, json));
        if (checkStatus(db, root, false) == 1) {
            JSONObject credentials = root.optJSONObject("Credentials");
            if (credentials != null) {
                String accessKeyId = credentials.optString("AccessKeyId");
                String accessKeySecret = credentials.optString("AccessKeySecret");
                String securityToken = credentials.optString("SecurityToken");
                return new PlaybackCredentials(regionId, accessKeyId, accessKeySecret, securityToken);
            }
        }
        return null;
    }

    /**
     * Only decrypts: no JSON parsing, status check or server-time update happens.
     */
    public static String fetchDecrypted(String json, Map<String, String> requestHeaders) throws IOException {
        return decryptResponse(requestHeaders, json);
    }

    /**
     * Joins the Section.type values with commas: [12, 34] gives "12,34", and an empty list gives
     * "".
     */
    private static String joinBookIds(ArrayList<Section> books) {
        StringBuilder temp = new StringBuilder();
        for (Section ebook : books) {
            temp.append(ebook.type);
            temp.append(",");
        }
        if (temp.length() > 0) {
            temp.deleteCharAt(temp.length() - 1);
        }
        return temp.toString();
    }

    /**
     * A body containing "<div>" is treated as an HTML error page and rejected with IOException
     * before any decoding. The key is built by ApiRequestBuilder.signFull from the X-NO, X-TS,
     * X-APPID and X-UID request headers, so the same header map that went out with the request
     * must be passed in. The body is transformed with that key by DemoTool, Base64-decoded, then
     * zlib-inflated to text. A missing header reaches signFull as null.
     */
    static String decryptResponse(Map<String, String> requestHeaders, String json) throws IOException {
        if (json.contains("<div>")) {
            throw new IOException("service error");
        }
        final String no = requestHeaders.get("X-NO");
        final String uid = requestHeaders.get("X-UID");
        final String key = ApiRequestBuilder.signFull(no, requestHeaders.get("X-TS"), requestHeaders.get("X-APPID"), uid);
        final byte[] decoded = Base64.decode(DemoTool.socialEJinx(key, json), Base64.DEFAULT);
        return inflate(decoded);
    }

    /**
     * Type 3 joins service_type and accessory_url from the "service" object with the literal
     * separator, or returns "" when that object is absent. Other types return code_str.
     * parseMessages treats any non-empty result as a scan message.
     */
    private static String getAccessoryText(JSONObject msg, int cmCoverType) {
        if (cmCoverType == 3) {
            JSONObject service = msg.optJSONObject("service");
            if (service != null) {
                return service.optString("service_type") + "&qiuheti&" + service.optString("accessory_url");
            }
            return "";
        }
        return msg.optString("code_str");
    }

    /**
     * An empty or absent web_title falls back to the lesson name.
     */
    private static String getWebTitle(JSONObject lessonJO, String lessonName) {
        String appName = lessonJO.optString("web_title");
        return TextUtils.isEmpty(appName) ? lessonName : appName;
    }

    /**
     * Reads the zlib stream one byte at a time into a buffer that starts at 512 bytes and grows as
     * needed, then converts it with the platform default charset. Input that is not a valid zlib
     * stream raises an IOException from InflaterInputStream.
     */
    private static String inflate(byte[] data) throws IOException {
        byte[] copy = new byte[data.length + 1];
        System.arraycopy(data, 0, copy, 0, data.length);
        copy[data.length] = 0x00;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        InflaterInputStream iis = new InflaterInputStream(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        int length;
        while ((length = iis.read()) != -1) {
            baos.write(length);
        }
        baos.close();
        return baos.toString();
    }

    /**
     * Parses the messages, saves the list under userType, and returns it.
     */
    public static ArrayList<Message2> loadMessages(MainDatabase db, TertiaryDatabase tdb, String json, boolean tokenCheck, int userType, int userId) throws JSONException {
        ArrayList<Message2> messages = parseMessages(db, tdb, json, tokenCheck, userType, userId);
        ContentDao.getInstance().saveMessages(db, messages, userType);
        return messages;
    }

    /**
     * Always saves: books accepted here are stored and their period goods replaced.
     */
    private static ArrayList<Section> parseBooks(MainDatabase db, TertiaryDatabase tdb, JSONArray bookList) throws JSONException {
        return parseBookList(db, tdb, bookList, true);
    }

    /**
     * Page channels only; isLib is false.
     */
    private static ArrayList<Channel> parseChannels(MainDatabase db, TertiaryDatabase tdb, JSONArray channelJA, int pageType,
                                                    int pageId, int libraryId, String libraryIdentifier) throws JSONException {
        return parseChannelList(db, tdb, channelJA, pageType, pageId, false, libraryId, libraryIdentifier);
    }

    /**
     * Returns null when the array is absent; otherwise it returns a list that is also stored.
     * Library channels replace those of the library through ChannelRepository, and page channels
     * replace those of the page through ContentDao. An empty array still leads to a replace with
     * an empty list. Each channel's tags are the cover URLs of its groups (library) or the
     * summaries of its series (page).
     */
    private static ArrayList<Channel> parseChannelList(MainDatabase db, TertiaryDatabase tdb, JSONArray channelJA, int pageType,
                                                       int pageId, boolean isLib, int libraryId, String libraryIdentifier) throws JSONException {
        if (channelJA != null) {
            int len = channelJA.length();
            ArrayList<Channel> list = new ArrayList<>();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject channelJO = channelJA.optJSONObject(i);
                    if (channelJO != null) {
                        int channelId = channelJO.optInt("channel_id");
                        int companyId = channelJO.optInt("company_id");
                        String companyIdentifier = channelJO.optString("company_identifier");
                        String appIdentifier = channelJO.optString("app_identifier");
                        int channelTypeId = channelJO.optInt("channel_type_id");
                        String channelName = channelJO.optString("channel_name");
                        int showType = channelJO.optInt("channel_show_type");
                        int showInClient = channelJO.optInt("channel_show_in_client");
                        int order = channelJO.optInt("channel_order");
                        String seriesAll = channelJO.optString("series_all");
                        String channelIdentifier = channelJO.optString("channel_identifier");
                        // channel_show_num defaults to 1; every other count defaults to 0.
                        int showNum = channelJO.optInt("channel_show_num", 1);
                        int phoneTopSplit = channelJO.optInt("phone_top_split");
                        int sPadTopSplit = channelJO.optInt("s_pad_top_split");
                        int hPadTopSplit = channelJO.optInt("h_pad_top_split");
                        int phoneInsideSplit = channelJO.optInt("phone_inside_split");
                        int sPadInsideSplit = channelJO.optInt("s_pad_inside_split");
                        int hPadInsideSplit = channelJO.optInt("h_pad_inside_split");
                        String secondName = channelJO.optString("second_channel_name");
                        int viewCount = channelJO.optInt("view_count");
                        int viewCountStatus = channelJO.optInt("view_count_status");
                        int showStyle = channelJO.optInt("show_style");
                        List<Group> categories = parseChannelCategories(channelJO.optJSONObject("cat"), channelId, pageId, appIdentifier,
                                companyId, companyIdentifier);
                        List<Series> seriesList = parseChannelSeries(db, tdb, channelJO.optJSONArray("series"), pageId);
                        int inPage = channelJO.optInt("channel_in_page");
                        int topSplit = channelJO.optInt("top_split");
                        int modelPc = channelJO.optInt("model_pc");
                        int modelPhone = channelJO.optInt("model_phone");
                        String colorPhone = channelJO.optString("color_phone");
                        // Only text starting with "#" reaches Color.parseColor, which throws
                        // IllegalArgumentException for a value it cannot read, such as "#12";
                        // anything else gives 0.
                        int color = colorPhone.startsWith("#") ? Color.parseColor(colorPhone) : 0;
                        String logoPhone = channelJO.optString("logo_phone");
                        // Groups and components are parsed for page channels too; an absent array
                        // gives an empty list.
                        List<CacheEntry> groups = parseLibGroups(channelJO.optJSONArray("group"), libraryId, libraryIdentifier);
                        List<CacheKey> components = parseLibComponents(channelJO.optJSONArray("comp"));
                        list.add(new Channel(channelId, companyId, companyIdentifier, appIdentifier, channelTypeId, channelName, showType,
                                showInClient, order, seriesAll, channelIdentifier, showNum, phoneTopSplit, sPadTopSplit, hPadTopSplit,
                                phoneInsideSplit, sPadInsideSplit, hPadInsideSplit, secondName, viewCount, viewCountStatus,
                                showStyle, seriesList, categories, inPage, topSplit, modelPc, modelPhone, color, logoPhone, groups,
                                components, pageId, pageType, null));
                    }
                }
            }
            // Tags are filled after all channels are built and before they are stored, so the
            // stored rows carry them.
            for (Channel channel : list) {
                List<String> coverUrls = new ArrayList<>();
                if (isLib) {
                    for (CacheEntry group : channel.groupList) {
                        coverUrls.add(group.coverUrl);
                    }
                } else {
                    for (Series series : channel.sections) {
                        coverUrls.add(series.summary);
                    }
                }
                channel.tags = coverUrls;
            }
            if (isLib) {
                ChannelRepository.getInstance().replaceChannelsInDb(libraryId, libraryIdentifier, list, pageType, pageId);
                return list;
            }
            ContentDao.getInstance().replaceChannels(db, tdb, list, pageType, pageId);
            return list;
        }
        return null;
    }

    /**
     * Collects the books parseBook accepts and skips rejected ones. With saveToLocal and a
     * non-empty array, the books are saved, then every book's period goods are replaced inside one
     * transaction. endTransaction without setTransactionSuccessful rolls back the period writes if
     * one throws. A null or empty array returns an empty list and saves nothing.
     */
    private static ArrayList<Section> parseBookList(MainDatabase db, TertiaryDatabase tdb, JSONArray bookJA, boolean saveToLocal) throws JSONException {
        ArrayList<Section> bookList = new ArrayList<>();
        if (bookJA != null) {
            final int len = bookJA.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject bookJO = bookJA.getJSONObject(i);
                    if (bookJO != null) {
                        Section book = parseBook(db, bookJO);
                        if (book != null) {
                            bookList.add(book);
                        }
                    }
                }
                if (saveToLocal) {
                    ContentDao.getInstance().saveBooks(db, tdb, bookList);
                    try {
                        db.beginTransaction();
                        for (Section book : bookList) {
                            PurchaseDao.getInstance().replacePeriodGoods(db, (List) book.items);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    return bookList;
                }
            }
        }
        return bookList;
    }

    /**
     * On status 1 it stamps slot 6 and reads keyword_text from each entry. saveSearchKeywords is
     * called on every path, with an empty list when the status is not 1 or "keyword" is absent.
     */
    public static ArrayList<String> loadSearchKeywords(MainDatabase db, String json) throws JSONException {
        JSONObject root = parseJson(json);
        int status = checkStatus(db, root, true);

        ArrayList<String> list = new ArrayList<>();
        if (status == 1) {
            LocalDataDao.getInstance().updateApiRequestTime(db, 6);
            JSONArray keywords = root.optJSONArray("keyword");
            if (keywords != null) {
                for (int i = 0; i < keywords.length(); i++) {
                    JSONObject o = keywords.getJSONObject(i);
                    list.add(o.optString("keyword_text"));
                }
            }
        }

        ContentDao.getInstance().saveSearchKeywords(db, list);
        return list;
    }

    /**
     * Each object goes through parseWeb; a null or empty array gives an empty list.
     */
    private static ArrayList<BookData> parseWebs(MainDatabase db, JSONArray webJA) throws JSONException {
        ArrayList<BookData> webList = new ArrayList<BookData>();

        if (webJA != null) {
            final int len = webJA.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject webJO = webJA.getJSONObject(i);
                    if (webJO != null) {
                        webList.add(parseWeb(db, webJO));
                    }
                }
            }
        }

        return webList;
    }

    /**
     * Keeps only children with a non-zero open_book_count. Each Component records the parent
     * category id and the channel and page it belongs to. A null array gives an empty list.
     */
    private static ArrayList<Component> parseCategoryChildren(JSONArray childJA, int parentCategoryId, int channelId, int pageId,
                                                              String appIdentifier, int companyId, String companyIdentifier) {
        ArrayList<Component> list = new ArrayList<>();
        if (childJA != null) {
            for (int i = 0; i < childJA.length(); i++) {
                JSONObject childJO = childJA.optJSONObject(i);
                if (childJO != null) {
                    int categoryId = childJO.optInt("category_id");
                    String categoryName = childJO.optString("category_text");
                    int bookCount = childJO.optInt("book_count");
                    int childOrder = childJO.optInt("child_order");
                    int openBookCount = childJO.optInt("open_book_count");
                    if (openBookCount != 0) {
                        list.add(new Component(categoryId, pageId, appIdentifier, companyId, companyIdentifier, parentCategoryId,
                                categoryName, bookCount, childOrder, openBookCount, channelId));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns null, not an empty list, for an absent or empty array, so item.contents may be null
     * after loadLibItemContents.
     */
    private static List<ChannelItem> parseLibItemContents(int itemId, JSONArray contentJA) throws JSONException {
        if (contentJA != null) {
            int len = contentJA.length();
            if (len != 0) {
                List<ChannelItem> list = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    JSONObject contentJO = contentJA.getJSONObject(i);
                    int contentId = contentJO.optInt("content_id");
                    int fieldId = contentJO.optInt("extend_field_id");
                    int fieldType = contentJO.optInt("extend_field_type");
                    String html = contentJO.optString("content_html");
                    String fieldName = contentJO.optString("extend_field_name");
                    list.add(new ChannelItem(itemId, contentId, fieldId, fieldType, html, fieldName));
                }
                return list;
            }
        }
        return null;
    }

    /**
     * Series here are parsed with isDetail false, so their books are not saved, and the page id is
     * passed as mp. markSeriesFlag fills bookIds for each series.
     */
    private static List<Series> parseChannelSeries(MainDatabase db, TertiaryDatabase tdb, JSONArray seriesArray, int mp) throws JSONException {
        List<Series> seriesList = new ArrayList<>();
        if (seriesArray != null) {
            final int len = seriesArray.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject seriesJO = seriesArray.optJSONObject(i);
                    if (seriesJO != null) {
                        Series series = parseSeriesWithFlag(db, tdb, seriesJO, false, mp);
                        markSeriesFlag(series);
                        seriesList.add(series);
                    }
                }
            }
        }
        return seriesList;
    }

    /**
     * Maps each component object one to one; an absent array gives an empty list. The placeholder
     * is read from the key "component_placehoder" as spelled.
     */
    private static List<CacheKey> parseLibComponents(JSONArray componentJA) {
        List<CacheKey> list = new ArrayList<>();
        if (componentJA != null) {
            int len = componentJA.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject componentJO = componentJA.optJSONObject(i);
                    int componentId = componentJO.optInt("component_id");
                    String identify = componentJO.optString("component_identify");
                    String name = componentJO.optString("component_name");
                    String comment = componentJO.optString("component_comment");
                    String placeholder = componentJO.optString("component_placehoder");
                    int componentType = componentJO.optInt("component_type");
                    int searchType = componentJO.optInt("search_type");
                    String searchScope = componentJO.optString("search_scope");
                    String searchConfig = componentJO.optString("search_config");
                    long createTime = componentJO.optLong("create_time");
                    long updateTime = componentJO.optLong("update_time");
                    int libraryId = componentJO.optInt("library_id");
                    int companyId = componentJO.optInt("company_id");
                    int channelId = componentJO.optInt("channel_id");
                    int groupId = componentJO.optInt("group_id");
                    int groupOrder = componentJO.optInt("group_order");
                    String channelCoverUrl = componentJO.optString("channel_cover_url");
                    list.add(new CacheKey(componentId, identify, name, comment, placeholder, componentType, searchType,
                            searchScope, searchConfig, createTime, updateTime, libraryId, companyId, channelId, groupId,
                            groupOrder, channelCoverUrl));
                }
            }
        }
        return list;
    }

    /**
     * Parses every element, adds highlight spans when a keyword is given, and saves the list:
     * synchronously when isNew, asynchronously otherwise. The save runs even for an absent array,
     * with an empty list.
     */
    private static List<ChannelInfo> parseLibItems(JSONArray itemJA, int source, int libraryId, String libraryIdentifier,
                                               boolean isNew, String keyword, int highlightColor) {
        List<ChannelInfo> list = new ArrayList<>();
        if (itemJA != null) {
            int len = itemJA.length();
            for (int i = 0; i < len; i++) {
                ChannelInfo item = parseLibItem(source, itemJA.optJSONObject(i));
                list.add(item);
                if (keyword != null) {
                    highlightKeyword(item, keyword, highlightColor);
                }
            }
        }
        if (isNew) {
            ItemDao.getInstance().saveItemsSync(libraryId, libraryIdentifier, list);
            return list;
        }
        ItemDao.getInstance().saveItemsAsync(libraryId, libraryIdentifier, list);
        return list;
    }

    /**
     * Walks the flat node list of a folder tree. Every non-null node becomes a TrackItem, and only
     * nodes of type "file" also become lessons. nodeOrder counts all nodes, fileOrder counts only
     * files, and the running fileOrder becomes the lesson order. Example: folder, file, file gives
     * nodeOrder 1, 2, 3 and fileOrder 0, 1, 2. A node of any other type gets a TrackItem with
     * search type 2 but no lesson.
     */
    private static List<MultimediaItem> parseFolders(JSONArray lessons, int ebookId, int providerId,
                                                     ArrayList<TrackItem> folderList, ArrayList<VideoInfo> videoInfoList) throws JSONException {
        ArrayList<MultimediaItem> tmpLessonList = new ArrayList<>();

        if (lessons != null) {
            final int len = lessons.length();
            if (len > 0) {
                // One Calendar is shared by all lessons of the call.
                Calendar calendar = Calendar.getInstance();
                int nodeOrder = 0;
                int fileOrder = 0;
                for (int i = 0; i < len; i++) {
                    JSONObject lesson = lessons.optJSONObject(i);
                    if (lesson != null) {
                        nodeOrder++;
                        int parentId = lesson.optInt("parent_id", 0);
                        int levelNum = lesson.optInt("level_num", 0);
                        String ext = lesson.optString("is_type");
                        int nodeId;
                        String name;
                        int treeSearchType;
                        int lessonId;
                        if (ext.equals("folder")) {
                            nodeId = lesson.optInt("id");
                            name = lesson.optString("name");
                            treeSearchType = 1;
                            lessonId = -1;
                        } else {
                            lessonId = parseItemId(lesson);
                            name = "";
                            nodeId = -1;
                            treeSearchType = 2;
                        }

                        if (ext.equals("file")) {
                            fileOrder++;
                            parseLesson(ebookId, providerId, tmpLessonList, videoInfoList, lesson, lessonId, calendar, fileOrder);
                        }

                        folderList.add(new TrackItem(ebookId, parentId, nodeId, name, levelNum, nodeOrder, treeSearchType, lessonId, fileOrder));
                    }
                }
            }
        }

        return tmpLessonList;
    }

    /**
     * Groups from a channel are parsed without items, since parseLibGroup reads items only when
     * given an items object.
     */
    private static List<CacheEntry> parseLibGroups(JSONArray groupJA, int libraryId, String libraryIdentifier) {
        List<CacheEntry> list = new ArrayList<>();
        if (groupJA != null) {
            int len = groupJA.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    list.add(parseLibGroup(groupJA.optJSONObject(i), null, libraryId, libraryIdentifier));
                }
            }
        }
        return list;
    }

    /**
     * Parses a flat lesson array with no provider (-1) and no running order, so order_num is used.
     * The result is sorted by book type and the public flag.
     */
    private static List<MultimediaItem> parseLessons(JSONArray lessons, List<VideoInfo> videoInfoList, int bookId, int ebookType,
                                                     boolean isPublic) throws JSONException {
        ArrayList<MultimediaItem> tmpLessonList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        if (lessons != null) {
            final int len = lessons.length();

            for (int i = 0; i < len; i++) {
                JSONObject lesson = lessons.getJSONObject(i);
                parseLesson(bookId, -1, tmpLessonList, videoInfoList, lesson, parseItemId(lesson), calendar, -1);
            }
        }

        MultimediaItem.sortItems(tmpLessonList, ebookType, isPublic);
        return tmpLessonList;
    }

    /**
     * applyDefaultCategory(2) runs whenever a cat object is present, even when no category
     * survives. The display style returned by parseCategories is not used.
     */
    private static List<Group> parseChannelCategories(JSONObject catJO, int channelId, int pageId, String appIdentifier,
                                                      int companyId, String companyIdentifier) throws JSONException {
        ArrayList<Group> list = new ArrayList<>();
        if (catJO != null) {
            parseCategories(catJO, list, channelId, pageId, appIdentifier, companyId, companyIdentifier);
            AppPrefs.applyDefaultCategory(2);
        }
        return list;
    }

    /**
     * Every body passes through identity unchanged and is parsed. A non-zero "time" field then
     * updates the stored server time, before any status handling.
     */
    static JSONObject parseJson(final String json) throws JSONException {
        final String obfuscated = identity(json);
        final JSONObject root = new JSONObject(obfuscated);
        saveServerTime(root);
        return root;
    }

    /**
     * Runs once per install, guarded by a pref flag. Each file gets the MD5 of its own random
     * UUID, so the two values differ. The flag is set only after both writes succeed, so a failure
     * makes the next call try again.
     */
    public static void createDeviceIdFiles() throws IOException {
        if (!AppPrefs.isDeviceIdCreated()) {
            StatisticCacheUtil.writeStringToFile(Md5Utils.md5String(UUID.randomUUID().toString()), CacheFileUtils.getSystemInfoFile());
            StatisticCacheUtil.writeStringToFile(Md5Utils.md5String(UUID.randomUUID().toString()), CacheFileUtils.getExternalSystemInfoFile());
            AppPrefs.setDeviceIdCreated();
        }
    }

    /**
     * Acts only for status 1 or 4005, and only when posMap gives an index inside orderList. The
     * message's period is set to buy state 2. A book (category 1) whose series is already bought
     * is hidden; anything else is marked paid through PayFlow. Null lists, unknown codes, and
     * messages without an item or period are ignored.
     */
    private static void markBought(int status, String code, ArrayList<Message2> orderList, HashMap<String, Integer> posMap, int isExistBuySeries) {
        if (orderList != null && posMap != null) {
            if (status == 1 || status == 4005) {
                Integer pos = posMap.get(code);
                if (pos != null && pos >= 0 && pos < orderList.size()) {
                    Message2 message = orderList.get(pos);
                    if (message.item != null && message.periodGoods != null) {
                        message.periodGoods.buyState = 2;
                        if (message.item.category == 1 && isExistBuySeries == 2) {
                            message.item.hidden = true;
                        } else {
                            PayFlow.markOrderPaid(message.item, message.periodGoods);
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to the default member from saveUser(null) when clearUserSession throws
     * SQLException. The kick-out broadcast is sent on both paths.
     */
    private static void clearUserData(MainDatabase db) {
        try {
            if (false) {
                throw (SQLException) null;
            }
            clearUserSession(db);
        } catch (SQLException e) {
            ErrorLogger.log(e);
            saveUser(null);
        }
        BroadcastHelper.sendKickOut();
    }

    /**
     * Service types -1 and 6 get no service record. Other types are stored with the given signed
     * state and time, and signed -1 also sets the application's serviceChanged flag. The web URL
     * is saved for every type.
     */
    private static void saveWeb(MainDatabase db, int userId, int signed, long signedTime, BookData web) {
        if (web.serviceType != -1 && web.serviceType != 6) {
            ContentValues values = new ContentValues();
            ResourceInfo2 res = new ResourceInfo2(web.serviceId, userId, web.title, signedTime, web.summary, web.url, signed, web.serviceType);
            ContentDao.getInstance().saveServiceRecord(db, userId, values, res);
            if (signed == -1) {
                VVPApplication.instance.serviceChanged = true;
            }
        }
        ContentDao.getInstance().saveWebUrl(db, web);
    }

    private static void saveAppInfo(MainDatabase db, int appType, int companyId, String companyIdentifier, String appIdentifier,
                                    String coinName, String speedUrl, String shareUrl) {
        LocalDataDao.getInstance().saveClientSetting(db, appType, appIdentifier, companyId, companyIdentifier, coinName, speedUrl, shareUrl);
    }

    /**
     * Books are parsed and saved, and the update broadcast is sent only when at least one was
     * accepted. The method returns nothing, so a non-1 status passes silently.
     */
    public static void loadBookShelf(MainDatabase db, TertiaryDatabase tdb, String json) throws JSONException {
        JSONObject root = parseJson(json);
        final int status = checkStatus(db, root, true);

        if (status == 1) {
            JSONArray books = root.optJSONArray("book");
            ArrayList<Section> bookList = parseBooks(db, tdb, books);
            if (!bookList.isEmpty()) {
                BroadcastHelper.sendUpdateItemList();
            }
        }
    }

    /**
     * Fills a single-check result. result.item becomes the first period whose id equals periodId,
     * unless it is already set. checked is true for a book (itemType 1) whose series is bought.
     * Otherwise it is whether PayFlow finds a valid order among all periods of the returned rows,
     * not only the matching one. With no matching period, checked is left as is.
     */
    private static void checkPurchaseMismatch(MainDatabase db, QrResult result, ArrayList<DownloadTask> buyItems, int periodId, int isExistBuySeries) {
        if (result != null) {
            ArrayList<PeriodGoods> list = new ArrayList<>();
            for (DownloadTask item : buyItems) {
                list.add(item.channelRef);
                if (result.item == null && item.channelRef.id == periodId) {
                    result.item = item.channelRef;
                }
            }
            if (result.item != null) {
                if (result.itemType == 1 && isExistBuySeries == 2) {
                    result.checked = true;
                } else {
                    result.checked = PayFlow.hasValidOrder(db, list);
                }
            }
        }
    }

    /**
     * Applies the batch series-update response. On status 1 it stamps slot 7 and, for each result,
     * stores the new book id string, thumbnail and count of new books. It then syncs the series
     * that updateSeriesBooks reports as local and that were part of the request.
     */
    public static void loadSeriesInfo(MainDatabase db, String json, SparseArray<Series> batchRequestSeries) throws JSONException {
        JSONObject root = parseJson(json);
        int status = checkStatus(db, root, true);

        if (status == 1) {
            LocalDataDao.getInstance().updateApiRequestTime(db, 7);
            JSONArray result = root.optJSONArray("result");
            if (result != null) {
                int len = result.length();
                if (len == 0) {
                    return;
                }

                // The collected ids are synced in one call after the loop.
                HashMap<String, String> newSeriesMap = new HashMap<>();
                HashMap<String, String> newSeriesCidMap = new HashMap<>();

                for (int i = 0; i < len; i++) {
                    JSONObject item = result.optJSONObject(i);
                    if (item != null) {
                        final int sId = item.optInt("series_id");
                        final String newCid = item.optString("thumbnail");

                        int newBookCount = 0;
                        // getJSONArray throws JSONException when "book_ids" is missing, ending the
                        // whole call; series already updated stay written.
                        JSONArray bookArray = item.getJSONArray("book_ids");
                        Series batchSeries = batchRequestSeries.get(sId);

                        StringBuilder newBooksBuilder = new StringBuilder();
                        ArrayList<String> newBooks = new ArrayList<>();
                        if (bookArray != null) {
                            int bookLen = bookArray.length();
                            for (int j = 0; j < bookLen; j++) {
                                String book = bookArray.optString(j);
                                if (!TextUtils.isEmpty(book)) {
                                    newBooksBuilder.append(book);
                                    newBooksBuilder.append(",");
                                    // New books are counted only for series that were in the
                                    // request batch. Example: stored bookIds ["1", "2"] and
                                    // response ["1", "2", "5"] give newBooksStr "1,2,5",
                                    // newBookCount 1 and newBooks ["5"].
                                    if (batchSeries != null && !batchSeries.bookIds.contains(book)) {
                                        newBookCount++;
                                        newBooks.add(book);
                                    }
                                }
                            }
                        }

                        String newBooksStr = "";
                        int sIdLen = newBooksBuilder.length();
                        if (sIdLen > 0) {
                            newBooksBuilder.deleteCharAt(sIdLen - 1);
                            newBooksStr = newBooksBuilder.toString();
                        }
                        // thumbnail is passed as the new cover id. The series enters the sync maps
                        // only when updateSeriesBooks returns true.
                        boolean isLocalSeries = ContentDao.getInstance().updateSeriesBooks(db, sId, newCid, false, newBooksStr, newBookCount, newBooks);
                        if (isLocalSeries && batchSeries != null) {
                            newSeriesMap.put(String.valueOf(sId), String.valueOf(batchSeries.title));
                            newSeriesCidMap.put(String.valueOf(sId), String.valueOf(batchSeries.url));
                        }
                    }
                }

                if (!newSeriesMap.isEmpty() && !newSeriesCidMap.isEmpty()) {
                    BookDataHelper.syncSeriesAsync(newSeriesMap, newSeriesCidMap);
                }
            }
        }
    }

    /**
     * Looks only at the last message in orderList, so it must run right after each message is
     * appended. For a book or series with an item, a scan message whose period has buy state 1
     * adds its accessory code and a comma to paramBuilder, and its index to posMap, for the later
     * batch check. When the message is a scan or has_bookshelf is 1, the item is added to the
     * shelf as a book (1) or series (2) for the current member. A return of -66666 records the
     * item in the matching sync maps.
     */
    private static void highlightList(MainDatabase db, ArrayList<Message2> orderList, HashMap<String, String> seriesMap, HashMap<String, String> seriesCidMap,
                                      HashMap<String, String> bookMap, HashMap<String, String> bookCidMap, int hasBookShelf, boolean isScanMessage,
                                      StringBuilder paramBuilder, HashMap<String, Integer> posMap) {
        if (!orderList.isEmpty()) {
            final int pos = orderList.size() - 1;
            Message2 message = orderList.get(pos);
            int itemType = 2;
            if ((message.accessoryType == 1 || message.accessoryType == 2) && message.item != null) {
                if (isScanMessage && message.periodGoods != null && message.periodGoods.buyState == 1) {
                    paramBuilder.append(message.accessory).append(",");
                    posMap.put(message.accessory, pos);
                }

                if (isScanMessage || hasBookShelf == 1) {
                    if (message.accessoryType == 1) {
                        itemType = 1;
                    }
                    long id = DatabaseTasks.insertWithSync(db, VVPApplication.instance.member.id, message.item.type, itemType, message.item.status, message.item.url, message.item.title, null, false);
                    if (id == -66666L) {
                        if (itemType == 1) {
                            bookMap.put(String.valueOf(message.item.type), String.valueOf(message.item.title));
                            bookCidMap.put(String.valueOf(message.item.type), String.valueOf(message.item.url));
                        } else {
                            seriesMap.put(String.valueOf(message.item.type), String.valueOf(message.item.title));
                            seriesCidMap.put(String.valueOf(message.item.type), String.valueOf(message.item.url));
                        }
                    }
                }
            }
        }
    }

    /**
     * paramComplete selects the record layout. Null results (other company) and rows equal to one
     * already in orderList are skipped, so duplicate handling depends on DownloadTask.equals.
     */
    private static void parseBuyRecords(MainDatabase db, ArrayList<DownloadTask> orderList, JSONArray buyrecordJA, int userId, boolean paramComplete) throws JSONException {
        if (buyrecordJA != null) {
            final int len = buyrecordJA.length();
            DownloadTask tmpBookOrder;
            for (int i = 0; i < len; i++) {
                JSONObject record = buyrecordJA.getJSONObject(i);

                if (paramComplete) {
                    tmpBookOrder = parseBuyRecordItem(db, record, userId);
                } else {
                    tmpBookOrder = parseBuyRecord(db, record, userId);
                }

                if (tmpBookOrder != null && !orderList.contains(tmpBookOrder)) {
                    orderList.add(tmpBookOrder);
                }
            }
        }
    }

    /**
     * After parsing, updateNamesAndCovers fills the four maps for books and series that need
     * syncing, and each pair triggers a sync only when both of its maps are non-empty. The orders
     * are then saved, the member's Alipay rows deleted, and the purchase broadcast sent.
     */
    private static void saveBuyRecords(MainDatabase db, JSONArray buyrecordJA, int userId) throws JSONException {
        ArrayList<DownloadTask> orderList = new ArrayList<>();
        parseBuyRecords(db, orderList, buyrecordJA, userId, false);

        HashMap<String, String> newBookMap = new HashMap<>();
        HashMap<String, String> newBookCidMap = new HashMap<>();
        HashMap<String, String> newSeriesMap = new HashMap<>();
        HashMap<String, String> newSeriesCidMap = new HashMap<>();
        ContentDao.getInstance().updateNamesAndCovers(db, newBookMap, newBookCidMap, newSeriesMap, newSeriesCidMap, orderList);

        if (!newBookMap.isEmpty() && !newBookCidMap.isEmpty()) {
            BookDataHelper.syncBooksAsync(newBookMap, newBookCidMap);
        }

        if (!newSeriesMap.isEmpty() && !newSeriesCidMap.isEmpty()) {
            BookDataHelper.syncSeriesAsync(newSeriesMap, newSeriesCidMap);
        }

        PurchaseDao.getInstance().saveBuyOrders(db, orderList);
        PurchaseDao.getInstance().deleteAlipayByMember(db, userId);
        BroadcastHelper.sendGotPurchase();
    }

    /**
     * Sets hidden only for status 2 and never clears it.
     */
    private static void setBuyFlag(BaseItem basic, int buyStatus) {
        if (buyStatus == 2) {
            basic.hidden = true;
        }
    }

    /**
     * A null argument is replaced by a default Member stamped with the current time. The member is
     * then installed on the application and onMemberChanged is notified.
     */
    private static void saveUser(Member userInfo) {
        if (userInfo == null) {
            long now = System.currentTimeMillis();
            userInfo = new Member(0, 2, 1, now, 0.0, "", "", "", "", "", "", "", 1, 1, now);
        }
        VVPApplication.instance.member = userInfo;
        VVPApplication.instance.onMemberChanged(userInfo);
    }

    /**
     * bookIdStr is filled from the parsed books only when it is empty. bookIds is refreshed only
     * when bookIdStr ends up non-empty; otherwise bookIds keeps its previous value.
     */
    private static void markSeriesFlag(Series series) {
        if (TextUtils.isEmpty(series.bookIdStr) && !series.bookList.isEmpty()) {
            series.bookIdStr = joinBookIds(series.bookList);
        }
        if (!TextUtils.isEmpty(series.bookIdStr)) {
            series.bookIds = PurchaseDao.getInstance().splitToList(series.bookIdStr);
        }
    }

    /**
     * Builds color spans over name and description. A keyword of "*" alone colors both texts
     * completely. Otherwise each space-separated word is matched case-insensitively, with * and ?
     * acting as wildcards, and every non-empty match gets a span.
     */
    private static void highlightKeyword(ChannelInfo item, String keyword, int color) {
        SpannableStringBuilder nameBuilder = new SpannableStringBuilder(item.name);
        SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder(item.description);
        // 33: SPAN_EXCLUSIVE_EXCLUSIVE
        if (keyword.equals("*")) {
            nameBuilder.setSpan(new ForegroundColorSpan(color), 0, item.name.length(), 33);
            descriptionBuilder.setSpan(new ForegroundColorSpan(color), 0, item.description.length(), 33);
        } else {
            // Splitting on a single space means two spaces in a row yield an empty word. Its
            // pattern matches only empty strings, which the length checks skip.
            String[] words = keyword.split(" ");
            for (String word : words) {
                // search wildcards become regex wildcards
                word = Pattern.quote(word);
                // Closing and reopening the quote turns the wildcard into regex: "ab*c" quoted is
                // \Qab*c\E and becomes \Qab\E.*\Qc\E, which matches "abXYc".
                if (word.contains("*")) {
                    word = word.replace("*", "\\E.*\\Q");
                }
                // ? becomes .?, so it matches one character or none.
                if (word.contains("?")) {
                    word = word.replace("?", "\\E.?\\Q");
                }
                // 2: CASE_INSENSITIVE
                Pattern pattern = Pattern.compile(word, 2);
                Matcher nameMatcher = pattern.matcher(item.name);
                Matcher descriptionMatcher = pattern.matcher(item.description);
                while (nameMatcher.find()) {
                    if (nameMatcher.end() > nameMatcher.start()) {
                        nameBuilder.setSpan(new ForegroundColorSpan(color), nameMatcher.start(), nameMatcher.end(), 33);
                    }
                }
                while (descriptionMatcher.find()) {
                    if (descriptionMatcher.end() > descriptionMatcher.start()) {
                        descriptionBuilder.setSpan(new ForegroundColorSpan(color), descriptionMatcher.start(), descriptionMatcher.end(), 33);
                    }
                }
            }
        }
        item.nameSpan = nameBuilder;
        item.descriptionSpan = descriptionBuilder;
    }

    /**
     * Runs on an RxJava io thread and reports through EventBus. On status 1 the group is saved
     * synchronously before the CacheRequest is posted, carrying the group and, in index,
     * pageTotal. Other statuses post a failed CacheRequest. An exception is only logged and posts
     * no event. The database taken from getMainDatabase is released in finally on every path.
     */
    @SuppressLint("CheckResult")
    public static void loadLibGroup(String json, int libraryId, String libraryIdentifier) {
        Completable.create(emitter -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                JSONObject root = parseJson(json);
                int status = checkStatus(db, root, true);
                if (status == 1) {
                    JSONObject groupJO = root.optJSONObject("group");
                    JSONObject itemsJO = root.optJSONObject("group_items");
                    int pageTotal = root.optInt("pageTotal");
                    CacheEntry group = parseLibGroup(groupJO, itemsJO, libraryId, libraryIdentifier);
                    CacheRequest event = new CacheRequest(true, status);
                    event.entry = group;
                    event.index = pageTotal;
                    ArrayList<CacheEntry> list = new ArrayList<>();
                    list.add(group);
                    GroupDao.getInstance().saveGroupsSync(libraryId, libraryIdentifier, list);
                    org.greenrobot.eventbus.EventBus.getDefault().post(event);
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new CacheRequest(false, status));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> {}, ErrorLogger::log);
    }

    /**
     * Works like loadLibGroup but posts a PageList. The timestamp uses the passed pageType and
     * pageId, while the channels are parsed and stored with page type 1 and a fixed page id. Both
     * databases are released in finally.
     */
    @SuppressLint("CheckResult")
    public static void loadLibChannels(String json, int libraryId, String libraryIdentifier, int syncType, int pageType, int pageId) {
        Completable.create(emitter -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                JSONObject root = parseJson(json);
                int status = checkStatus(db, root, true);
                PageList event;
                if (status == 1) {
                    PageApiDao.getInstance().saveApiTime(pageType, pageId, libraryId, libraryIdentifier, syncType);
                    ArrayList<Channel> list = parseChannelList(db, tdb, root.optJSONArray("channel"), 1, 1530151114, true, libraryId, libraryIdentifier);
                    event = new PageList(true, status);
                    event.pages = list;
                } else {
                    event = new PageList(false, status);
                }
                org.greenrobot.eventbus.EventBus.getDefault().post(event);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> {}, ErrorLogger::log);
    }

    /**
     * Unlike the other library loaders, it posts a failed GroupList with status 0 on an exception,
     * both inside the task and from the subscribe error handler. The highlight color is read from
     * resources on the worker thread, and totalPage goes into index.
     */
    @SuppressLint("CheckResult")
    public static void searchLibItems(String json, int libraryId, String libraryIdentifier, String keyword) {
        Completable.create(emitter -> {
            int color = VVPApplication.instance.getResources().getColor(R.color.search_list_highlight);
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                JSONObject root = parseJson(json);
                int status = checkStatus(db, root, true);
                if (status == 1) {
                    JSONArray resultJA = root.optJSONArray("searchResult");
                    int totalPage = root.optInt("totalPage");
                    List<ChannelInfo> list = parseLibItems(resultJA, 0, libraryId, libraryIdentifier, true, keyword, color);
                    GroupList event = new GroupList(true, status);
                    event.groups = list;
                    event.index = totalPage;
                    org.greenrobot.eventbus.EventBus.getDefault().post(event);
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GroupList(false, status));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                org.greenrobot.eventbus.EventBus.getDefault().post(new GroupList(false, 0));
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> {}, error -> {
            ErrorLogger.log(error);
            org.greenrobot.eventbus.EventBus.getDefault().post(new GroupList(false, 0));
        });
    }

    /**
     * Mutates the item passed in. Its contents (null for none) and its favorite flag, 1 or 0 from
     * FavoriteDao, are set on the io thread before the event is posted with that same item.
     */
    @SuppressLint("CheckResult")
    public static void loadLibItemContents(String json, ChannelInfo item, int userId, int companyId, String libraryIdentifier) {
        Completable.create(emitter -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                JSONObject root = parseJson(json);
                int status = checkStatus(db, root, true);
                if (status == 1) {
                    JSONArray contentJA = root.optJSONArray("item_contents");
                    List<ChannelItem> list = parseLibItemContents(item.id, contentJA);
                    CacheStatus event = new CacheStatus(true, status);
                    item.contents = list;
                    event.item = item;
                    item.favorite = FavoriteDao.getInstance().isFavorite(item.libraryId, item.id, userId, companyId, libraryIdentifier) ? 1 : 0;
                    org.greenrobot.eventbus.EventBus.getDefault().post(event);
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new CacheStatus(false, status));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> {}, ErrorLogger::log);
    }

    /**
     * Runs once after all messages. It syncs new books and series when both maps of a pair are
     * non-empty, and sends the shelf broadcast if any message produced an item. If highlightList
     * collected codes, it starts the batch purchase check.
     */
    private static void sendMessages(ArrayList<Message2> orderList, boolean hasBuyItem, StringBuilder paramBuilder, HashMap<String, Integer> posMap,
                                     HashMap<String, String> newSeriesMap, HashMap<String, String> newSeriesCidMap,
                                     HashMap<String, String> newBookMap, HashMap<String, String> newBookCidMap) throws JSONException {
        if (!newBookMap.isEmpty() && !newBookCidMap.isEmpty()) {
            BookDataHelper.syncBooksAsync(newBookMap, newBookCidMap);
        }

        if (!newSeriesMap.isEmpty() && !newSeriesCidMap.isEmpty()) {
            BookDataHelper.syncSeriesAsync(newSeriesMap, newSeriesCidMap);
        }

        if (hasBuyItem) {
            BroadcastHelper.sendAddCollToBookshelf();
        }

        // The trailing comma added by highlightList is removed before the request.
        if (paramBuilder.length() > 0) {
            paramBuilder.deleteCharAt(paramBuilder.length() - 1);
            try {
                if (false) {
                    throw (UnsupportedEncodingException) null;
                }
                ApiClient.requestActiveAsync(paramBuilder.toString(), new ResponseCallback() {
                    @Override
                    public void onSuccess(String result, Map<String, String> requestHeaders) {
                        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                        try {
                            // Batch mode: each returned status updates the matching Message2
                            // through posMap. -11111 means at least one entry was bought, which
                            // triggers an order sync for the current member.
                            final int status = checkPurchase(db, result, null, false, orderList, posMap, requestHeaders);
                            if (status == -11111) {
                                PayFlow.syncOrderState(VVPApplication.instance.member.id);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        } finally {
                            MainDatabaseManager.getInstance().release();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 忽略批量检测错误
                    }
                });
            } catch (UnsupportedEncodingException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Adds one VideoInfo per entry. An entry with width and height both 0 is flagged as audio
     * (isMP3). Format "m3u8", compared ignoring case, gives 1 and anything else gives 2. The
     * definition text is mapped by VideoInfo.parseDefinition, the length is always 1, and enc
     * becomes the resource id. All entries share the lesson's provider, book, vid and duration.
     */
    private static void parseVideoFiles(List<VideoInfo> videoInfoList, JSONArray infoJA, int providerId, int bookId, String vid, long duration)
            throws JSONException {
        if (infoJA != null) {
            final int len = infoJA.length();
            for (int i = 0; i < len; i++) {
                JSONObject file = infoJA.getJSONObject(i);
                String format = file.optString("fm");
                long size = file.optLong("sz");
                String definition = file.optString("df");
                int width = file.optInt("w");
                int height = file.optInt("h");
                int resId = file.optInt("enc");

                int tmpLength = 1;
                boolean isMP3 = (width == 0 && height == 0);
                int m3u8 = format.equalsIgnoreCase("m3u8") ? 1 : 2;
                int videoType = VideoInfo.parseDefinition(definition);
                VideoInfo info = new VideoInfo(providerId, bookId, vid, isMP3, m3u8, size, videoType, duration, width, height, tmpLength, resId);
                videoInfoList.add(info);
            }
        }
    }

    /**
     * A missing or zero time leaves the stored server time unchanged.
     */
    private static void saveServerTime(JSONObject root) {
        long time = root.optLong("time");
        if (time != 0L) {
            AppPrefs.setServerTime(time);
            VVPApplication.instance.serverTime = time;
        }
    }

    /**
     * Hides a book (category 1) when its series is already bought (is_exist_buy_series 2); null
     * items are ignored.
     */
    private static void markBuySeries(JSONObject element, BaseItem item) {
        int isExistBuySeries = element.optInt("is_exist_buy_series");
        if (item != null && item.category == 1 && isExistBuySeries == 2) {
            item.hidden = true;
        }
    }

    /**
     * Book (1) and series (2) messages are kept only with a parsed item; messages of other types
     * are always kept.
     */
    private static boolean isValidBuy(int bookType, BaseItem basic) {
        return bookType == 1 || bookType == 2
                ? basic != null : true;
    }

    /**
     * Sticky OR: once any message has produced an item, the flag stays true.
     */
    private static boolean checkBuy(boolean a, BaseItem basic) {
        return a || basic != null;
    }

    /**
     * Returns {member or null, status}. Statuses 1 and 1216 both parse the user and copy the phone
     * into account, and a missing "user" object then makes parseUser throw NullPointerException.
     * The session reset on 1215 is off here.
     */
    public static Object[] loadUserWithStatus(MainDatabase db, Map<String, String> requestHeaders, String json) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        int status = checkStatus(db, root, false);

        Member userInfo = null;
        if (status == 1 || status == 1216) {
            JSONObject user = root.optJSONObject("user");
            userInfo = parseUser(user, System.currentTimeMillis(), 1);
            userInfo.account = userInfo.phone;
        }
        return new Object[]{userInfo, status};
    }

    /**
     * On status 1 it stamps slot 9 and stores each "list" row as a signed (1) service record for
     * userId. An empty array returns before saveServices, leaving stored records as they were.
     */
    public static int parseBuyRecordsFor(MainDatabase db, String json, int userId) throws JSONException {
        JSONObject root = parseJson(json);
        int status = checkStatus(db, root, true);

        if (status == 1) {
            LocalDataDao.getInstance().updateApiRequestTime(db, 9);
            JSONArray records = root.optJSONArray("list");
            if (records != null) {
                final int len = records.length();
                if (len == 0) {
                    return status;
                }
                ArrayList<ResourceInfo2> resList = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    JSONObject record = records.getJSONObject(i);
                    if (record != null) {
                        final int id = record.optInt("service_id");
                        final long buyTime = record.optLong("signed_time");
                        final String buyTitle = record.optString("cmn_title");
                        final String buyDesc = record.optString("cmn_describe");
                        final String rUrl = record.optString("url");
                        final int type = record.optInt("service_type");
                        resList.add(new ResourceInfo2(id, userId, buyTitle, buyTime, buyDesc, rUrl, 1, type));
                    }
                }
                ContentDao.getInstance().saveServices(db, resList, userId);
            }
        }
        return status;
    }

    /**
     * Non-1 statuses, 1215 included, are replaced by getErrorCode's value; compare
     * checkStatusCode, which keeps 1215.
     */
    public static int checkResponseCodeFor(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        int status = checkStatus(db, root, true);
        if (status != 1) {
            status = getErrorCode(root);
        }
        return status;
    }

    /**
     * Uses "id", falling back to "lesson_id" when "id" is absent or -1; with neither present the
     * id is 0.
     */
    private static int parseItemId(JSONObject lesson) {
        int id = lesson.optInt("id", -1);
        if (id == -1) {
            id = lesson.optInt("lesson_id");
        }
        return id;
    }

    /**
     * Reads the purchase-check row layout. Unlike parseBuyRecord there is no company filter: text
     * fields are blank, the book type is -1 and the price -1.0. The period is saved right away and
     * is built with a false last flag.
     */
    private static DownloadTask parseBuyRecordItem(MainDatabase db, JSONObject record, int userId) {
        DownloadTask bookOrder;
        int entityId = record.optInt("buy_company_id");

        final int eeID = record.optInt("buy_item_id");
        final String code = record.optString("item_identifier");
        final int buyEntityId = record.optInt("company_id");
        final String companyCode = record.optString("company_identifier");
        int buyEntityType = record.optInt("buy_item");
        buyEntityType = ItemTypes.normalizeType(buyEntityType);

        final int eResId = record.optInt("buy_period_id");
        final int bookStatus = record.optInt("buy_period_status");
        final int bookValDays = record.optInt("use_period");
        final int bookIsActive = record.optInt("is_active");

        long tmpSubmitDate = record.optLong("buy_time", -1L);

        long bookValStart = record.optLong("pre_sale_start", -1L);
        long bookValEnd = record.optLong("pre_sale_end", -1L);

        long userValStart = record.optLong("buy_period_start", -1L);
        long userValEnd = record.optLong("buy_period", -1L);

        PeriodGoods period = new PeriodGoods(eResId, eeID, buyEntityType,
                bookStatus, bookValDays, bookValStart, bookValEnd, bookIsActive,
                -1L, -1L, -1.0, -1.0, -1.0, 2, tmpSubmitDate, userValStart, userValEnd, false);
        boolean expired = PayFlow.isOrderValid(period);

        PurchaseDao.getInstance().savePeriodGoods(db, new ContentValues(), period);

        bookOrder = new DownloadTask(eeID, code, buyEntityId, companyCode, entityId, buyEntityType, userId, -1, "", -1.0, "", "", "", 0, null, tmpSubmitDate, userValStart, userValEnd, period, expired);

        return bookOrder;
    }

    /**
     * On a non-1 status it returns a SeriesSlot with no series but with the status. On status 1 it
     * parses, stores and returns the series, or returns null when "series" is absent or parsing
     * fails. showSeries controls the 1215 session reset and the update broadcast.
     */
    public static SeriesSlot loadSeriesDetail(MainDatabase db, TertiaryDatabase tdb, String json, boolean showSeries) throws JSONException {
        JSONObject root = parseJson(json);
        int status = checkStatus(db, root, showSeries);
        SeriesSlot detail = null;
        if (status == 1) {
            JSONObject seriesJO = root.optJSONObject("series");
            if (seriesJO != null) {
                // The getMainDatabase call is paired with release in the finally below.
                MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    try {
                        Series series = parseSeries(db, tdb, seriesJO);
                        PurchaseDao.getInstance().replacePeriodGoods(db, (List) series.items);
                        ContentDao.getInstance().isPraised(db, series.type2, series.type);
                        // The response's top-level "book" array replaces the list parsed inside
                        // the series object, and those books are saved.
                        series.bookList = parseBooks(db, tdb, root.optJSONArray("book"));
                        markSeriesFlag(series);
                        detail = new SeriesSlot(series, 0, null, status);
                        if (showSeries) {
                            BroadcastHelper.sendUpdateItemList();
                        }
                    } catch (Exception e) {
                        // Any failure is printed and swallowed, leaving detail null, which is what
                        // gets returned.
                        e.printStackTrace();
                    }
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
                return detail;
            }
            return detail;
        }
        return new SeriesSlot(null, 0, null, status);
    }

    /**
     * Maps one web entry of a series to BookData, running a praise lookup for its service.
     */
    private static BookData parseWeb(MainDatabase db, JSONObject webJO) {
        int webId = webJO.optInt("id");
        int seriesId = webJO.optInt("series_id");
        int webOrder = webJO.optInt("web_order");
        int serviceType = webJO.optInt("web_service_type");
        int serviceId = webJO.optInt("web_service_id");
        int webStyle = webJO.optInt("web_style");
        int expandStatus = webJO.optInt("web_expand_status");
        boolean related = ContentDao.getInstance().isPraised(db, serviceId, serviceType);
        String title = webJO.optString("cmn_title");
        String describe = webJO.optString("cmn_describe");
        String source = webJO.optString("cmn_source");
        int coverStyle = webJO.optInt("cmn_cover_style");
        String newsCover = webJO.optString("cmn_news_cover");
        String dailyCover = webJO.optString("cmn_daily_cover");
        int titleShowInClient = webJO.optInt("cmn_title_show_in_client");
        long titleShowTime = webJO.optLong("create_time", -1L);
        int webType;
        long endTime;
        long startTime;
        String accessUrl;
        // News (service type 6) has only a creation time, read in seconds and scaled to ms (120
        // becomes 120000), with end 0. Its URL key depends on BookData.usesNewsUrl. Other types
        // read start and end the same way.
        if (serviceType == 6) {
            startTime = webJO.optLong("web_create") * 1000L;
            webType = webJO.optInt("web_news_type", 1);
            accessUrl = webJO.optString(BookData.usesNewsUrl(webType) ? "web_news_url" : "web_access_url");
            endTime = 0L;
        } else {
            startTime = webJO.optLong("web_start") * 1000L;
            endTime = webJO.optLong("web_end") * 1000L;
            webType = webJO.optInt("web_type", 1);
            accessUrl = webJO.optString("web_access_url");
        }
        JSONObject funJO = webJO.optJSONObject("cmn_fun");
        int shareCount;
        int comment;
        int likes;
        int share;
        int likesCount;
        int commentCount;
        // Without cmn_fun, all six counters are 0.
        if (funJO != null) {
            likes = funJO.optInt("likes");
            comment = funJO.optInt("comment");
            share = funJO.optInt("share");
            likesCount = funJO.optInt("likes_cnt");
            commentCount = funJO.optInt("comment_cnt");
            shareCount = funJO.optInt("share_cnt");
        } else {
            likesCount = 0;
            likes = 0;
            comment = 0;
            share = 0;
            commentCount = 0;
            shareCount = 0;
        }
        String bgmUrl = getBgmUrl(webJO);
        return new BookData(webId, seriesId, title, describe, webOrder, serviceType, serviceId, webType, webStyle, expandStatus,
                accessUrl, newsCover, related, source, likesCount, startTime, "", endTime, "", titleShowInClient, likes, comment,
                share, coverStyle, commentCount, shareCount, dailyCover, titleShowTime, -1, bgmUrl);
    }

    /**
     * Returns share_url on status 1 and null otherwise; a 1215 status does not reset the session
     * here.
     */
    public static String loadShareUrl(MainDatabase db, String json) throws JSONException {
        JSONObject root = parseJson(json);
        if (checkStatus(db, root, false) == 1) {
            return root.optString("share_url");
        }
        return null;
    }

    /**
     * Returns its argument unchanged.
     */
    private static String identity(String s) {
        return s;
    }

    // the period rows carry no price: each takes the price of its item (book or series)
    private static ArrayList<PeriodGoods> parsePeriods(JSONArray periodArray, long discountStart, long discountEnd,
                                                       double discountPrice, double curPrice, double oriPrice) {
        // payed defaults to 1, the buy time and buy window to -1, and the pre-sale window to 0.
        // The last argument is true whenever is_active is not 1, so 0 or an absent value gives
        // true.
        ArrayList<PeriodGoods> itemList = new ArrayList<>();
        if (periodArray != null) {
            final int len = periodArray.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject item = periodArray.optJSONObject(i);

                    final int itemId = item.optInt("id");
                    final int eeID = item.optInt("item_id");
                    int buyEntityType = item.optInt("item_type");
                    buyEntityType = ItemTypes.normalizeType(buyEntityType);

                    final int mePeriodIsActive = item.optInt("is_active");

                    final int mePeriodStatus = item.optInt("use_period_status");
                    final int mePeriodValidDays = item.optInt("use_period");
                    final long mePeriodStart = item.optLong("pre_sale_start");
                    final long mePeriodEnd = item.optLong("pre_sale_end");
                    int buyStatus = item.optInt("payed", 1);
                    long buyTime = item.optLong("buy_time", -1L);

                    long mePeriodBuyStart = item.optLong("buy_period_start", -1L);
                    long mePeriodBuyEnd = item.optLong("buy_period", -1L);
                    itemList.add(new PeriodGoods(itemId, eeID, buyEntityType,
                            mePeriodStatus, mePeriodValidDays, mePeriodStart, mePeriodEnd, mePeriodIsActive,
                            discountStart, discountEnd, discountPrice, curPrice, oriPrice, buyStatus, buyTime, mePeriodBuyStart, mePeriodBuyEnd, mePeriodIsActive != 1));
                }
            }
        }
        return itemList;
    }

    /**
     * The last visitor is read and installed first; only then are all member rows logged out.
     */
    private static void clearUserSession(MainDatabase db) {
        saveUser(LocalDataDao.getInstance().getLastVisitorMember(db));
        LocalDataDao.getInstance().logoutAllMembers(db);
    }

    /**
     * On status 1, each "list" entry with a series object is parsed. Its book list is replaced by
     * the entry's saved "book" array, then bookIds are filled. The period goods, praise lookups
     * and series rows are stored afterwards. An empty list returns before any write.
     */
    public static void loadSeriesList(MainDatabase db, TertiaryDatabase tdb, String json) throws JSONException {
        JSONObject root = parseJson(json);
        int status = checkStatus(db, root, true);

        if (status == 1) {
            JSONArray list = root.optJSONArray("list");
            if (list != null) {
                int len = list.length();
                if (len == 0) {
                    return;
                }

                ArrayList<Series> seriesList = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    JSONObject item = list.optJSONObject(i);
                    JSONObject seriesObj = item.optJSONObject("series");
                    if (seriesObj != null) {
                        Series series = parseSeries(db, tdb, seriesObj);
                        series.bookList = parseBooks(db, tdb, item.optJSONArray("book"));
                        markSeriesFlag(series);
                        seriesList.add(series);
                    }
                }

                // Period goods are replaced in one transaction and the praise lookups run in
                // another; each rolls back on its own if it throws.
                db.beginTransaction();
                try {
                    for (Series s : seriesList) {
                        PurchaseDao.getInstance().replacePeriodGoods(db, (List) s.items);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                db.beginTransaction();
                try {
                    for (Series s : seriesList) {
                        ContentDao.getInstance().isPraised(db, s.type2, s.type);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Series are saved after both transactions, and the broadcast follows only when
                // any series was parsed.
                ContentDao.getInstance().saveSeries(db, (List) seriesList);

                if (!seriesList.isEmpty()) {
                    BroadcastHelper.sendUpdateItemList();
                }
            }
        }
    }

    /**
     * Same as loadMessages but discards the list.
     */
    public static void loadMessagesAndSave(MainDatabase db, TertiaryDatabase tdb, String json, boolean tokenCheck, int userType, int userId) throws JSONException {
        ArrayList<Message2> messages = parseMessages(db, tdb, json, tokenCheck, userType, userId);
        ContentDao.getInstance().saveMessages(db, messages, userType);
    }

    /**
     * Copies profile fields, token and balance into the existing member, keeping its id, type and
     * account. A current member is required.
     */
    private static void updateUserSession(Member userInfo) {
        if (userInfo != null) {
            VVPApplication.instance.member.nickname = userInfo.nickname;
            VVPApplication.instance.member.phone = userInfo.phone;
            VVPApplication.instance.member.mail = userInfo.mail;
            VVPApplication.instance.member.logoUrl = userInfo.logoUrl;
            VVPApplication.instance.member.provinceId = userInfo.provinceId;
            VVPApplication.instance.member.birthday = userInfo.birthday;
            VVPApplication.instance.member.sex = userInfo.sex;
            VVPApplication.instance.member.identifier = userInfo.identifier;
            VVPApplication.instance.member.token = userInfo.token;
            VVPApplication.instance.member.balance = userInfo.balance;
        }
    }

    /**
     * On status 1 it stamps the library page time, then saves the parsed keywords before posting a
     * successful CacheFlag. Other statuses post a failed one, and an exception is only logged. The
     * database is released in finally.
     */
    @SuppressLint("CheckResult")
    public static void loadLibKeywords(String json, int libraryId, String libraryIdentifier, int pageType, int pageId, int syncType) {
        Completable.create(emitter -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                JSONObject root = parseJson(json);
                int status = checkStatus(db, root, true);
                CacheFlag event;
                if (status == 1) {
                    PageApiDao.getInstance().saveApiTime(pageType, pageId, libraryId, libraryIdentifier, syncType);
                    List<PageInfo> list = parseKeywords(root.optJSONArray("keyword"));
                    KeywordDao.getInstance().saveKeywords(list, libraryId, libraryIdentifier);
                    event = new CacheFlag(true, status);
                } else {
                    event = new CacheFlag(false, status);
                }
                org.greenrobot.eventbus.EventBus.getDefault().post(event);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(() -> {}, ErrorLogger::log);
    }

    /**
     * Non-1 statuses, 1215 included, become getErrorCode's value.
     */
    public static int checkResponseCode(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        int status = checkStatus(db, root, true);
        return status != 1 ? getErrorCode(root) : status;
    }

    /**
     * Reads a single service from "info", stores it through saveWeb, and returns it; a non-1
     * status returns null. signed defaults to -1 when absent, which makes saveWeb set the
     * serviceChanged flag.
     */
    public static BookData loadService(MainDatabase db, String json, int userId) throws JSONException {
        JSONObject root = parseJson(json);
        if (checkStatus(db, root, false) == 1) {
            int serviceType = root.optInt("service_type");
            int serviceId = root.optInt("service_id");
            JSONObject info = root.optJSONObject("info");
            int signed = info.optInt("signed", -1);
            long signedTime = info.optLong("signed_time");
            // A zero signed_time is replaced by the current time in seconds; 5123 ms since the
            // epoch gives 5.
            long savedTime = signedTime == 0L ? System.currentTimeMillis() / 1000L : signedTime;
            boolean related = ContentDao.getInstance().isPraised(db, serviceId, serviceType);
            String title = info.optString("cmn_title");
            String describe = info.optString("cmn_describe");
            String source = info.optString("cmn_source");
            int coverStyle = info.optInt("cmn_cover_style");
            String newsCover = info.optString("cmn_news_cover");
            String dailyCover = info.optString("cmn_daily_cover");
            int titleShowInClient = info.optInt("cmn_title_show_in_client");
            long createTime = info.optLong("create_time", -1L);
            int webType;
            long startTime;
            String accessUrl;
            long endTime;
            // Non-news services fix webType at 1 instead of reading it from the response.
            if (serviceType == 6) {
                startTime = info.optLong("createdate") * 1000L;
                webType = info.optInt("news_type", 1);
                accessUrl = info.optString(BookData.usesNewsUrl(webType) ? "news_url" : "url");
                endTime = 0L;
            } else {
                startTime = info.optLong("startdate") * 1000L;
                endTime = info.optLong("enddate") * 1000L;
                accessUrl = info.optString("url");
                webType = 1;
            }
            JSONObject funJO = info.optJSONObject("cmn_fun");
            int likes;
            int shareCount;
            int comment;
            int share;
            int likesCount;
            int commentCount;
            if (funJO != null) {
                likes = funJO.optInt("likes");
                comment = funJO.optInt("comment");
                share = funJO.optInt("share");
                likesCount = funJO.optInt("likes_cnt");
                commentCount = funJO.optInt("comment_cnt");
                shareCount = funJO.optInt("share_cnt");
            } else {
                likesCount = 0;
                likes = 0;
                comment = 0;
                share = 0;
                commentCount = 0;
                shareCount = 0;
            }
            String bgmUrl = getBgmUrl(info);
            BookData web = new BookData(-10086, -10086, title, describe, -10086, serviceType, serviceId, webType, -10086, -10086,
                    accessUrl, newsCover, related, source, likesCount, startTime, "", endTime, "", titleShowInClient, likes,
                    comment, share, coverStyle, commentCount, shareCount, dailyCover, createTime, -1, bgmUrl);
            // saveWeb records the service for types other than -1 and 6 and always saves the URL.
            saveWeb(db, userId, signed, savedTime, web);
            return web;
        }
        return null;
    }

    /**
     * Returns setting_private_file on status 1 and null otherwise.
     */
    public static String loadPrivateFile(MainDatabase db, String json) throws JSONException {
        JSONObject root = parseJson(json);
        int status = checkStatus(db, root, false);
        if (status == 1) {
            return root.optString("setting_private_file");
        }
        return null;
    }

    /**
     * lesson_name is preferred; name is used when lesson_name is empty or absent.
     */
    private static String getLessonName(JSONObject lesson) {
        String lessonName = lesson.optString("lesson_name");
        if (TextUtils.isEmpty(lessonName)) {
            lessonName = lesson.optString("name");
        }
        return lessonName;
    }

    /**
     * parseBooks never returns null, so status 1 always broadcasts, even with no books. Other
     * statuses return an empty list without broadcasting.
     */
    public static ArrayList<Section> loadBooks(MainDatabase db, TertiaryDatabase tdb, String json) throws JSONException {
        JSONObject root = parseJson(json);
        final int status = checkStatus(db, root, true);

        ArrayList<Section> bookList = null;
        if (status == 1) {
            JSONArray books = root.optJSONArray("book");
            bookList = parseBooks(db, tdb, books);
        }
        if (bookList == null) {
            return new ArrayList<>();
        } else {
            BroadcastHelper.sendUpdateItemList();
            return bookList;
        }
    }

    /**
     * Parses the message list and attaches each message's item. Book and series messages are saved
     * while parsing, and scan codes are queued for a batch purchase check. The returned list holds
     * only messages kept by isValidBuy.
     */
    private static ArrayList<Message2> parseMessages(MainDatabase db, TertiaryDatabase tdb, String json, boolean tokenCheck, int userType, int userId) throws JSONException {
        JSONObject root = parseJson(json);
        final int status = checkStatus(db, root, tokenCheck);

        final ArrayList<Message2> orderList = new ArrayList<>();
        if (status == 1) {
            // The message time is stored per userType from "time", 0 when absent.
            AppPrefs.setMsgTime(userType, root.optLong("time"));

            JSONArray messages = root.optJSONArray("message");
            if (messages != null) {
                HashMap<String, Integer> posMap = new HashMap<>();
                StringBuilder paramBuilder = new StringBuilder();
                HashMap<String, String> newSeriesMap = new HashMap<>();
                HashMap<String, String> newSeriesCidMap = new HashMap<>();
                HashMap<String, String> newBookMap = new HashMap<>();
                HashMap<String, String> newBookCidMap = new HashMap<>();

                boolean hasBuyItem = false;
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject msg = messages.getJSONObject(i);
                    final int cmId = msg.optInt("message_id");
                    String cmBody = msg.optString("message_content");
                    String cmTitle = msg.optString("message_title");
                    long cmTime = msg.optLong("send_time");
                    final int cmCoverType = mapType(msg.optInt("accessory_type_id"));
                    String cmCoverUrl = msg.optString("accessory_content");
                    // getInt throws JSONException when has_bookshelf is missing, which ends the
                    // whole parse after earlier items were already saved.
                    final int hasBookShelf = msg.getInt("has_bookshelf");
                    String scanLabel = getAccessoryText(msg, cmCoverType);
                    final int paramId = msg.optInt("item_period_id");

                    BaseItem basic = parseBookByCode(db, tdb, msg, cmCoverType, newSeriesMap, newSeriesCidMap);
                    hasBuyItem = checkBuy(hasBuyItem, basic);

                    // PayFlow looks up the period matching item_period_id among the item's
                    // periods; the item may be null here.
                    PeriodGoods period = PayFlow.findOrderById(basic, paramId);
                    boolean isScan = !TextUtils.isEmpty(scanLabel);

                    if (isValidBuy(cmCoverType, basic)) {
                        Message2 msgObj = new Message2(cmId, cmBody, cmTitle, cmTime, cmCoverType, cmCoverUrl, scanLabel, basic, 1, userType, userId, period);
                        orderList.add(msgObj);
                    }

                    // Runs after each message so that it sees the one just appended.
                    highlightList(db, orderList, newSeriesMap, newSeriesCidMap, newBookMap, newBookCidMap, hasBookShelf, isScan, paramBuilder, posMap);
                }
                // Sync, the shelf broadcast and the batch purchase check happen once, after all
                // messages.
                sendMessages(orderList, hasBuyItem, paramBuilder, posMap, newSeriesMap, newSeriesCidMap, newBookMap, newBookCidMap);
            }
        }
        return orderList;
    }

    /**
     * A narrower copy than updateUserSession: only province, sex, nickname, birthday and logo.
     */
    private static void updateUserInfo(Member userInfo) {
        if (userInfo != null) {
            VVPApplication.instance.member.provinceId = userInfo.provinceId;
            VVPApplication.instance.member.sex = userInfo.sex;
            VVPApplication.instance.member.nickname = userInfo.nickname;
            VVPApplication.instance.member.birthday = userInfo.birthday;
            VVPApplication.instance.member.logoUrl = userInfo.logoUrl;
        }
    }

    /**
     * Page ids 1, 3, 6 and 4 map to the four page-name prefs. All four prefs are written every
     * time, so a page missing from the array stores "". If a page id repeats, the last entry wins.
     */
    private static void savePageNames(JSONArray pageJO) throws JSONException {
        String bookRackPageName = "";
        String bookStorePageName = "";
        String schoolPageName = "";
        String wisePageName = "";
        if (pageJO != null) {
            final int len = pageJO.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = pageJO.getJSONObject(i);
                int pageId = item.optInt("page_id");

                if (pageId == 1) {
                    bookRackPageName = item.optString("page_name");
                } else if (pageId == 3) {
                    bookStorePageName = item.optString("page_name");
                } else if (pageId == 6) {
                    schoolPageName = item.optString("page_name");
                } else if (pageId == 4) {
                    wisePageName = item.optString("page_name");
                }
            }
        }
        AppPrefs.setPageRecName(bookRackPageName);
        AppPrefs.setPageBsName(bookStorePageName);
        AppPrefs.setPageDisName(schoolPageName);
        AppPrefs.setPagePerName(wisePageName);
    }

    /**
     * Status 1 installs the last visitor and logs out all members, then returns 1. For 1215,
     * checkStatus has already reset the session and sent the kick-out broadcast, and 1215 is
     * returned. Any other status returns getErrorCode's value.
     */
    public static int handleLogin(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        final int status = checkStatus(db, root, true);

        if (status == 1) {
            clearUserSession(db);
        } else if (status == 1215) {
            return status;
        } else {
            return getErrorCode(root);
        }
        return status;
    }

    /**
     * Returns the value under the first key the iterator yields from errorMessage:
     * {"errorMessage": {"pwd": 1102}} gives 1102. A non-numeric value gives 0, and a missing or
     * empty errorMessage gives -1.
     */
    private static int getErrorCode(JSONObject root) {
        JSONObject errorMessage = root.optJSONObject("errorMessage");
        if (errorMessage != null) {
            Iterator<String> it = errorMessage.keys();
            if (it.hasNext()) {
                return errorMessage.optInt(it.next());
            }
        }
        return -1;
    }

    /**
     * Same result rules as loadBooks: status 1 always broadcasts, and other statuses return an
     * empty list.
     */
    public static ArrayList<Section> loadBookList(MainDatabase db, TertiaryDatabase tdb, String json) throws JSONException {
        JSONObject root = parseJson(json);
        ArrayList<Section> bookList;
        if (checkStatus(db, root, true) == 1) {
            bookList = parseBooks(db, tdb, root.optJSONArray("book"));
        } else {
            bookList = null;
        }
        if (bookList == null) {
            return new ArrayList<>();
        }
        BroadcastHelper.sendUpdateItemList();
        return bookList;
    }

    /**
     * Each keyword becomes a PageInfo with -1 in the slot before hot; missing fields read as 0 or
     * "".
     */
    private static List<PageInfo> parseKeywords(JSONArray arr) throws JSONException {
        List<PageInfo> keywordList = new ArrayList<>();
        if (arr != null) {
            final int len = arr.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject item = arr.getJSONObject(i);
                    if (item != null) {
                        int id = item.optInt("id");
                        String name = item.optString("word");
                        int searchCount = item.optInt("search_count");
                        long updateTime = item.optLong("update_time");
                        int libraryId = item.optInt("library_id");
                        int companyId = item.optInt("company_id");
                        int hot = item.optInt("hot");

                        PageInfo page = new PageInfo(id, name, searchCount, updateTime, libraryId, companyId, -1, hot);
                        keywordList.add(page);
                    }
                }
            }
        }
        return keywordList;
    }

    /**
     * Like checkResponseCode, except that 1215 is returned as is instead of being replaced by the
     * error code.
     */
    public static int checkStatusCode(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        int status = checkStatus(db, root, true);
        if (status != 1) {
            if (status == 1215) {
                return status;
            }
            status = getErrorCode(root);
        }
        return status;
    }

    /**
     * Returns null, not "", when bgm or its url object is absent.
     */
    private static String getBgmUrl(JSONObject root) {
        JSONObject bgmJO = root.optJSONObject("bgm");
        if (bgmJO != null) {
            JSONObject urlJO = bgmJO.optJSONObject("url");
            if (urlJO != null) {
                return urlJO.optString("audio_file_url");
            }
        }
        return null;
    }

    /**
     * Status 1 with a user saves it through ThirdLoginHelper and returns 1. Status 1 without a
     * user returns 1110. Status 1216 is returned without saving, and any other status returns
     * getErrorCode's value.
     */
    public static int loadUserInfo(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        final int status = checkStatus(db, root, true);

        if (status == 1) {
            JSONObject user = root.optJSONObject("user");
            if (user != null) {
                Member userInfo = parseUser(user, System.currentTimeMillis(), 1);
                ThirdLoginHelper.saveLoginUser(db, userInfo);
            } else {
                return 1110;
            }
        } else if (status != 1216) {
            return getErrorCode(root);
        }
        return status;
    }

    /**
     * On status 1 it stamps slot 3 and, when a user is present, copies it into the current member
     * and saves it through DatabaseTasks. Other statuses write nothing.
     */
    public static void refreshUser(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        final int status = checkStatus(db, root, true);

        if (status == 1) {
            LocalDataDao.getInstance().updateApiRequestTime(db, 3);
            JSONObject user = root.optJSONObject("user");
            if (user != null) {
                Member userInfo = parseUser(user, System.currentTimeMillis(), 1);
                updateUserSession(userInfo);
                DatabaseTasks.saveItem(userInfo);
            }
        }
    }

    /**
     * Status 1 with a user updates the current member's profile subset, updates the stored item
     * and clears the statistic caches. Status 1 without a user returns 1 with no writes. Other
     * statuses return getErrorCode's value.
     */
    public static int updateUserAndCache(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        final int status = checkStatus(db, root, true);

        if (status == 1) {
            JSONObject user = root.optJSONObject("user");
            if (user != null) {
                Member userInfo = parseUser(user, System.currentTimeMillis(), 1);
                updateUserInfo(userInfo);
                DatabaseTasks.updateItem(userInfo);
                StatisticCacheUtil.clearCaches();
            }
        } else {
            return getErrorCode(root);
        }
        return status;
    }

    /**
     * Statuses 1 and 1216 parse the user, copy the phone into account and save it through
     * ThirdLoginHelper; a missing "user" object makes parseUser throw NullPointerException. The
     * session reset on 1215 is off here, and any non-success status returns getErrorCode's value.
     */
    public static int loadUserAndSave(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        final int status = checkStatus(db, root, false);

        if (status == 1 || status == 1216) {
            JSONObject user = root.optJSONObject("user");
            Member userInfo = parseUser(user, System.currentTimeMillis(), 1);
            userInfo.account = userInfo.phone;
            ThirdLoginHelper.saveLoginUser(db, userInfo);
        } else {
            return getErrorCode(root);
        }
        return status;
    }

    /**
     * Returns book_id of the first book, with getInt throwing when that key is missing; it returns
     * -1 for a non-1 status or no books.
     */
    static int getFirstBookId(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        int status = checkStatus(db, root, false);

        if (status == 1) {
            JSONArray books = root.optJSONArray("book");
            if (books != null && books.length() > 0) {
                JSONObject book = books.optJSONObject(0);
                if (book != null) {
                    return book.getInt("book_id");
                }
            }
        }
        return -1;
    }

    /**
     * Returns the company name, logo URL, helpdesk phone and helpdesk mail in that order. The
     * company time uses serverTime, which parseJson has just updated when the response carried a
     * time.
     */
    public static String[] loadCompanyInfo(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        int status = checkStatus(db, root, false);

        if (status == 1) {
            AppPrefs.setCompanyTime(VVPApplication.instance.serverTime);
            JSONObject info = root.optJSONObject("info");
            return new String[]{info.optString("company_name"), info.optString("company_logo_url"),
                    info.optString("helpdesk_tel"), info.optString("helpdesk_mail")};
        }
        return null;
    }

    /**
     * Applies the app configuration: validates the type and speed URL, then stores the speed URL,
     * the config prefs and the theme before enabling the app. Returns Integer.MIN_VALUE when
     * validation fails, and the raw status otherwise.
     */
    public static int loadAppConfig(MainDatabase db, String json, Map<String, String> requestHeaders) throws IOException, JSONException {
        String decrypted = decryptResponse(requestHeaders, json);
        JSONObject root = parseJson(decrypted);
        int status = checkStatus(db, root, false);

        if (status == 1) {
            // The app-info time is stored in seconds before validation, so it is written even when
            // the method returns Integer.MIN_VALUE.
            final long savedTime = System.currentTimeMillis() / 1000L;
            AppPrefs.setAppInfoTime(savedTime);

            int appType = root.optInt("app_type_id", -1);
            int pageShowType = root.optInt("page_show_type", -1);
            int appScanningStatus = root.optInt("app_scanning_status", -1);
            int appMessageStatus = root.optInt("app_message_status", -1);
            String backColor = root.optString("app_backcolor");
            String loginCoverUrl = root.optString("app_login_cover_url");
            int loginPageStatus = root.optInt("app_login_page_status");
            int displayStyle = root.optInt("display_style");
            String forceVersion = root.optString("app_force_version");
            String adviseVersion = root.optString("app_advice_version");
            int appUpdateStatus = root.optInt("app_update_status");
            String shareUrl = root.optString("and_share_url");
            int searchStatus = root.optInt("app_search_status");
            String searchTipText = root.optString("app_search_tip_text");
            int relOtherAppId = root.optInt("rel_other_app_id");
            int relOtherPageId = root.optInt("rel_other_page_id");
            int appChannelStatus = root.optInt("app_channel_status");
            int relOtherCompanyId = root.optInt("rel_other_company_id");
            // An empty search tip falls back to a string resource.
            String searchTip = TextUtils.isEmpty(searchTipText) ? VVPApplication.instance.getString(R.string.sts_19008) : searchTipText;
            // Page names are also saved before validation.
            savePageNames(root.optJSONArray("page"));
            int browserOpenStatus = root.optInt("and_web_open_status", 1);
            String webDomain = root.optString("app_html_domain");
            int autoRegisterStatus = root.optInt("sd_app_wx_auto_register");

            String speedUrl = "";
            JSONObject config = root.optJSONObject("config");
            if (config != null) {
                speedUrl = config.optString("speedOss2Url");
            }

            // Validation requires appType to be present, page_show_type as well for a role-3 type,
            // and a non-empty config.speedOss2Url. Failing any of these returns Integer.MIN_VALUE
            // with no further writes.
            if (appType == -1 || (UserTypeUtil.isRole3(appType) && pageShowType == -1) || TextUtils.isEmpty(speedUrl)) {
                return Integer.MIN_VALUE;
            }

            // normalizeAppType combines the app type with page_show_type, which defaults to -1
            // here rather than 0 as in loadAppIdentity.
            final int userTypeTemplate = AppInitializer.normalizeAppType(appType, pageShowType);

            LocalDataDao.getInstance().updateSpeedOssUrl(db, speedUrl);
            VVPApplication.instance.setSpeedOssUrl(speedUrl);

            AppPrefs.saveAppConfig(userTypeTemplate, appScanningStatus, appMessageStatus, loginPageStatus, displayStyle, forceVersion, adviseVersion, appUpdateStatus, shareUrl, searchStatus, searchTip, browserOpenStatus, webDomain,
                    relOtherAppId, relOtherPageId, appChannelStatus, relOtherCompanyId, autoRegisterStatus);

            // An unreadable or empty app_backcolor makes parseColor throw; the exception is
            // printed and -1 is kept.
            int color = -1;
            try {
                color = Color.parseColor(backColor);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ThemePrefs.saveTheme(color, loginCoverUrl);
            // enableApp runs last, after the config and theme are stored.
            AppPrefs.enableApp();
            return status;
        }
        return status;
    }
}
