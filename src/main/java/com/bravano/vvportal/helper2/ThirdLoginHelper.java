/*
 * Drives WeChat and QQ sign-in and reports each outcome as a broadcast: success, failure, a kicked
 * member, or a member that must bind a phone number. The WeChat path sends an auth request, trades
 * the returned code for a token response, and fetches the user info with it. The QQ path sets the
 * token on the Tencent object and asks for the QQ user info. Both then download the avatar, map
 * the province name to a 1-based index, send a third-party login request, and pass the answer to
 * registerThirdPartyUser. That method saves the member or keeps it in application state for phone
 * binding, while network and database work runs on the application executor.
 */
package com.bravano.vvportal.helper2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.data.stubs.ValueHolder;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiRequestBuilder;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.net.SimpleRequest;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLoginHelper {

    public static void sendSetBtnTrueBroadcast() {
        BroadcastHelper.sendBroadcast(new Intent("third_login_set_btn_true"));
    }

    /**
     * Buy records for this member id are removed from the given database before the member is
     * saved. The application's current member is then replaced, and onMemberChanged is called with
     * it.
     */
    public static void saveLoginUser(MainDatabase mainDatabase, Member member) {
        PurchaseDao.getInstance().removeMemberBuyRecords(mainDatabase, member.id);

        DatabaseTasks.saveItem(member);

        VVPApplication.instance.member = member;
        VVPApplication.instance.onMemberChanged(member);
    }

    /**
     * The member travels in the intent under KEY_WORKER_DATA, the same key broadcastBindPhone
     * uses.
     */
    private static void broadcastKickMember(Member member) {
        Intent intent = new Intent("third_login_kick_member");
        intent.putExtra("KEY_WORKER_DATA", member);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * A null response, or any exception while handling it, ends in a failure broadcast. A non-null
     * response goes on to the user info request.
     */
    public static void loginWithWxCode(SendAuth.Resp resp) {
        String code = resp.code;
        ApiClient.requestWeixinAccessToken(code, new ResponseCallback() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {
                if (response != null) {
                    try {
                        ThirdLoginHelper.onWxLoginJson(response);
                    } catch (Exception e) {
                        broadcastLoginFail();
                        e.printStackTrace();
                    }
                } else {
                    broadcastLoginFail();
                }
            }

            @Override
            public void onError(Throwable error) {
                broadcastLoginFail();
            }
        });
    }

    public static void sendWxAuthRequest(IWXAPI api) {
        SendAuth.Req req = new SendAuth.Req();
        // The state is a fresh random UUID plus a fixed suffix, so each request carries a
        // different value. The scope asks for user info.
        String state = UUID.randomUUID().toString() + "demovendor";

        req.scope = "snsapi_userinfo";
        req.state = state;

        api.sendReq(req);
    }

    /**
     * Token setup and the user info request start on the executor. Any exception there, such as
     * extra.value not being a JSONObject, is logged and broadcast as failure.
     */
    public static void loginWithQq(Tencent tencent, ValueHolder extra) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loginQqWithToken(tencent, extra);
                } catch (Exception e) {
                    broadcastLoginFail();
                    ErrorLogger.log(e);
                }
            }
        });
    }

    static void onWxLoginJson(String str) throws JSONException {
        fetchWxLoginInfo(str);
    }

    /**
     * Runs on the executor. openid and unionid are required: a missing one throws and ends in a
     * failure broadcast. The other fields fall back to empty or 0.
     */
    public static void loginWithWxUserInfo(String str, boolean isBindPn) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject jsonObject = new JSONObject(str);

                    // openId
                    String openId = jsonObject.getString("openid");
                    String unionId = jsonObject.getString("unionid");
                    // nick name
                    String nickName = new String(jsonObject.optString("nickname").getBytes("ISO-8859-1"), "UTF-8");
                    // 头像连接
                    String imgUrl = jsonObject.optString("headimgurl");
                    // 省
                    String provinceName = jsonObject.optString("province");
                    // 性别
                    int sex = jsonObject.optInt("sex");

                    Bitmap imgBitmap = null;
                    if (!TextUtils.isEmpty(imgUrl)) {
                        // A failed download leaves the avatar null, and login goes on without it.
                        imgBitmap = downloadBitmap(imgUrl);
                    }

                    // The province id is the 1-based position of the name in the array, so a match
                    // at index 4 gives 5. An empty or unmatched name keeps the default of 1.
                    int provinceId = 1;
                    if (!TextUtils.isEmpty(provinceName)) {
                        //微信返回的省是拼音 需要从list中获取位置
                        String[] provinceArr = VVPApplication.instance.getResources().getStringArray(R.array.province_pinyin);
                        for (int i = 0; i < provinceArr.length; i++) {
                            if (provinceName.equals(provinceArr[i])) {
                                provinceId = i + 1;
                                break;
                            }
                        }
                    }

                    final String domainCode = "72921";

                    // The login type is 4, or 5 when phone binding is forced, or when it is not
                    // disabled and isBindPn is true. fetchWxLoginInfo always passes false, so on
                    // that path only forced binding gives 5.
                    int registerLoginType = 4;
                    if (VVPApplication.instance.appInfo.isBindPhoneForced()) {
                        registerLoginType = 5;
                    } else {
                        if (!VVPApplication.instance.appInfo.isBindPhoneDisabled() && isBindPn) {
                            registerLoginType = 5;
                        }
                    }

                    // These final copies let the anonymous callback reuse the same values that
                    // built the request.
                    final int type = registerLoginType;

                    final int finalProvinceId = provinceId;
                    final Bitmap finalImgBitmap = imgBitmap;

                    SimpleRequest simpleRequest = ApiRequestBuilder.buildThirdPartyLogin(openId, unionId, registerLoginType, provinceId, sex, nickName, finalImgBitmap, null, null, domainCode);
                    if (!ApiClient.requestThirdUserLogin(simpleRequest, new ResponseCallback() {
                        @Override
                        public void onSuccess(String response, Map<String, String> headers) {
                            registerThirdPartyUser(headers, response, openId, type, finalProvinceId, sex, nickName, finalImgBitmap, str);
                        }

                        @Override
                        public void onError(Throwable error) {
                            // When handleRequestError returns true, the same request is sent again
                            // with this same callback, so retries repeat while it keeps returning
                            // true. Otherwise login fails.
                            if (ApiClient.handleRequestError(error)) {
                                ApiClient.requestThirdUserLogin(simpleRequest, this);
                            } else {
                                broadcastLoginFail();
                            }
                        }
                    })) {
                        // A false return from requestThirdUserLogin is treated as a failed login.
                        broadcastLoginFail();
                    }

                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastLoginFail();
                }
            }
        });
    }

    /**
     * The flag is stored under IS_BIND_PHONE. saveAndBroadcastLogin always passes false.
     */
    public static void broadcastLoginSuccess(boolean toLogin) {
        Intent intent = new Intent("third_login_success");
        intent.putExtra("IS_BIND_PHONE", toLogin);
        BroadcastHelper.sendBroadcast(intent);
    }

    public static void broadcastLoginFail() {
        BroadcastHelper.sendBroadcast(new Intent("third_login_fail"));
    }

    private static void saveAndBroadcastLogin(MainDatabase mainDatabase, Member member) {
        saveLoginUser(mainDatabase, member);

        broadcastLoginSuccess(false);
    }

    private static void broadcastBindPhone(Member member) {
        Intent intent = new Intent("third_login_bind_pn");
        intent.putExtra("KEY_WORKER_DATA", member);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * extra is the QQ user info result and is cast to JSONObject; any other type throws and is
     * reported as failure. Gender text goes through parseGender. The province is matched against
     * the plain province array, not the pinyin one used for WeChat.
     */
    private static void handleQqUserInfo(Object extra, Tencent tencent) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // open id
                    String openId = tencent.getOpenId();

                    JSONObject jsonObject = (JSONObject) extra;

                    // nick name
                    String nickName = jsonObject.optString("nickname");
                    // 头像连接
                    String imgUrl = jsonObject.optString("figureurl_qq_2");
                    // 省
                    String provinceName = jsonObject.optString("province");
                    // 性别
                    int sex = parseGender(jsonObject.optString("gender"));

                    Bitmap imgBitmap = null;
                    if (!TextUtils.isEmpty(imgUrl)) {
                        imgBitmap = downloadBitmap(imgUrl);
                    }

                    int provinceId = 1;
                    if (!TextUtils.isEmpty(provinceName)) {
                        String[] provinceArr = VVPApplication.instance.getResources().getStringArray(R.array.province);
                        for (int i = 0; i < provinceArr.length; i++) {
                            if (provinceName.equals(provinceArr[i])) {
                                provinceId = i + 1;
                                break;
                            }
                        }
                    }
                    final String domainCode = "72921";

                    final int finalProvinceId = provinceId;
                    final int finalSex = sex;
                    final Bitmap finalImgBitmap = imgBitmap;

                    // QQ logins use type 3 with an empty union id and pass no raw user info string
                    // to registerThirdPartyUser.
                    SimpleRequest simpleRequest = ApiRequestBuilder.buildThirdPartyLogin(openId, "", 3, provinceId, sex, nickName, finalImgBitmap, null, null, domainCode);
                    if (!ApiClient.requestThirdUserLogin(simpleRequest, new ResponseCallback() {
                        @Override
                        public void onSuccess(String response, Map<String, String> headers) {
                            registerThirdPartyUser(headers, response, openId, 3, finalProvinceId, finalSex, nickName, finalImgBitmap, null);
                        }

                        @Override
                        public void onError(Throwable error) {
                            if (ApiClient.handleRequestError(error)) {
                                ApiClient.requestThirdUserLogin(simpleRequest, this);
                            } else {
                                broadcastLoginFail();
                            }
                        }
                    })) {
                        broadcastLoginFail();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastLoginFail();
                }
            }
        });
    }

    /**
     * Parses the login answer into a member and a status code. Status 1216 broadcasts a kick with
     * the parsed member. Status 4013 builds a member from the third-party data without saving it,
     * stores it with the avatar and raw user info in the application's pending bind fields, and
     * asks for phone binding. Otherwise a parsed member is saved and announced, and a null one
     * fails. The database is released in finally, so every exit, including an exception, returns
     * it.
     */
    private static void registerThirdPartyUser(Map<String, String> headers, String response, final String openId, final int loginType, final int provinceId, final int sex, final String nickName, final Bitmap imgBitmap, final String strUserInfo) {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                Object[] objs = ApiResponseParser.loadUserWithStatus(mainDatabase, headers, response);
                Member member = (Member) objs[0];
                int status = (Integer) objs[1];

                if (status == 1216) {
                    broadcastKickMember(member);
                } else if (status == 4013) {
                    //账号未绑定手机号
                    Member theNewMember = new Member(0, loginType, sex, 0L, 0.0, "", openId, nickName, "", "", "", "", provinceId, 0, 0L);
                    VVPApplication.instance.pendingBindMember = theNewMember;
                    VVPApplication.instance.pendingBindAvatar = imgBitmap;
                    VVPApplication.instance.pendingBindUserInfo = strUserInfo;

                    broadcastBindPhone(theNewMember);
                } else if (member != null) {
                    saveAndBroadcastLogin(mainDatabase, member);
                } else {
                    broadcastLoginFail();
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
                broadcastLoginFail();
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Order matters here: the open id and token are set on the Tencent object before its QQ token
     * is read to build UserInfo. Error and cancel both count as failure. On completion the result
     * goes to handleQqUserInfo, which runs on the executor.
     */
    private static void loginQqWithToken(Tencent tencent, ValueHolder extra) {
        JSONObject jsonObject = (JSONObject) extra.value;
        String openId = jsonObject.optString("openid");
        String access_token = jsonObject.optString("access_token");
        String expires_in = jsonObject.optString("expires_in");

        tencent.setOpenId(openId);
        tencent.setAccessToken(access_token, expires_in);

        UserInfo qqUserInfo = new UserInfo(VVPApplication.instance, tencent.getQQToken());
        qqUserInfo.getUserInfo(new IUiListener() {

            @Override
            public void onComplete(Object o) {
                handleQqUserInfo(o, tencent);
            }

            @Override
            public void onError(UiError uiError) {
                broadcastLoginFail();
            }

            @Override
            public void onCancel() {
                broadcastLoginFail();
            }
        });
    }

    /**
     * Any success response goes to loginWithWxUserInfo with isBindPn false. A null string then
     * fails to parse and is broadcast as failure.
     */
    private static void fetchWxLoginInfo(String s) throws JSONException {
        ApiClient.requestWeixinUserInfo(s, new ResponseCallback() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {
                ThirdLoginHelper.loginWithWxUserInfo(response, false);
            }

            @Override
            public void onError(Throwable error) {
                broadcastLoginFail();
            }
        });
    }

    /**
     * Returns 1 or 2 when the text equals one of two resource strings, and 0 otherwise.
     */
    private static int parseGender(String genderStr) {
        int gender = 0;
        if (genderStr.equals(VVPApplication.instance.getResources().getString(R.string.sts_15010))) {
            gender = 1;
        } else if (genderStr.equals(VVPApplication.instance.getResources().getString(R.string.sts_15013))) {
            gender = 2;
        }

        return gender;
    }

    /**
     * Opens a connection and decodes the whole stream. An I/O error or out-of-memory error gives
     * null instead of throwing, and so does data that BitmapFactory cannot decode.
     */
    private static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL url_img = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url_img.openConnection();
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();

            bitmap = BitmapFactory.decodeStream(is);

            is.close();
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
