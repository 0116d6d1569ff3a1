/*
 * Builds the parameter maps for the app's API calls. Each build method assembles a JSON body from
 * shared base fields plus its own fields, then hands the body and a request flag to one of two
 * header paths, which fill a fresh map with identity, timestamp, sequence and signature entries.
 * The secure path (putSecureHeaders, putAltHeaders) passes the socialEMissFortune and socialEAshe
 * keys; when those differ from the socialESivir/socialELux pair, putRequestHeaders creates a
 * nonce, signs it and transforms the body. The user path (putUserHeaders, putAppHeaders) passes
 * that pair, so the nonce stays "-1" and the body stays plain JSON. State shared across calls is
 * VVPApplication.instance, its request counter and one static time-zone formatter; a few builders
 * return SimpleRequest objects that also carry a "logo" file.
 */
package com.bravano.vvportal.net;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.http.FormFile;
import com.bravano.vvportal.preference.AppPrefs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every build method creates its own map or SimpleRequest, so no two requests share a map; the
 * only state kept between calls lives on VVPApplication.instance and in timeZoneFormat.
 */
public class ApiRequestBuilder {

    /**
     * Formats only the zone name of each request's timestamp for the X-TZ header, using the China
     * locale; one instance serves every call to putRequestHeaders.
     */
    private static SimpleDateFormat timeZoneFormat = new SimpleDateFormat("z", Locale.CHINA);

    /**
     * Passes "-1" for both user id and user token and uses the base body without member fields, so
     * nothing here reads VVPApplication.instance.member.
     */
    static HashMap<String, String> buildConfigRequest() throws JSONException {
        JSONObject json = buildBaseJson();
        HashMap<String, String> headers = new HashMap<>();
        putAltHeaders(headers, "-1", "-1", json.toString(), "72902");
        return headers;
    }

    /**
     * The body adds member fields only when a member exists, but putSecureHeaders reads member.id
     * and member.type directly, so a member must be set here and in every method that reaches
     * putSecureHeaders or putUserHeaders.
     */
    static HashMap<String, String> buildStatusRequest() throws JSONException {
        JSONObject json = buildUserBaseJson();
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72916");
        return headers;
    }

    /**
     * The body starts from buildBaseJson, so it has no userId even when a member is present;
     * userType is stringified and pushToken travels as user_login_token, while the headers still
     * take the current member.
     */
    static HashMap<String, String> buildLoginRequest(String account, String password, int userType, String pushToken) throws JSONException {
        JSONObject json = buildBaseJson();
        json.put("account", account);
        json.put("password", password);
        json.put("user_login_token", pushToken);
        json.put("user_type", String.valueOf(userType));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72920");
        return headers;
    }

    /**
     * The code argument is sent under the "password" key; buildVerifyCodeRequest is the variant
     * that uses a "code" key.
     */
    static HashMap<String, String> buildSignInRequest(String account, String code) throws JSONException {
        JSONObject json = buildBaseJson();
        json.put("account", account);
        json.put("password", code);
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72914");
        return headers;
    }

    /**
     * modify chooses both the starting body and whether "old" is sent: true adds the member fields
     * and the old password, false sends only account and new password over the base fields; both
     * cases share one flag and the secure path.
     */
    static HashMap<String, String> buildPasswordRequest(String account, String oldPassword, String password, boolean modify) throws JSONException {
        JSONObject json;
        if (modify) {
            json = buildUserBaseJson();
        } else {
            json = buildBaseJson();
        }
        json.put("account", account);
        json.put("password", password);
        if (modify) {
            json.put("old", oldPassword);
        }
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72917");
        return headers;
    }

    static HashMap<String, String> buildSignUpRequest(String account, String password) throws JSONException {
        JSONObject json = buildBaseJson();
        json.put("account", account);
        json.put("password", password);
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72915");
        return headers;
    }

    static HashMap<String, String> buildUserIdRequest(int userId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72909");
        return headers;
    }

