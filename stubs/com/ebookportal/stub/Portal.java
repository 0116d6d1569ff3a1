// Stand-in for the publisher's server logic behind StubServer (the real one cannot be had). It works on the data
// folder it ships (portal.json: the app, company, pages and channels, books and series with their periods, members
// with md5 passwords, messages, services, activation codes, earlier purchases, the micro library; files/: covers and
// book files) and keeps what the app changes (devices, guests, logins, SMS codes, members, orders, purchases) in
// memory. Protocol as the app's ApiRequestBuilder / ApiResponseParser expect: X-* form fields, "U" calls in plain
// JSON, "E" calls whose X-DT and answers go through the same DemoTool stand-in the app uses (answer =
// socialECaitlyn(key, base64(zlib(json)))). Payment orders are created unpaid: only a test's own call (payOrder)
// marks one paid. The licence key service (api.vendor.example getAuthKey) always refuses. The Aliyun VOD OpenAPI
// (openApi) answers GetPlayInfo for the VOD lessons of the data, signed with the STS keys getMediaTst handed out.
package com.ebookportal.stub;

import com.android.awsomedemo.DemoTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Portal {

    private static final Pattern ACTION = Pattern.compile("/index\\.php/manager/(data|MicroLibData)/(\\w+)");
    private static final long NEVER = 9999999999L;

    /** Where SMS codes and orders are told (standalone runs); null: silent. */
    public PrintStream log;

    private final File dataDir;
    private final JSONObject app;
    private final JSONObject company;
    private final JSONObject pages;
    private final JSONObject microlib;
    private final Map<Integer, JSONObject> books = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> series = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> members = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> services = new LinkedHashMap<>();
    private final JSONArray messages;
    private final JSONArray keywords;
    private final JSONArray activationCodes;
    private final List<JSONObject> purchases = new ArrayList<>();
    private final List<JSONObject> signed = new ArrayList<>();
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, Integer> guests = new HashMap<>();
    private final Map<Integer, String[]> sessions = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private final Map<String, String[]> stsKeys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextMemberId = 50001;
    private long clockShift;

    public Portal(File dataDir) throws IOException {
        this.dataDir = dataDir;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "portal.json").toPath()), StandardCharsets.UTF_8));
            app = data.getJSONObject("app");
            company = data.getJSONObject("company");
            pages = data.getJSONObject("pages");
            microlib = data.getJSONObject("microlib");
            index(data.getJSONArray("books"), "book_id", books);
            index(data.getJSONArray("series"), "series_id", series);
            index(data.getJSONArray("members"), "user_id", members);
            index(data.getJSONArray("services"), "service_id", services);
            messages = data.getJSONArray("messages");
            keywords = data.getJSONArray("keywords");
            activationCodes = data.getJSONArray("activation_codes");
            for (int i = 0; i < data.getJSONArray("purchases").length(); i++) purchases.add(data.getJSONArray("purchases").getJSONObject(i));
            for (int i = 0; i < data.getJSONArray("signed").length(); i++) signed.add(data.getJSONArray("signed").getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException("bad portal.json: " + e.getMessage(), e);
        }
    }

    private static void index(JSONArray list, String key, Map<Integer, JSONObject> map) throws JSONException {
        for (int i = 0; i < list.length(); i++) map.put(list.getJSONObject(i).getInt(key), list.getJSONObject(i));
    }

    public static final class Response {
        public final int code;
        public final String contentType;
        public final byte[] body;

        Response(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static Response text(int code, String text) {
        return new Response(code, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** One call as the app sends it: the X-* fields, the mode (E or U), the key and the decoded X-DT. */
    static final class Call {
        final Map<String, String> form;
        final Map<String, byte[]> files;
        final boolean secure;
        final String key;
        final JSONObject data;

        Call(Map<String, String> form, Map<String, byte[]> files) throws JSONException, IOException {
            this.form = form;
            this.files = files;
            secure = DemoTool.socialEMissFortune().equals(form.get("X-AT")) && DemoTool.socialEAshe().equals(form.get("X-CT"));
            boolean plain = DemoTool.socialESivir().equals(form.get("X-AT")) && DemoTool.socialELux().equals(form.get("X-CT"));
            if (!secure && !plain) throw new IllegalArgumentException("unknown client keys");
            key = DemoTool.socialESona(new String[]{f("X-TK"), f("X-NO"), DemoTool.socialEQuinn(), f("X-TS"), f("X-APPID"),
                    f("X-UID"), f("X-VER"), "2", f("X-MK")});
            String dt = f("X-DT");
            data = new JSONObject(secure ? DemoTool.socialEJinx(key, URLDecoder.decode(dt, "UTF-8")) : dt);
        }

        String f(String name) {
            String v = form.get(name);
            return v == null ? "" : v;
        }

        String str(String name) {
            return data.optString(name, "");
        }

        int num(String name) {
            return data.optInt(name, -1);
        }

        int uid() {
            try {
                return Integer.parseInt(f("X-UID"));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /** Answers one HTTP request (GET: a file of the data folder; POST: an action). */
    public synchronized Response handle(String method, String host, String path, String contentType, byte[] body) {
        if ("GET".equals(method)) return file(path);
        if ("PUT".equals(method)) return upload(path, body);
        Matcher m = ACTION.matcher(path == null ? "" : path);
        if (!"POST".equals(method) || !m.matches()) return text(404, "<div>not found</div>");
        if ("api.vendor.example".equals(host)) return text(403, "<div>licence refused</div>");
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Call call;
        try {
            Forms.parse(contentType, body, form, files);
            call = new Call(form, files);
        } catch (Exception e) {
            return text(200, "<div>service error: " + e.getMessage() + "</div>");
        }
        calls.merge(m.group(2), 1, Integer::sum);
        JSONObject answer;
        try {
            if (!String.valueOf(app.getInt("app_id")).equals(call.f("X-APPID"))) {
                answer = error(0, "appId", 1001);
            } else if (!"setToken".equals(m.group(2)) && !devices.containsKey(call.f("X-TK"))) {
                answer = error(1001, "token", 1001);
            } else if (needsSession(m.group(2)) && !sessionValid(call)) {
                answer = new JSONObject().put("status", 1215);
            } else {
                answer = "data".equals(m.group(1)) ? data(m.group(2), call) : microLib(m.group(2), call);
            }
            if (answer == null) return text(404, "<div>unknown action " + m.group(2) + "</div>");
            answer.put("time", now());
            String json = answer.toString();
            return text(200, call.secure ? encrypt(call.key, json) : json);
        } catch (JSONException | IOException e) {
            return text(200, "<div>service error: " + e.getMessage() + "</div>");
        }
    }

    private static String encrypt(String key, String json) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return DemoTool.socialECaitlyn(key, Base64.getEncoder().encodeToString(zipped.toByteArray()));
    }

    // an object PUT into the file store (the statistics uploads to speed_url); GET gives it back
    private Response upload(String path, byte[] body) {
        String name = path == null ? "" : path.replaceFirst("^/oss/", "").replaceFirst("^/", "");
        if (name.isEmpty() || name.contains("..")) return text(400, "<div>bad name</div>");
        uploads.put(name, body);
        return text(200, "");
    }

    private Response file(String path) {
        String name = path == null ? "" : path.replaceFirst("^/oss/", "").replaceFirst("^/", "");
        if (uploads.containsKey(name)) return new Response(200, "application/octet-stream", uploads.get(name));
        File f = new File(dataDir, "files/" + name);
        try {
            if (path != null && !path.contains("..") && f.isFile()) {
                return new Response(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            }
        } catch (IOException ignored) {
        }
        return text(404, "<div>no such file</div>");
    }

    // ------------------------------------------------------------------ clock, members, sessions

    long now() {
        return System.currentTimeMillis() / 1000L + clockShift;
    }

    /** Test hook: how many times an action was called. */
    public synchronized int calls(String action) {
        return calls.getOrDefault(action, 0);
    }

    /** Test hook: moves the server clock (sessions and periods expire by it). */
    public synchronized void advanceClock(long seconds) {
        clockShift += seconds;
    }

    private static boolean needsSession(String action) {
        switch (action) {
            case "setToken": case "getGuestUserId": case "login": case "regist": case "getCode": case "verifyCode":
            case "releaseDevice": case "thirdUserlogin": case "bindPN": case "getAppInfo":
                return false;
            default:
                return true;
        }
    }

    // a registered member's calls need a live login on this device (another device's login or the session's age
    // ends it: status 1215); guests need none
    private boolean sessionValid(Call c) {
        JSONObject m = members.get(c.uid());
        if (m == null || m.optInt("user_type") == 2) return true;
        String[] s = sessions.get(c.uid());
        return s != null && s[0].equals(c.f("X-TK")) && now() - Long.parseLong(s[1]) < app.optLong("session_seconds", 2592000L);
    }

    private JSONObject startSession(JSONObject m, Call c) throws JSONException {
        String token = Long.toHexString(random.nextLong());
        sessions.put(m.getInt("user_id"), new String[]{c.f("X-TK"), String.valueOf(now()), token});
        return user(m);
    }

    private JSONObject user(JSONObject m) throws JSONException {
        JSONObject u = new JSONObject(m.toString());
        u.remove("password_md5");
        u.remove("union_id");
        String[] s = sessions.get(m.getInt("user_id"));
        u.put("user_login_token", s != null ? s[2] : "");
        return u;
    }

    private JSONObject findMember(String account) {
        for (JSONObject m : members.values()) {
            if (m.optInt("user_type") != 2 && !account.isEmpty() && (account.equalsIgnoreCase(m.optString("user_account"))
                    || account.equals(m.optString("user_pn")) || account.equalsIgnoreCase(m.optString("user_mail")))) {
                return m;
            }
        }
        return null;
    }

    private JSONObject newMember(int type, String account, String pn, String password, String nickname) throws JSONException {
        int id = nextMemberId++;
        JSONObject m = new JSONObject().put("user_id", id).put("user_type", type).put("user_identifier", "u" + id)
                .put("user_account", account).put("user_pn", pn).put("user_mail", "").put("user_nickname", nickname)
                .put("user_sex", 0).put("user_birthday", 0).put("balance", 0).put("user_logo_url", "")
                .put("user_province_id", 0).put("password_md5", password);
        members.put(id, m);
        return m;
    }

    /** Test hook: the member is logged in on another device (a login here then answers 1216 until released). */
    public synchronized void loginOnOtherDevice(int userId) {
        sessions.put(userId, new String[]{"other-device", String.valueOf(now()), Long.toHexString(random.nextLong())});
    }

    /** Test hook and standalone log: the code last "sent by SMS" to an account (phone number or mail). */
    public synchronized String smsCode(String account) {
        String[] c = smsCodes.get(account);
        return c == null ? null : c[0];
    }

    // a verified code for the account and action is used up by the call that needs it
    private boolean useVerifiedCode(String account, String action) {
        String[] c = smsCodes.get(account);
        if (c != null && "verified".equals(c[3]) && action.equals(c[1]) && now() <= Long.parseLong(c[2])) {
            smsCodes.remove(account);
            return true;
        }
        return false;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 1);
    }

    private static JSONObject error(int status, String field, int code) throws JSONException {
        return new JSONObject().put("status", status).put("errorMessage", new JSONObject().put(field, code));
    }

    // ------------------------------------------------------------------ the data actions

    private JSONObject data(String action, Call c) throws JSONException {
        JSONObject me = members.get(c.uid());
        switch (action) {
            case "setToken": {
                devices.put(c.str("token"), new JSONObject().put("id", c.str("oldToken")).put("model", c.str("deviceModel")).put("since", now()));
                return ok().put("appType", app.getInt("app_type_id")).put("companyId", app.getInt("company_id"))
                        .put("companyIdentifier", app.getString("company_identifier")).put("appIdentifier", app.getString("app_identifier"))
                        .put("pageShowType", app.getInt("page_show_type")).put("coinName", app.getString("coin_name"))
                        .put("config", new JSONObject().put("speedUrl", app.getString("speed_url")).put("shareUrl", app.getString("share_url")));
            }
            case "getGuestUserId": {
                Integer id = guests.get(c.f("X-TK"));
                JSONObject guest = id != null ? members.get(id) : newMember(2, "", "", "", "");
                guests.put(c.f("X-TK"), guest.getInt("user_id"));
                return ok().put("user", user(guest));
            }
            case "getAppInfo":
                return new JSONObject(app.getJSONObject("info").toString()).put("status", 1);
            case "getCompanyInfo":
                return ok().put("info", company);
            case "login":
            case "releaseDevice": {
                JSONObject m = findMember(c.str("account"));
                if (m == null || !c.str("password").equalsIgnoreCase(m.optString("password_md5"))) return error(0, "password", 1110);
                if (action.equals("releaseDevice")) {
                    sessions.remove(m.getInt("user_id"));
                    return ok();
                }
                String[] s = sessions.get(m.getInt("user_id"));
                if (s != null && !s[0].equals(c.f("X-TK")) && now() - Long.parseLong(s[1]) < app.optLong("session_seconds", 2592000L)) {
                    return new JSONObject().put("status", 1216).put("user", user(m));
                }
                return ok().put("user", startSession(m, c));
            }
            case "logout":
                sessions.remove(c.uid());
                return ok();
            case "getCode": {
                String account = c.str("account");
                String kind = c.str("action");
                JSONObject m = findMember(account);
                if (("1".equals(kind) || "3".equals(kind)) && m != null) return error(0, "account", 1104);
                if ("2".equals(kind) && m == null) return error(0, "account", 1103);
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                smsCodes.put(account, new String[]{code, kind, String.valueOf(now() + 600), "sent"});
                if (log != null) log.println("SMS to " + account + ": code " + code);
                return ok();
            }
            case "verifyCode": {
                String[] code = smsCodes.get(c.str("account"));
                if (code == null || !code[0].equals(c.str("code")) || now() > Long.parseLong(code[2])) return error(0, "code", 1105);
                code[3] = "verified";
                return ok();
            }
            case "regist": {
                if (findMember(c.str("account")) != null) return error(0, "account", 1104);
                if (!useVerifiedCode(c.str("account"), "1")) return error(0, "code", 1105);
                String account = c.str("account");
                JSONObject m = newMember(1, account, account.matches("\\d+") ? account : "", c.str("password"), account);
                return ok().put("user", startSession(m, c));
            }
            case "changePwd": {
                JSONObject m;
                if (c.data.has("old")) {
                    m = me;
                    if (m == null || !c.str("old").equalsIgnoreCase(m.optString("password_md5"))) return error(0, "old", 1110);
                } else {
                    m = findMember(c.str("account"));
                    if (m == null) return error(0, "account", 1103);
                    if (!useVerifiedCode(c.str("account"), "2")) return error(0, "code", 1105);
                }
                m.put("password_md5", c.str("password"));
                return ok();
            }
            case "getUserInfo":
                return ok().put("user", user(me));
            case "saveUserInfo": {
                if (c.data.has("birthday")) me.put("user_birthday", c.data.optLong("birthday"));
                if (c.data.has("province")) me.put("user_province_id", c.num("province"));
                if (c.data.has("sex")) me.put("user_sex", c.num("sex"));
                if (c.data.has("nickname")) me.put("user_nickname", c.str("nickname"));
                if (c.files.containsKey("logo")) me.put("user_logo_url", saveLogo(me.getInt("user_id"), c.files.get("logo")));
                return ok().put("user", user(me));
            }
            case "thirdUserlogin":
            case "bindPN":
            case "wxgzhbindpn":
                return thirdParty(action, c, me);
            case "getPageData":
                return page(c);
            case "getBookInfo":
            case "getBookInfoById": {
                JSONObject book = books.get(c.num("bookId"));
                if (book == null || book.optInt("book_online", 1) != 1) return new JSONObject().put("status", 4012);
                JSONObject answer = ok().put("book", bookFor(book, c.uid()));
                if (action.equals("getBookInfo")) answer.put("relevant", booksWhere(b -> b != book && b.optInt("category_id") == book.optInt("category_id"), c.uid()));
                return answer;
            }
            case "getUpdatedMediaBook": {
                JSONArray asked = new JSONArray(c.str("list"));
                JSONArray updated = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    JSONObject b = books.get(asked.getJSONObject(i).optInt("bookId"));
                    if (b != null && b.optLong("update_time") > asked.getJSONObject(i).optLong("time")) {
                        updated.put(new JSONObject().put("book_id", b.getInt("book_id")).put("update_time", b.optLong("update_time")));
                    }
                }
                return ok().put("book", updated);
            }
            case "getMoreBookInfo": {
                JSONArray keys = new JSONArray(c.str("book_key_str"));
                JSONArray list = new JSONArray();
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject b = books.get(keys.getJSONObject(i).optInt("b_id"));
                    if (b != null && b.optInt("book_online", 1) == 1) list.put(bookFor(b, c.uid()));
                }
                return ok().put("book", list);
            }
            case "getSeriesInfo": {
                JSONObject s = series.get(c.num("seriesId"));
                if (s == null) return new JSONObject().put("status", 4012);
                return ok().put("series", seriesFor(s, c.uid())).put("book", seriesBooks(s, c.uid()));
            }
            case "getMoreSeriesBookInfo": {
                JSONArray keys = new JSONArray(c.str("series_key_str"));
                JSONArray list = new JSONArray();
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject s = series.get(keys.getJSONObject(i).optInt("s_id"));
                    if (s != null) list.put(new JSONObject().put("series", seriesFor(s, c.uid())).put("book", seriesBooks(s, c.uid())));
                }
                return ok().put("list", list);
            }
            case "getBookIdBySeries": {
                JSONArray keys = new JSONArray(c.str("series"));
                JSONArray result = new JSONArray();
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject s = series.get(keys.getJSONObject(i).optInt("seriesId"));
                    if (s != null) {
                        result.put(new JSONObject().put("series_id", s.getInt("series_id")).put("thumbnail", s.optString("series_thumhmail_url"))
                                .put("book_ids", new JSONArray(s.optString("book_all").isEmpty() ? new String[0] : s.optString("book_all").split(","))));
                    }
                }
                return ok().put("result", result);
            }
            case "getCategoryBook":
                return ok().put("book", page(booksWhere(b -> b.optInt("category_id") == c.num("categoryId"), c.uid()), c.num("page")));
            case "getSeriesBook": {
                JSONObject s = series.get(c.num("seriesId"));
                return s == null ? new JSONObject().put("status", 4012) : ok().put("book", page(seriesBooks(s, c.uid()), c.num("page")));
            }
            case "searchByKeyWord": {
                String word = c.str("keyword").toLowerCase(Locale.ROOT);
                return ok().put("book", booksWhere(b -> !word.isEmpty() && (b.optString("book_name").toLowerCase(Locale.ROOT).contains(word)
                        || b.optString("book_author").toLowerCase(Locale.ROOT).contains(word)
                        || b.optString("book_label").toLowerCase(Locale.ROOT).contains(word)), c.uid()));
            }
            case "getKeyword": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < keywords.length(); i++) list.put(new JSONObject().put("keyword_text", keywords.getString(i)));
                return ok().put("keyword", list);
            }
            case "getMessage":
                return messagesFor(c);
            case "readMessage":
                for (int i = 0; i < messages.length(); i++) {
                    if (messages.getJSONObject(i).getInt("message_id") == c.num("message_id")) {
                        messages.getJSONObject(i).put("read_by_" + c.uid(), 1);
                    }
                }
                return ok();
            case "getServiceInfo":
                return service(c);
            case "getSignedList": {
                JSONArray list = new JSONArray();
                for (JSONObject s : signed) {
                    JSONObject svc = services.get(s.getInt("service_id"));
                    if (s.getInt("user_id") == c.uid() && svc != null) {
                        list.put(new JSONObject().put("service_id", svc.getInt("service_id")).put("signed_time", s.getLong("signed_time"))
                                .put("cmn_title", svc.optString("cmn_title")).put("cmn_describe", svc.optString("cmn_describe"))
                                .put("url", svc.optString("url")).put("service_type", svc.getInt("service_type")));
                    }
                }
                return ok().put("list", list);
            }
            case "saveNewsLikeCnt": {
                JSONObject svc = services.get(c.num("newsId"));
                if (svc == null) return error(0, "newsId", 1201);
                JSONObject fun = svc.getJSONObject("cmn_fun");
                fun.put("likes_cnt", Math.max(0, fun.optInt("likes_cnt") + ("1".equals(c.str("action_type")) ? 1 : -1)));
                return ok();
            }
            case "getShareUrl":
                return ok().put("share_url", app.getString("share_url") + "/" + ("1".equals(c.str("isService"))
                        ? "service/" + c.str("serviceType") + "/" + c.str("serviceId") : "item/" + c.str("itemType") + "/" + c.str("itemId")));
            case "getPayOrderInfo":
                return payOrderInfo(c);
            case "consumptionRecord": {
                JSONArray list = new JSONArray();
                for (JSONObject p : purchases) if (p.getInt("user_id") == c.uid()) list.put(record(p));
                return ok().put("record", list);
            }
            case "active":
                return activate(c);
            case "getMediaTst":
                return ok().put("Credentials", issueSts());
            case "getViewerFont":
                return ok().put("font", app.getJSONArray("viewer_fonts"));
            case "getMediaDownloadSetting":
                return ok().put("setting_private_file", app.optInt("setting_private_file"));
            default:
                return null;
        }
    }

    private String saveLogo(int userId, byte[] png) {
        String name = "users/" + userId + "_" + now() + ".png";
        uploads.put(name, png);
        return name;
    }

    // third-party login (WeChat union id or QQ open id) and the phone binding it may need
    private JSONObject thirdParty(String action, Call c, JSONObject me) throws JSONException {
        if (action.equals("wxgzhbindpn")) {
            if (!useVerifiedCode(c.str("account"), "3")) return error(0, "code", 1105);
            me.put("user_pn", c.str("account"));
            return ok().put("user", user(me));
        }
        String union = c.str("unionId").isEmpty() ? c.str("thirdUserToken") : c.str("unionId");
        JSONObject m = null;
        for (JSONObject x : members.values()) if (!union.isEmpty() && union.equals(x.optString("union_id"))) m = x;
        if (action.equals("bindPN")) {
            if (!useVerifiedCode(c.str("pn"), "3")) return error(0, "code", 1105);
            if (m == null) m = findMember(c.str("pn"));
            if (m == null) m = newMember(c.data.optInt("userType", 1), c.str("pn"), c.str("pn"), "", c.str("nickname"));
            m.put("union_id", union).put("user_pn", c.str("pn"));
        } else if (m == null) {
            return new JSONObject().put("status", 4013);
        }
        return ok().put("user", startSession(m, c));
    }

    private JSONObject page(Call c) throws JSONException {
        // the app sends "<default category>,<page>" or the page alone
        String id = c.str("pageId");
        JSONObject page = pages.optJSONObject(id.substring(id.lastIndexOf(',') + 1));
        if (page == null) return error(0, "pageId", 1201);
        JSONObject answer = ok().put("page_name", page.optString("page_name")).put("rel_page_name", page.optString("rel_page_name"));
        JSONArray channels = new JSONArray();
        for (int i = 0; i < page.getJSONArray("channel").length(); i++) {
            JSONObject ch = new JSONObject(page.getJSONArray("channel").getJSONObject(i).toString());
            JSONArray ids = ch.optJSONArray("series");
            JSONArray list = new JSONArray();
            for (int j = 0; ids != null && j < ids.length(); j++) {
                JSONObject s = series.get(ids.getInt(j));
                // a channel's series carries its books (the parser saves them with the series)
                if (s != null) list.put(seriesFor(s, c.uid()).put("book", seriesBooks(s, c.uid())));
            }
            channels.put(ch.put("series", list));
        }
        return answer.put("channel", channels);
    }

    private interface BookFilter {
        boolean accept(JSONObject book) throws JSONException;
    }

    private JSONArray booksWhere(BookFilter filter, int uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject b : books.values()) if (b.optInt("book_online", 1) == 1 && filter.accept(b)) list.put(bookFor(b, uid));
        return list;
    }

    private static JSONArray page(JSONArray list, int page) throws JSONException {
        JSONArray out = new JSONArray();
        int from = Math.max(0, page - 1) * 20;
        for (int i = from; i < Math.min(list.length(), from + 20); i++) out.put(list.get(i));
        return out;
    }

    private JSONArray seriesBooks(JSONObject s, int uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : s.optString("book_all").split(",")) {
            JSONObject b = id.isEmpty() ? null : books.get(Integer.parseInt(id.trim()));
            if (b != null && b.optInt("book_online", 1) == 1) list.put(bookFor(b, uid));
        }
        return list;
    }

    // ------------------------------------------------------------------ periods and purchases

    private static int itemType(int type) {
        return type == 8 || type == 11 || type == 13 ? 1 : type;
    }

    private JSONObject item(int type, int id) {
        return itemType(type) == 2 ? series.get(id) : books.get(id);
    }

    private JSONObject validPurchase(int uid, int type, int id, int periodId) throws JSONException {
        for (JSONObject p : purchases) {
            if (p.getInt("user_id") == uid && p.getInt("item_type") == itemType(type) && p.getInt("item_id") == id
                    && (periodId == -1 || p.getInt("period_id") == periodId) && p.getLong("start") <= now() && now() <= p.getLong("end")) {
                return p;
            }
        }
        return null;
    }

    private JSONObject recordPurchase(int uid, int type, int id, JSONObject period, String source) throws JSONException {
        long start = now();
        long end = NEVER;
        if (period.optInt("use_period_status") == 1) end = start + period.optInt("use_period") * 86400L;
        if (period.optInt("use_period_status") == 2) {
            start = period.optLong("pre_sale_start");
            end = period.optLong("pre_sale_end");
        }
        JSONObject p = new JSONObject().put("user_id", uid).put("item_type", itemType(type)).put("item_id", id)
                .put("period_id", period.getInt("id")).put("buy_time", now()).put("start", start).put("end", end).put("source", source);
        purchases.add(p);
        return p;
    }

    // an item as this member sees it: each period says whether it is paid (2) or not (1) and the bought window
    private JSONObject withPeriods(JSONObject item, int type, int id, int uid) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        JSONArray periods = copy.optJSONArray("period_e_book");
        for (int i = 0; periods != null && i < periods.length(); i++) {
            JSONObject period = periods.getJSONObject(i);
            JSONObject p = validPurchase(uid, type, id, period.getInt("id"));
            period.put("payed", p != null ? 2 : 1);
            if (p != null) period.put("buy_time", p.getLong("buy_time")).put("buy_period_start", p.getLong("start")).put("buy_period", p.getLong("end"));
        }
        return copy;
    }

    private JSONObject bookFor(JSONObject book, int uid) throws JSONException {
        JSONObject copy = withPeriods(book, 1, book.getInt("book_id"), uid);
        copy.remove("book_online");
        int bought = 1;
        for (JSONObject s : series.values()) {
            if (("," + s.optString("book_all") + ",").contains("," + book.getInt("book_id") + ",")
                    && validPurchase(uid, 2, s.getInt("series_id"), -1) != null) {
                bought = 2;
            }
        }
        return copy.put("is_exist_buy_series", bought);
    }

    private JSONObject seriesFor(JSONObject s, int uid) throws JSONException {
        return withPeriods(s, 2, s.getInt("series_id"), uid);
    }

    private JSONObject period(JSONObject item, int periodId) throws JSONException {
        JSONArray periods = item == null ? null : item.optJSONArray("period_e_book");
        for (int i = 0; periods != null && i < periods.length(); i++) {
            if (periods.getJSONObject(i).getInt("id") == periodId) return periods.getJSONObject(i);
        }
        return null;
    }

    private JSONObject payOrderInfo(Call c) throws JSONException {
        int type = c.num("itemType");
        int id = c.num("itemId");
        JSONObject item = item(type, id);
        JSONObject period = period(item, c.num("ip_id"));
        if (period == null) return error(0, "ip_id", 1201);
        JSONObject bought = validPurchase(c.uid(), type, id, period.getInt("id"));
        if (bought != null) {
            return new JSONObject().put("status", 4005).put("payed", 2).put("price", period.optDouble("price"))
                    .put("buy_time", bought.getLong("buy_time")).put("buy_period_start", bought.getLong("start")).put("buy_period", bought.getLong("end"));
        }
        JSONObject order = null;
        for (JSONObject o : orders.values()) {
            if (!o.getBoolean("paid") && o.getInt("user_id") == c.uid() && o.getInt("period_id") == period.getInt("id")
                    && o.getInt("item_id") == id && o.getInt("item_type") == itemType(type)) {
                order = o;
            }
        }
        if (order == null) {
            String no = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date(now() * 1000L)) + String.format(Locale.ROOT, "%04d", orders.size() + 1);
            order = new JSONObject().put("orderNo", no).put("user_id", c.uid()).put("item_type", itemType(type)).put("item_id", id)
                    .put("period_id", period.getInt("id")).put("price", period.optDouble("price")).put("payMethod", c.num("payMethod"))
                    .put("timeStamp", now()).put("paid", false);
            orders.put(no, order);
            if (log != null) log.println("order " + no + " for item " + id + " period " + period.getInt("id") + ": unpaid");
        }
        String subject = item.optString(itemType(type) == 2 ? "series_name" : "book_name");
        String nonce = Long.toHexString(random.nextLong());
        String params = "out_trade_no=" + order.getString("orderNo") + "&subject=" + subject + "&total_fee=" + order.getDouble("price");
        return ok().put("payed", 1).put("price", order.getDouble("price")).put("orderNo", order.getString("orderNo"))
                .put("timeStamp", order.getLong("timeStamp")).put("payMethod", order.getInt("payMethod"))
                .put("partnerId", app.optString("pay_partner_id")).put("sellerId", app.optString("pay_seller_id"))
                .put("subject", subject).put("body", subject).put("service", "mobile.securitypay.pay").put("charset", "utf-8")
                .put("signType", "MD5").put("notifyUrl", "http://api.ebookportal.example/index.php/pay/notify")
                .put("paymentType", "1").put("itBPay", "30m").put("paramStr", params)
                .put("signStr", DemoTool.socialESona(new String[]{params, app.optString("pay_partner_id")}))
                .put("noncestr", nonce).put("prepayId", "wx" + order.getString("orderNo")).put("packageStr", "Sign=WXPay");
    }

    /** Test hook (a payment can only be made by a test's own call): marks the order paid and records the purchase. */
    public synchronized void payOrder(String orderNo) throws JSONException {
        JSONObject order = orders.get(orderNo);
        if (order == null || order.getBoolean("paid")) throw new IllegalArgumentException("no unpaid order " + orderNo);
        order.put("paid", true);
        JSONObject item = item(order.getInt("item_type"), order.getInt("item_id"));
        recordPurchase(order.getInt("user_id"), order.getInt("item_type"), order.getInt("item_id"), period(item, order.getInt("period_id")), orderNo);
    }

    /** The orders made so far (order numbers in creation order). */
    public synchronized List<String> orderNumbers() {
        return new ArrayList<>(orders.keySet());
    }

    private JSONObject record(JSONObject p) throws JSONException {
        JSONObject item = item(p.getInt("item_type"), p.getInt("item_id"));
        JSONObject period = period(item, p.getInt("period_id"));
        boolean book = p.getInt("item_type") == 1;
        return new JSONObject().put("item_buy_company_id", app.getInt("company_id")).put("item_id", p.getInt("item_id"))
                .put("item_identifier", item.optString(book ? "book_identifier" : "series_identifier"))
                .put("item_company_id", item.optInt("company_id")).put("item_company_identifier", item.optString("company_identifier"))
                .put("item_type", p.getInt("item_type")).put("item_name", item.optString(book ? "book_name" : "series_name"))
                .put("item_cover", item.optString(book ? "book_cover_url" : "series_thumhmail_url")).put("item_author", item.optString("book_author"))
                .put("item_category", item.optString("category_text")).put("item_buy_time", p.getLong("buy_time"))
                .put("item_book_type", item.optInt("book_type", -1)).put("item_buy_period_id", p.getInt("period_id"))
                .put("item_valid_status", period.optInt("use_period_status")).put("item_valid_period", period.optInt("use_period"))
                .put("item_is_active", period.optInt("is_active")).put("item_valid_start", period.optLong("pre_sale_start"))
                .put("item_valid_end", period.optLong("pre_sale_end")).put("item_buy_period_start", p.getLong("start"))
                .put("item_buy_period", p.getLong("end"));
    }

    // activation codes (comma-joined): 1 activated now, 4005 this member has it already, 1302 no such code,
    // 1303 used by another member
    private JSONObject activate(Call c) throws JSONException {
        JSONArray ret = new JSONArray();
        for (String code : c.str("code").split(",")) {
            JSONObject a = null;
            for (int i = 0; i < activationCodes.length(); i++) {
                if (activationCodes.getJSONObject(i).getString("code").equalsIgnoreCase(code.trim())) a = activationCodes.getJSONObject(i);
            }
            JSONObject r = new JSONObject().put("code", code.trim());
            ret.put(r);
            if (a == null) {
                r.put("status", 1302);
                continue;
            }
            int type = a.getInt("item_type");
            int id = a.getInt("item_id");
            JSONObject item = item(type, id);
            JSONObject period = period(item, a.getInt("period_id"));
            r.put("itemPeriodId", period.getInt("id"));
            JSONObject p = validPurchase(c.uid(), type, id, period.getInt("id"));
            if (a.optInt("used_by", 0) != 0 && a.optInt("used_by") != c.uid()) {
                r.put("status", 1303);
                continue;
            }
            if (p != null) {
                r.put("status", 4005);
            } else {
                p = recordPurchase(c.uid(), type, id, period, a.getString("code"));
                a.put("used_by", c.uid());
                r.put("status", 1);
            }
            r.put("is_exist_buy_series", type == 1 && bookFor(item, c.uid()).optInt("is_exist_buy_series") == 2 ? 2 : 1);
            r.put("buyRecords", new JSONArray().put(new JSONObject().put("buy_company_id", app.getInt("company_id")).put("buy_item_id", id)
                    .put("item_identifier", item.optString(type == 1 ? "book_identifier" : "series_identifier"))
                    .put("company_id", item.optInt("company_id")).put("company_identifier", item.optString("company_identifier"))
                    .put("buy_item", itemType(type)).put("buy_period_id", period.getInt("id"))
                    .put("buy_period_status", period.optInt("use_period_status")).put("use_period", period.optInt("use_period"))
                    .put("is_active", period.optInt("is_active")).put("buy_time", p.getLong("buy_time"))
                    .put("pre_sale_start", period.optLong("pre_sale_start")).put("pre_sale_end", period.optLong("pre_sale_end"))
                    .put("buy_period_start", p.getLong("start")).put("buy_period", p.getLong("end"))));
        }
        return ok().put("userId", c.uid()).put("ret", ret);
    }

    // ------------------------------------------------------------------ messages and services

    private JSONObject messagesFor(Call c) throws JSONException {
        long since = c.data.optLong("time", 0L);
        JSONArray list = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            int to = m.optInt("user_id", 0);
            if ((to != 0 && to != c.uid()) || m.getLong("send_time") <= since) continue;
            JSONObject out = new JSONObject(m.toString());
            out.remove("user_id");
            // a book's (type 1) or series' (type 2) message names its item by id in accessory_content
            int type = m.getInt("accessory_type_id");
            if (type == 1) out.put("book", bookFor(books.get(m.getInt("accessory_content")), c.uid()));
            if (type == 2) out.put("series", seriesFor(series.get(m.getInt("accessory_content")), c.uid()));
            if (m.has("service_id")) {
                JSONObject svc = services.get(m.getInt("service_id"));
                out.put("service", new JSONObject().put("service_type", svc.getInt("service_type")).put("accessory_url", svc.optString("url")));
            }
            list.put(out);
        }
        return ok().put("message", list);
    }

    // the member subscribes by asking: signed -1 the first time, 1 afterwards
    private JSONObject service(Call c) throws JSONException {
        JSONObject svc = services.get(c.num("serviceId"));
        if (svc == null || svc.getInt("service_type") != c.num("serviceType")) return error(0, "serviceId", 1201);
        JSONObject mine = null;
        for (JSONObject s : signed) if (s.getInt("user_id") == c.uid() && s.getInt("service_id") == svc.getInt("service_id")) mine = s;
        int state = 1;
        if (mine == null) {
            mine = new JSONObject().put("user_id", c.uid()).put("service_id", svc.getInt("service_id")).put("signed_time", now());
            signed.add(mine);
            state = -1;
        }
        JSONObject info = new JSONObject(svc.toString()).put("signed", state).put("signed_time", mine.getLong("signed_time"));
        info.remove("service_id");
        info.remove("service_type");
        return ok().put("service_type", svc.getInt("service_type")).put("service_id", svc.getInt("service_id")).put("info", info);
    }

    // ------------------------------------------------------------------ Aliyun VOD OpenAPI (vod.<region>.aliyuncs.com)

    // STS keys for the VOD OpenAPI, good for an hour: access key id -> {secret, security token, expiry}
    private JSONObject issueSts() throws JSONException {
        String id = "STS." + Long.toHexString(random.nextLong());
        String[] sts = {Long.toHexString(random.nextLong()), Long.toHexString(random.nextLong()), String.valueOf(now() + 3600)};
        stsKeys.put(id, sts);
        return new JSONObject().put("AccessKeyId", id).put("AccessKeySecret", sts[0]).put("SecurityToken", sts[1])
                .put("Expiration", Long.parseLong(sts[2]));
    }

    /**
     * An OpenAPI call as the Aliyun SDK makes it (GET, the parameters in the query): it must carry STS keys handed out
     * here and not expired, and Aliyun's signature (HMAC-SHA1 of "GET&%2F&" and the sorted, percent-encoded query, key
     * "<AccessKeySecret>&"). GetPlayInfo answers the streams of the VOD lesson with that video id, each played from
     * the file server.
     */
    public synchronized Response openApi(String host, String rawQuery) {
        TreeMap<String, String> q = new TreeMap<>();
        try {
            for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            calls.merge(q.getOrDefault("Action", ""), 1, Integer::sum);
            String[] sts = stsKeys.get(q.get("AccessKeyId"));
            if (sts == null || !sts[1].equals(q.get("SecurityToken")) || now() > Long.parseLong(sts[2])) {
                return vodError(403, "InvalidAccessKeyId.NotFound");
            }
            String signature = q.remove("Signature");
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> e : q.entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(percent(e.getKey())).append('=').append(percent(e.getValue()));
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((sts[0] + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(("GET&%2F&" + percent(query.toString())).getBytes(StandardCharsets.UTF_8));
            if (!Base64.getEncoder().encodeToString(expected).equals(signature)) return vodError(400, "SignatureDoesNotMatch");
            if (!"GetPlayInfo".equals(q.get("Action"))) return vodError(400, "InvalidAction.NotFound");
            JSONObject info = playInfo(q.getOrDefault("VideoId", ""));
            if (info == null) return vodError(404, "InvalidVideo.NotFound");
            return new Response(200, "application/json", info.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException | GeneralSecurityException e) {
            return text(500, "<div>service error: " + e.getMessage() + "</div>");
        }
    }

    private static String percent(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private Response vodError(int code, String error) throws JSONException {
        return new Response(code, "application/json", new JSONObject().put("RequestId", Long.toHexString(random.nextLong()))
                .put("Code", error).toString().getBytes(StandardCharsets.UTF_8));
    }

    // the lesson whose video this is: its name and its streams (lesson_file_url.info, with the file that plays)
    private JSONObject playInfo(String videoId) throws JSONException {
        for (JSONObject book : books.values()) {
            JSONArray lessons = book.optJSONArray("lesson");
            for (int i = 0; lessons != null && i < lessons.length(); i++) {
                JSONObject lesson = lessons.getJSONObject(i);
                JSONObject urls = lesson.optJSONObject("lesson_file_url");
                if (urls == null || !videoId.equals(urls.optString("vid"))) continue;
                JSONArray streams = new JSONArray();
                JSONArray info = urls.optJSONArray("info");
                for (int j = 0; info != null && j < info.length(); j++) {
                    JSONObject s = info.getJSONObject(j);
                    streams.put(new JSONObject().put("PlayURL", app.getString("speed_url") + "/" + s.getString("file"))
                            .put("Definition", s.optString("df")).put("Format", s.optString("fm")).put("Size", s.optLong("sz"))
                            .put("Width", s.optInt("w")).put("Height", s.optInt("h")).put("Duration", lesson.optInt("lesson_play_time")));
                }
                return new JSONObject().put("RequestId", Long.toHexString(random.nextLong()))
                        .put("VideoBase", new JSONObject().put("VideoId", videoId).put("Title", lesson.optString("lesson_name")).put("Status", "Normal"))
                        .put("PlayInfoList", new JSONObject().put("PlayInfo", streams));
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ micro library

    private JSONObject microLib(String action, Call c) throws JSONException {
        if (microlib.getInt("library_id") != c.num("bookId")) return error(0, "bookId", 1201);
        switch (action) {
            case "getPageData":
                return ok().put("channel", microlib.getJSONArray("channel"));
            case "getHotWordData":
                return ok().put("keyword", microlib.getJSONArray("keyword"));
            case "getGroupItem": {
                JSONArray groups = microlib.getJSONArray("group");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject g = groups.getJSONObject(i);
                    if (String.valueOf(g.getInt("group_id")).equals(c.str("groupId"))) {
                        JSONArray items = libItems(x -> x.getInt("group_id") == g.getInt("group_id"));
                        int length = Math.max(1, c.data.optInt("length", 20));
                        int page = Math.max(1, c.data.optInt("page", 1));
                        JSONArray slice = new JSONArray();
                        for (int j = (page - 1) * length; j < Math.min(items.length(), page * length); j++) slice.put(items.get(j));
                        return ok().put("group", g).put("group_items", new JSONObject().put("item", slice))
                                .put("pageTotal", (items.length() + length - 1) / length);
                    }
                }
                return error(0, "groupId", 1201);
            }
            case "getItem": {
                JSONArray items = libItems(x -> x.getString("item_identify").equals(c.str("ItemIdentifier")));
                if (items.length() == 0) return error(0, "ItemIdentifier", 1201);
                return ok().put("item_contents", microlib.getJSONObject("contents").optJSONArray(items.getJSONObject(0).getString("item_identify")));
            }
            case "getSearchData": {
                String text = c.str("searchText").toLowerCase(Locale.ROOT);
                JSONArray found = libItems(x -> !text.isEmpty() && (x.getString("item_name").toLowerCase(Locale.ROOT).contains(text)
                        || x.getString("item_description").toLowerCase(Locale.ROOT).contains(text)));
                int size = Math.max(1, c.data.optInt("pageRecord", 20));
                int page = Math.max(1, c.data.optInt("pageNum", 1));
                JSONArray slice = new JSONArray();
                for (int j = (page - 1) * size; j < Math.min(found.length(), page * size); j++) slice.put(found.get(j));
                return ok().put("searchResult", slice).put("totalPage", (found.length() + size - 1) / size);
            }
            default:
                return null;
        }
    }

    private JSONArray libItems(BookFilter filter) throws JSONException {
        JSONArray items = microlib.getJSONArray("item");
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) if (filter.accept(items.getJSONObject(i))) out.put(items.getJSONObject(i));
        return out;
    }

    /** Test hook: all members as the server holds them (user_id to member JSON). */
    public synchronized Map<Integer, JSONObject> members() {
        return new LinkedHashMap<>(members);
    }

    /** Test hook: the purchases recorded for a member. */
    public synchronized List<JSONObject> purchasesOf(int userId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : purchases) if (p.getInt("user_id") == userId) list.add(p);
        return list;
    }
}