    /**
     * All three ids are stringified before being put, matching the string-valued fields of the
     * base body.
     */
    static HashMap<String, String> buildNewsActionRequest(int newsId, int serviceType, int actionType) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("newsId", String.valueOf(newsId));
        json.put("service_type", String.valueOf(serviceType));
        json.put("action_type", String.valueOf(actionType));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72933");
        return headers;
    }

    /**
     * Putting companyId and companyIdentifier replaces the app-level values from buildBaseJson, so
     * the app's own company id survives only as appCompanyId; nerf is 2 when regionLimit is true
     * and 1 otherwise.
     */
    static HashMap<String, String> buildSeriesRequest(boolean regionLimit, int seriesId, String seriesIdentifier, int companyId, String companyIdentifier) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("seriesId", String.valueOf(seriesId));
        json.put("seriesIdentifier", seriesIdentifier);
        json.put("companyId", String.valueOf(companyId));
        json.put("appCompanyId", String.valueOf(VVPApplication.instance.appInfo.companyId));
        json.put("companyIdentifier", companyIdentifier);
        json.put("nerf", String.valueOf(regionLimit ? 2 : 1));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72905");
        return headers;
    }

    /**
     * Same overwrite of the base company fields as buildSeriesRequest, with appCompanyId carrying
     * the app's own id.
     */
    static HashMap<String, String> buildBookRequest(boolean regionLimit, String companyIdentifier, String bookIdentifier, int bookId, int companyId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("companyId", String.valueOf(companyId));
        json.put("companyIdentifier", companyIdentifier);
        json.put("appCompanyId", String.valueOf(VVPApplication.instance.appInfo.companyId));
        json.put("bookId", String.valueOf(bookId));
        json.put("bookIdentifier", bookIdentifier);
        json.put("nerf", String.valueOf(regionLimit ? 2 : 1));// 区域限制 no 1 yes 2
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72904");
        return headers;
    }

    static HashMap<String, String> buildProfileRequest() throws JSONException {
        JSONObject json = buildUserBaseJson();
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72919");
        return headers;
    }

    /**
     * onlyNode uses the opposite mapping to nerf: regionLimit true sends "1", false sends "2".
     * startId fills channelId, and the company arguments replace the base company fields.
     */
    static HashMap<String, String> buildCategoryPageRequest(int startId, int catId, int companyId, String companyIdentifier, int page, boolean regionLimit) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("categoryId", String.valueOf(catId));
        json.put("channelId", String.valueOf(startId));
        json.put("companyId", String.valueOf(companyId));
        json.put("companyIdentifier", companyIdentifier);
        json.put("page", String.valueOf(page));
        json.put("onlyNode", String.valueOf(regionLimit ? 1 : 2));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72908");
        return headers;
    }

    /**
     * Uses buildRefreshJson instead of the base body and "-1" for user id and token, so no member
     * is needed; the token argument becomes the body's token.
     */
    static HashMap<String, String> buildRefreshTokenRequest(String token, String oldToken) throws JSONException {
        JSONObject json = buildRefreshJson(token, oldToken);
        HashMap<String, String> headers = new HashMap<>();
        putAltHeaders(headers, "-1", "-1", json.toString(), "72901");
        return headers;
    }

    /**
     * page is sent as a string, and the company arguments replace the app-level company fields
     * from the base body.
     */
    static HashMap<String, String> buildSeriesPageRequest(int seriesId, String seriesIdentifier, int companyId, String companyIdentifier, int page) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("seriesId", String.valueOf(seriesId));
        json.put("seriesIdentifier", seriesIdentifier);
        json.put("companyId", String.valueOf(companyId));
        json.put("companyIdentifier", companyIdentifier);
        json.put("page", String.valueOf(page));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72906");
        return headers;
    }

    /**
     * Returns a request only while a third-party bind is pending and null otherwise, which callers
     * must check; pageVersion and configVersion pass straight to buildThirdPartyLogin, which
     * leaves empty ones out.
     */
    static SimpleRequest buildCurrentBookRequest(String configVersion, String pageVersion) throws JSONException {
        if (VVPApplication.instance.pendingBindMember != null) {
            return buildThirdPartyLogin(
                    VVPApplication.instance.pendingBindMember.token,
                    VVPApplication.instance.pendingBindMember.identifier,
                    VVPApplication.instance.pendingBindMember.type,
                    VVPApplication.instance.pendingBindMember.provinceId,
                    VVPApplication.instance.pendingBindMember.sex,
                    VVPApplication.instance.pendingBindMember.nickname,
                    VVPApplication.instance.pendingBindAvatar,
                    configVersion, pageVersion, "72922");
        }
        return null;
    }

    static HashMap<String, String> buildDetailRequest() throws JSONException {
        JSONObject json = buildUserBaseJson();
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72925");
        return headers;
    }

    /**
     * Reads member.identifier directly for u_idf, so it needs a member just as putSecureHeaders
     * does; the book and company values use the short keys b_id, b_idf and c_idf.
     */
    public static HashMap<String, String> buildBookInfoRequest(int bookId, String bookIdentifier, String companyIdentifier) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("b_id", String.valueOf(bookId));
        json.put("b_idf", bookIdentifier);
        json.put("c_idf", companyIdentifier);
        json.put("u_idf", VVPApplication.instance.member.identifier);
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72936");
        return headers;
    }

    /**
     * Same inputs as buildBookInfoRequest under the long key names and a different flag;
     * companyIdentifier replaces the app-level value from the base body.
     */
    static HashMap<String, String> buildBookIdentityRequest(int bookId, String bookIdentifier, String companyIdentifier) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("companyIdentifier", companyIdentifier);
        json.put("bookIdentifier", bookIdentifier);
        json.put("bookId", String.valueOf(bookId));
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72935");
        return headers;
    }

    /**
     * seriesKeys is sent as one preformatted string and is not parsed or checked here.
     */
    static HashMap<String, String> buildSeriesInfoRequest(String seriesKeys) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("series", seriesKeys);
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72911");
        return headers;
    }

    /**
     * companyId replaces the app-level company id set by buildBaseJson.
     */
    static HashMap<String, String> buildSearchKeywordRequest(String keyword, int companyId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("keyword", keyword);
        json.put("companyId", String.valueOf(companyId));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72910");
        return headers;
    }

    /**
     * Base body without member fields, but the secure headers still read the current member.
     */
    static HashMap<String, String> buildVerifyCodeRequest(String account, String code) throws JSONException {
        JSONObject json = buildBaseJson();
        json.put("account", account);
        json.put("code", code);
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72913");
        return headers;
    }

    static HashMap<String, String> buildRecordRequest() throws JSONException {
        JSONObject json = buildUserBaseJson();
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72931");
        return headers;
    }

    static HashMap<String, String> buildMessageReadRequest(int messageId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("message_id", String.valueOf(messageId));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72927");
        return headers;
    }

    /**
     * Sends flag 72944 on the secure path; buildDownloadRequest sends the same flag value on the
     * user path.
     */
    static HashMap<String, String> buildMediaProviderRequest(int mediaProviderId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("mediaProviderId", String.valueOf(mediaProviderId));
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72944");
        return headers;
    }

    /**
     * All values arrive as strings and are put unchanged; with org.json a null value removes the
     * key instead of storing it, so a null argument drops that field.
     */
    static HashMap<String, String> buildSearchRequest(String bookId, String subId, String searchText, String pageNum, String pageRecord, String compId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("subId", subId);
        json.put("bookId", bookId);
        json.put("searchText", searchText);
        json.put("pageNum", pageNum);
        json.put("pageRecord", pageRecord);
        json.put("compId", compId);
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72949");
        return headers;
    }

    /**
     * Paging values are strings supplied by the caller; as in buildSearchRequest, a null argument
     * leaves its key out of the body.
     */
    static HashMap<String, String> buildGroupSearchRequest(String bookId, String page, String length, String groupId, String groupIdentifier, String resultSearchKw) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("bookId", bookId);
        json.put("page", page);
        json.put("length", length);
        json.put("groupId", groupId);
        json.put("groupIdentifier", groupIdentifier);
        json.put("resultSearchKw", resultSearchKw);
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72951");
        return headers;
    }

    /**
     * buildUserJson puts the type argument into the userId field in place of member.id; time is
     * sent as its decimal text, e.g. 1500 becomes "1500".
     */
    static HashMap<String, String> buildTimeRequest(long time, int type) throws JSONException {
        JSONObject json = buildUserJson(type);
        json.put("time", String.valueOf(time));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72926");
        return headers;
    }

    /**
     * The userId argument becomes the body's userId through buildUserJson, while X-UID in the
     * headers still takes member.id.
     */
    static HashMap<String, String> buildRegionRequest(int userId) throws JSONException {
        JSONObject json = buildUserJson(userId);
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72929");
        return headers;
    }

    static HashMap<String, String> buildCodeRequest(String code) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("code", code);
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72928");
        return headers;
    }

    /**
     * Builds a multipart request whose secure headers hold the JSON body and whose files map holds
     * the logo. userType, province and sex stay JSON numbers here, unlike the stringified ids in
     * most builders; pageVersion goes under "code" and configVersion under "pn", each only when
     * non-empty; reqCode becomes the X-F flag.
     */
    public static SimpleRequest buildThirdPartyLogin(String token, String unionId, int type, int provinceId, int gender, String nickName, Bitmap logo, String configVersion, String pageVersion, String reqCode) throws JSONException {
        JSONObject json = buildBaseJson();
        json.put("thirdUserToken", token);
        json.put("unionId", unionId);
        json.put("userType", type);
        json.put("province", provinceId);
        json.put("sex", gender);
        json.put("nickname", nickName);
        if (!TextUtils.isEmpty(pageVersion)) {
            json.put("code", pageVersion);
        }
        if (!TextUtils.isEmpty(configVersion)) {
            json.put("pn", configVersion);
        }
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), reqCode);
        HashMap<String, FormFile> files = new HashMap<>();
        // If logo is null or compression fails, the files map stays empty, yet the request still
        // names "logo" as its file field.
        putLogoBitmap(logo, files);
        return new SimpleRequest("", headers, files, "logo");
    }

    /**
     * Same account and code pair as buildVerifyCodeRequest, but the body also carries the member
     * fields.
     */
    static HashMap<String, String> buildAccountCodeRequest(String account, String code) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("account", account);
        json.put("code", code);
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72952");
        return headers;
    }

    /**
     * time is fixed at "0"; otherAppId is stringified and sent as relOtherAppId.
     */
    static HashMap<String, String> buildPageRequest(String pageId, int otherAppId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("time", "0");
        json.put("pageId", pageId);
        json.put("relOtherAppId", String.valueOf(otherAppId));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72903");
        return headers;
    }

    static HashMap<String, String> buildBookPageRequest(String pageId, String bookId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("pageId", pageId);
        json.put("bookId", bookId);
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72947");
        return headers;
    }

    /**
     * The action number is stringified; the body has no member fields.
     */
    static HashMap<String, String> buildActionRequest(String account, int action) throws JSONException {
        JSONObject json = buildBaseJson();
        json.put("account", account);
        json.put("action", String.valueOf(action));
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72912");
        return headers;
    }

    /**
     * Base and member fields only, sent on the secure path.
     */
    static HashMap<String, String> buildHomeRequest() throws JSONException {
        JSONObject json = buildUserBaseJson();
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72932");
        return headers;
    }

    /**
     * Base and member fields only, on the user path, with the flag value also used by
     * buildMediaProviderRequest.
     */
    static HashMap<String, String> buildDownloadRequest() throws JSONException {
        JSONObject json = buildUserBaseJson();
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72944");
        return headers;
    }

    static HashMap<String, String> buildSyncRequest() throws JSONException {
        JSONObject json = buildUserBaseJson();
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72946");
        return headers;
    }

    static HashMap<String, String> buildBookDetailRequest(String bookId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("bookId", bookId);
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72948");
        return headers;
    }

    /**
     * isService picks which fields go out: 1 plus serviceId and serviceType, or 0 plus the four
     * item fields. isService stays a JSON number while the rest are strings, and String.valueOf
     * turns a null itemIdentifier or itemTitle into the text "null" instead of dropping the key.
     */
    static HashMap<String, String> buildItemServiceRequest(boolean isService, int serviceId, int serviceType, int itemType, int itemId, String itemIdentifier, String itemTitle) throws JSONException {
        JSONObject json = buildUserBaseJson();
        if (isService) {
            json.put("isService", 1);
            json.put("serviceId", String.valueOf(serviceId));
            json.put("serviceType", String.valueOf(serviceType));
        } else {
            json.put("isService", 0);
            json.put("itemType", String.valueOf(itemType));
            json.put("itemId", String.valueOf(itemId));
            json.put("itemIdentifier", String.valueOf(itemIdentifier));
            json.put("itemTitle", String.valueOf(itemTitle));
        }
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72943");
        return headers;
    }

    /**
     * Field mapping as written: itemType fills payMethod, payType fills itemType, itemId fills
     * itemId and orderId fills ip_id.
     */
    static HashMap<String, String> buildPayRequest(int itemType, int itemId, int payType, int orderId) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("payMethod", String.valueOf(itemType));
        json.put("itemId", String.valueOf(itemId));
        json.put("itemType", String.valueOf(payType));
        json.put("ip_id", String.valueOf(orderId));
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72942");
        return headers;
    }

    /**
     * buildUserJson places serviceType in the userId field; stage fills serviceId and
     * classification fills serviceType.
     */
    static HashMap<String, String> buildServiceRequest(int serviceType, int stage, int classification) throws JSONException {
        JSONObject json = buildUserJson(serviceType);
        json.put("serviceId", String.valueOf(stage));
        json.put("serviceType", String.valueOf(classification));
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72930");
        return headers;
    }

    /**
     * Builds a one-element array whose values keep their JSON types, so ids and time stay numbers,
     * then embeds the array's text as the string field "list", giving JSON inside a string.
     */
    static HashMap<String, String> buildBookTimeRequest(int bookId, String bookIdf, int companyId, String companyIdf, long time) throws JSONException {
        JSONArray ja = new JSONArray();
        JSONObject jo = new JSONObject();
        jo.put("bookId", bookId);
        jo.put("bookIdentifier", bookIdf);
        jo.put("companyId", companyId);
        jo.put("companyIdentifier", companyIdf);
        jo.put("time", time);
        ja.put(jo);

        JSONObject json = buildUserBaseJson();
        json.put("list", ja.toString());
        HashMap<String, String> headers = new HashMap<>();
        putSecureHeaders(headers, json.toString(), "72934");
        return headers;
    }

    /**
     * Joins the two maps by series id: each seriesKeys entry gives s_id and s_idf, and c_idf is
     * looked up in seriesCompIds by that id. A missing id yields null, which org.json drops, so
     * that object has no c_idf. HashMap iteration order is unspecified, so the array order can
     * vary; an empty map sends "[]".
     */
    static HashMap<String, String> buildSeriesKeysRequest(HashMap<String, String> seriesKeys, HashMap<String, String> seriesCompIds) throws JSONException {
        JSONObject json = buildUserBaseJson();
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, String> entry : seriesKeys.entrySet()) {
            String id = entry.getKey();
            String identifier = entry.getValue();
            String compIdentifier = seriesCompIds.get(id);
            JSONObject jo = new JSONObject();
            jo.put("s_id", id);
            jo.put("s_idf", identifier);
            jo.put("c_idf", compIdentifier);
            jsonArray.put(jo);
        }
        json.put("series_key_str", jsonArray.toString());
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72941");
        return headers;
    }

    /**
     * Same join as buildSeriesKeysRequest for books, keyed by book id and sent as the string field
     * book_key_str.
     */
    static HashMap<String, String> buildBookKeysRequest(HashMap<String, String> bookKeys, HashMap<String, String> bookCompIds) throws JSONException {
        JSONObject json = buildUserBaseJson();
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, String> entry : bookKeys.entrySet()) {
            String id = entry.getKey();
            String idf = entry.getValue();
            String cIdf = bookCompIds.get(id);
            JSONObject jo = new JSONObject();
            jo.put("b_id", id);
            jo.put("b_idf", idf);
            jo.put("c_idf", cIdf);
            jsonArray.put(jo);
        }
        json.put("book_key_str", jsonArray.toString());
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72940");
        return headers;
    }

    /**
     * The key is spelled ItemIdentifier with a capital I, unlike the lower-case keys elsewhere.
     */
    static HashMap<String, String> buildItemRequest(String bookId, String identifier) throws JSONException {
        JSONObject json = buildUserBaseJson();
        json.put("bookId", bookId);
        json.put("ItemIdentifier", identifier);
        HashMap<String, String> headers = new HashMap<>();
        putUserHeaders(headers, json.toString(), "72950");
        return headers;
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality value of 100 does not change
     * the output, and stores the bytes under "logo". A null bitmap adds nothing; any exception is
     * logged and leaves the map without a logo.
     */
    private static void putLogoBitmap(Bitmap logo, HashMap<String, FormFile> files) {
        ByteArrayOutputStream out = null;
        try {
            if (logo != null) {
                //压缩图片
                out = new ByteArrayOutputStream();
                logo.compress(Bitmap.CompressFormat.PNG, 100, out);
                FormFile formFile = new FormFile("logo", out.toByteArray());
                files.put("logo", formFile);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Attaches the cached head image, when the file exists, as the request's "logo" file. The copy
     * reads one byte per call through the buffered stream until read returns -1. If reading fails
     * the map may be empty, but setFiles and setFileFieldName still run; if the file is absent the
     * request is left as it was.
     */
    private static void putLocalLogo(SimpleRequest request) {
        File image = CacheFileUtils.getHeadImgFile();
        if (image.exists()) {
            HashMap<String, FormFile> files = new HashMap<>();
            BufferedInputStream is = null;
            ByteArrayOutputStream out = null;
            try {
                is = new BufferedInputStream(new FileInputStream(image));
                out = new ByteArrayOutputStream();
                int count;
                while ((count = is.read()) != -1) {
                    out.write(count);
                }

                files.put("logo", new FormFile("logo", out.toByteArray()));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            request.setFiles(files);
            request.setFileFieldName("logo");
        }
    }

    /**
     * Passes the socialEMissFortune and socialEAshe values as app and client keys;
     * putRequestHeaders compares them with the socialESivir/socialELux pair to decide whether to
     * sign and transform the body.
     */
    private static void putAltHeaders(Map<String, String> headersMap, String userId, String userToken, String data, String flag) {
        putRequestHeaders(headersMap, userId, userToken, DemoTool.socialEMissFortune(), DemoTool.socialEAshe(), data, flag);
    }

    /**
     * Puts member.id into the user id slot and member.type into the userToken slot, so X-UT
     * carries the member type.
     */
    private static void putSecureHeaders(Map<String, String> headersMap, String data, String flag) {
        putAltHeaders(headersMap, String.valueOf(VVPApplication.instance.member.id), String.valueOf(VVPApplication.instance.member.type), data, flag);
    }

    /**
     * Same member values as putSecureHeaders, but routed through putAppHeaders with the
     * socialESivir/socialELux pair, the one putRequestHeaders compares against.
     */
    private static void putUserHeaders(Map<String, String> headersMap, String data, String flag) {
        putAppHeaders(headersMap, String.valueOf(VVPApplication.instance.member.id), String.valueOf(VVPApplication.instance.member.type), data, flag);
    }

    private static void putAppHeaders(Map<String, String> headersMap, String userId, String userToken, String data, String flag) {
        putRequestHeaders(headersMap, userId, userToken, DemoTool.socialESivir(), DemoTool.socialELux(), data, flag);
    }

    private static String formatLong(long time) {
        return String.valueOf(time);
    }

    /**
     * Plain put into the caller's map: a repeated key replaces the earlier value.
     */
    private static void putHeader(Map<String, String> headersMap, String key, String value) {
        headersMap.put(key, value);
    }

    /**
     * SneakyThrows lets checked exceptions from the DemoTool calls escape without a throws clause.
     * The timestamp is read once and reused for X-TS, X-TZ and every signature, so all of them
     * describe the same instant.
     */
    @SneakyThrows
    private static void putRequestHeaders(Map<String, String> headersMap, String userId, String userToken, String appSecretKey, String clientSecretKey, String data, String flag) {
        long currentTime = System.currentTimeMillis();
        String currentTime_s = formatLong(currentTime);
        // The same literal app id appears in buildBaseJson and buildRefreshJson; each copy is
        // separate, so changing one leaves the others as they are.
        String appId = String.valueOf(1530151114);

        putHeader(headersMap, "X-APPID", appId);
        putHeader(headersMap, "X-UID", userId);
        putHeader(headersMap, "X-UT", userToken);
        putHeader(headersMap, "X-VER", DemoTool.socialETeemo());
        putHeader(headersMap, "X-OS", "2");
        putHeader(headersMap, "X-MK", VVPApplication.instance.marketId);
        putHeader(headersMap, "X-TS", currentTime_s);
        putHeader(headersMap, "X-TZ", timeZoneFormat.format(new Date(currentTime)));
        putHeader(headersMap, "X-TK", VVPApplication.instance.appInfo.token);
        putHeader(headersMap, "X-AT", appSecretKey);
        putHeader(headersMap, "X-CT", clientSecretKey);
        // Post-increment: the header carries the current counter and the next value is saved, e.g.
        // a counter of 41 sends "41" and stores 42.
        putHeader(headersMap, "X-SEQ", String.valueOf(VVPApplication.instance.requestSeq++));
        AppPrefs.setSeq(VVPApplication.instance.requestSeq);
        putHeader(headersMap, "X-F", flag);
        // nonceSeed stays "-1" unless either key differs from the socialESivir/socialELux pair;
        // then signWithUuid builds it from input that includes a random UUID.
        String nonceSeed = "-1";
        if (!appSecretKey.equals(DemoTool.socialESivir()) || !clientSecretKey.equals(DemoTool.socialELux())) {
            nonceSeed = signWithUuid(currentTime_s, appId, userId);
        }
        putHeader(headersMap, "X-NO", nonceSeed);
        // X-AS is signed only when the app key differs from socialESivir; otherwise it is set to
        // an empty string rather than left out.
        if (!appSecretKey.equals(DemoTool.socialESivir())) {
            putHeader(headersMap, "X-AS", signWithAppKey(nonceSeed, currentTime_s, appId, userId));
        } else {
            putHeader(headersMap, "X-AS", "");
        }
        // Transform path: signFull builds the key from the same nonce and timestamp written to
        // X-NO and X-TS, socialECaitlyn applies it to the body, and the result is URL-encoded as
        // UTF-8 for X-DT. UTF-8 is always supported on the platform, so the IllegalStateException
        // branch is not expected to run.
        if (!clientSecretKey.equals(DemoTool.socialELux())) {
            String key = signFull(nonceSeed, currentTime_s, appId, userId);
            data = DemoTool.socialECaitlyn(key, data);
            try {
                data = URLEncoder.encode(data, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            putHeader(headersMap, "X-DT", data);
        } else {
            // Plain path: socialEDee is called with the app key and token before the unchanged
            // JSON text is stored in X-DT.
            DemoTool.socialEDee(VVPApplication.instance, VVPApplication.instance.appInfo.appKey, VVPApplication.instance.appInfo.token, false);
            putHeader(headersMap, "X-DT", data);
        }
    }

    /**
     * Combines the socialECassiopeia and socialEVayne values with nonce, timestamp, app id and
     * user id, plus the same version, OS code "2" and market id sent as X-VER, X-OS and X-MK, in
     * this fixed order, and passes the array to socialESona.
     */
    private static String signWithAppKey(String nonce, String ts, String appId, String uid) {
        String s = DemoTool.socialECassiopeia(VVPApplication.instance);
        String v = DemoTool.socialEVayne();
        return DemoTool.socialESona(new String[]{s, nonce, v, ts, appId, uid, DemoTool.socialETeemo(), "2", VVPApplication.instance.marketId});
    }

    /**
     * The random UUID is made here and not returned on its own, so the X-NO value is the only
     * trace of it in the request.
     */
    private static String signWithUuid(String ts, String appId, String uid) {
        String k = VVPApplication.instance.appInfo.token;
        String n = UUID.randomUUID().toString();
        return DemoTool.socialESona(new String[]{k, n, ts, appId, uid, DemoTool.socialETeemo(), "2", VVPApplication.instance.marketId});
    }

    /**
     * Public helper with a shorter input array: token, the socialEQuinn value, the given string
     * and "2".
     */
    public static String signSingle(String s) {
        String k = VVPApplication.instance.appInfo.token;
        String n = DemoTool.socialEQuinn();
        return DemoTool.socialESona(new String[]{k, n, s, "2"});
    }

    /**
     * Like signWithUuid but with the caller's nonce second and the socialEQuinn value after it;
     * putRequestHeaders uses the result as the key for the body transform.
     */
    static String signFull(String s, String ts, String appId, String uid) {
        String k = VVPApplication.instance.appInfo.token;
        String n = DemoTool.socialEQuinn();
        return DemoTool.socialESona(new String[]{k, s, n, ts, appId, uid, DemoTool.socialETeemo(), "2", VVPApplication.instance.marketId});
    }

    /**
     * Base body shared by most builders; every value is a string, and builders that later put
     * companyId or companyIdentifier replace these app-level values.
     */
    private static JSONObject buildBaseJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", VVPApplication.instance.appInfo.token);
        json.put("companyId", String.valueOf(VVPApplication.instance.appInfo.companyId));
        json.put("companyIdentifier", VVPApplication.instance.appInfo.companyIdentifier);
        json.put("appId", String.valueOf(1530151114));
        json.put("appIdentifier", VVPApplication.instance.appInfo.appIdentifier);
        json.put("marketId", VVPApplication.instance.marketId);
        json.put("v", DemoTool.socialETeemo());
        return json;
    }

    /**
     * Device description for token refresh, built without the base fields. deviceType is "2" on a
     * pad and "1" otherwise; oldToken is sent only when AppPrefs.isNotVersion2_2() returns false
     * and is an empty string otherwise.
     */
    private static JSONObject buildRefreshJson(String token, String oldToken) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", token);
        json.put("os", "2");
        json.put("osEdition", android.os.Build.VERSION.RELEASE);
        json.put("deviceType", DisplayUtils.isPad() ? "2" : "1");
        json.put("deviceModel", VVPApplication.instance.appInfo.deviceModel);
        json.put("screenSize", String.valueOf(DisplayUtils.getScreenDiagonalInches()));
        json.put("market", VVPApplication.instance.marketId);
        json.put("appId", String.valueOf(1530151114));
        json.put("oldToken", !AppPrefs.isNotVersion2_2() ? oldToken : "");
        json.put("v", DemoTool.socialETeemo());
        return json;
    }

    /**
     * Adds the member's id, identifier and type when a member exists; with no member it returns
     * the base body unchanged instead of failing.
     */
    private static JSONObject buildUserBaseJson() throws JSONException {
        JSONObject json = buildBaseJson();
        if (VVPApplication.instance.member != null) {
            json.put("userId", String.valueOf(VVPApplication.instance.member.id));
            json.put("userIdentifier", VVPApplication.instance.member.identifier);
            json.put("userType", String.valueOf(VVPApplication.instance.member.type));
        }
        return json;
    }

    /**
     * Same as buildUserBaseJson except that userId comes from the argument, not member.id; with no
     * member the argument is ignored.
     */
    private static JSONObject buildUserJson(int type) throws JSONException {
        JSONObject json = buildBaseJson();
        if (VVPApplication.instance.member != null) {
            json.put("userId", String.valueOf(type));
            json.put("userIdentifier", VVPApplication.instance.member.identifier);
            json.put("userType", String.valueOf(VVPApplication.instance.member.type));
        }
        return json;
    }

    /**
     * Routes a single profile field update. A null body from buildFieldJson leaves the returned
     * SimpleRequest with no params, so callers always get an object; type 4 sends only member
     * fields and attaches the cached head image.
     */
    public static SimpleRequest buildRequestFromObject(int type, Object data) throws JSONException {
        JSONObject json = buildFieldJson(type, data);
        SimpleRequest request = new SimpleRequest("", null, null, null);
        if (json != null) {
            HashMap<String, String> headers = new HashMap<>();
            putSecureHeaders(headers, json.toString(), "72918");
            request.setParams(headers);
            if (type == 4) {
                putLocalLogo(request);
            }
        }
        return request;
    }

    /**
     * Type codes map to body keys: 0 birthday, 1 province, 2 sex, 3 nickname, 4 member fields
     * only; any other type returns null.
     */
    private static JSONObject buildFieldJson(int type, Object data) throws JSONException {
        JSONObject json = null;
        String s;
        switch (type) {
            case 0:
                // An empty or null string sends nothing. The date is parsed in the default time
                // zone; a parse failure falls back to the current time, and the value sent is
                // whole seconds, e.g. 1234567 ms becomes "1234".
                String dateStr = (String) data;
                if (!TextUtils.isEmpty(dateStr)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    Date date = null;
                    try {
                        date = sdf.parse(dateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long now = System.currentTimeMillis();
                    long time = date != null ? date.getTime() : now;
                    json = buildUserBaseJson();
                    s = String.valueOf(time / 1000L);
                    json.put("birthday", s);
                }
                break;
            case 1:
                json = buildUserBaseJson();
                // String.valueOf accepts any object, so null data sends the text "null" under
                // province, and likewise under sex.
                s = String.valueOf(data);
                json.put("province", s);
                break;
            case 2:
                json = buildUserBaseJson();
                s = String.valueOf(data);
                json.put("sex", s);
                break;
            case 3:
                // Casts data to String, so a non-String argument throws ClassCastException; an
                // empty nickname leaves json null and the request without params.
                s = (String) data;
                if (!TextUtils.isEmpty(s)) {
                    json = buildUserBaseJson();
                    json.put("nickname", s);
                }
                break;
            case 4:
                json = buildUserBaseJson();
                break;
        }
        return json;
    }
}
