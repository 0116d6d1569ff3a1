/*
 * Keeps app-wide local records in MainDatabase: per-API sync timestamps, per-page series channel
 * sync times, the client_setting row and the member table. client_setting is kept to a single row,
 * because saveClientSetting deletes every row before inserting. Readers take the first row, and
 * loadClientSetting pushes that row into VVPApplication and the preference helpers. Member rows
 * carry a login status: saveMember sets every other non-type-2 member to status 2, then upserts
 * the given member with status 1. getMembers pairs the first non-type-2 row with status 1 and the
 * last type-2 row.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.preference.ThemePrefs;

public final class LocalDataDao {

    /**
     * volatile makes other threads see the instance only after construction finishes, which the
     * unlocked null check in getInstance relies on.
     */
    private static volatile LocalDataDao instance;

    private LocalDataDao() {}

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists. The inner
     * check stops two threads that both saw null from each creating one.
     */
    public static LocalDataDao getInstance() {
        if (instance == null) {
            synchronized (LocalDataDao.class) {
                if (instance == null) {
                    instance = new LocalDataDao();
                }
            }
        }
        return instance;
    }

    /**
     * 获取服务器接口请求时间
     *
     * @param db    mainDatabase
     * @param apiId 接口ID
     * @return 接口最后一次sync的本地时间
     */
    public long getApiRequestTime(MainDatabase db, int apiId) {
        // Stays 0 when no row has this api_id, so an API that was never recorded reads as time 0.
        long apiRequestTime = 0;

        Cursor cursor = db.query("api_request", new String[]{"local_time"}, "api_id =?", new String[]{String.valueOf(apiId)}, null, null, null);
        if (cursor != null) {
            // Every matching row is visited and each overwrites the result, so with duplicate
            // api_id rows the last row in cursor order wins.
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("local_time");
                apiRequestTime = cursor.getLong(columnIndex);
            }
        }
        // This runs outside the null check, so the helper's closeCursor is reached both with and
        // without a cursor.
        db.closeCursor(cursor);
        return apiRequestTime;
    }

    /**
     * 期刊列表接口最后一次sync的本地时间
     *
     * @param db          mainDatabase
     * @param pageId      page_id
     * @param targetAppId target_app_id
     * @return 接口最后一次sync的本地时间
     */
    public long getSeriesChannelApiTime(MainDatabase db, int pageId, int targetAppId) {
        // 0 is returned when no row exists for this (pageId, targetAppId) pair;
        // saveSeriesChannelApiTime creates that row on its first call.
        long apiTime = 0;
        String[] whereArgs = {String.valueOf(pageId), String.valueOf(targetAppId)};
        Cursor cursor = db.query("series_channel_api_time_new", new String[]{"time"}, "page_id =? AND target_app_id =?", whereArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("time");
                apiTime = cursor.getLong(columnIndex);
            }
        }
        db.closeCursor(cursor);
        return apiTime;
    }

    /**
     * 请求client_setting表里面的配置信息
     *
     * @param db mainDatabase
     * @return first: {app_identifier, company_identifier}, second: company_id
     */
    public Pair<String[], Integer> getClientSetting(SQLiteDatabase db) {
        // Both array slots stay null and companyId stays 0 when the table is empty or no cursor
        // comes back, giving {null, null} and 0.
        String[] clientInfoArray = new String[2];
        int companyId = 0;
        Cursor cursor = db.query("client_setting", new String[]{"app_identifier", "company_id", "company_identifier"}, null, null, null, null, null);
        if (cursor != null) {
            // Only the first row is read, which matches the single-row layout saveClientSetting
            // keeps.
            if (cursor.moveToNext()) {
                int appIdentifierIndex = cursor.getColumnIndex("app_identifier");
                String appIdentifier = cursor.getString(appIdentifierIndex);
                int companyIdIndex = cursor.getColumnIndex("company_id");
                companyId = cursor.getInt(companyIdIndex);
                int companyIdentifierIndex = cursor.getColumnIndex("company_identifier");
                String companyIdentifier = cursor.getString(companyIdentifierIndex);
                clientInfoArray[0] = appIdentifier;
                clientInfoArray[1] = companyIdentifier;
            }
            // The cursor is closed directly here, since this method takes a plain SQLiteDatabase
            // rather than the MainDatabase helper.
            cursor.close();
        }
        return new Pair<>(clientInfoArray, companyId);
    }

    /**
     * 配置应用中需要的Client_setting数据
     */
    public void loadClientSetting(MainDatabase db) {
        Cursor cursor = db.query("client_setting", new String[]{"app_identifier", "company_id", "company_identifier", "coin_name", "speed_url", "share_url", "speed_oss_url"}, null, null, null, null, null);
        // With an empty table nothing is set or applied, so the application keeps whatever client
        // info it already held.
        if (cursor != null && cursor.moveToNext()) {
            int appIdentifierIndex = cursor.getColumnIndex("app_identifier");
            String appIdentifier = cursor.getString(appIdentifierIndex);
            int companyIdIndex = cursor.getColumnIndex("company_id");
            int companyId = cursor.getInt(companyIdIndex);
            int companyIdentifierIndex = cursor.getColumnIndex("company_identifier");
            String companyIdentifier = cursor.getString(companyIdentifierIndex);
            int coinNameIndex = cursor.getColumnIndex("coin_name");
            String coinName = cursor.getString(coinNameIndex);
            int speedIndex = cursor.getColumnIndex("speed_url");
            String speedUrl = cursor.getString(speedIndex);
            int shareIndex = cursor.getColumnIndex("share_url");
            String shareUrl = cursor.getString(shareIndex);
            int speedOssUrlIndex = cursor.getColumnIndex("speed_oss_url");
            String speedOssUrl = cursor.getString(speedOssUrlIndex);
            // The application fields are set first, and only then are the two preference apply
            // calls made; all of this happens only when a row was found.
            VVPApplication.instance.setClientInfo(companyId, companyIdentifier, appIdentifier, coinName, speedUrl, shareUrl);
            VVPApplication.instance.setSpeedOssUrl(speedOssUrl);
            AppPrefs.applyAppInfo();
            ThemePrefs.applyTheme();
        }
        db.closeCursor(cursor);
    }

    /**
     * 保存客户端设置数据表(先清空再插入)
     */
    public void saveClientSetting(MainDatabase db, int appType, String appIdentifier, int companyId, String companyIdentifier, String coinName, String speedUrl, String shareUrl) {
        // speed_oss_url is not part of these values, so the replacement row does not carry over
        // the old one's URL; updateSpeedOssUrl writes it separately.
        ContentValues values = new ContentValues();
        values.put("app_type", appType);
        values.put("app_identifier", appIdentifier);
        values.put("company_id", companyId);
        values.put("company_identifier", companyIdentifier);
        values.put("coin_name", coinName);
        values.put("share_url", shareUrl);
        values.put("speed_url", speedUrl);
        // The "1=1" condition removes every row before the insert, keeping the single-row layout
        // that the readers depend on.
        db.delete("client_setting", " 1=1 ", (String[]) null);
        db.insert("client_setting", "app_type", values);
    }

    /**
     * 往本地member表中插入用户信息
     *
     * @param db     mainDatabase
     * @param member 用户信息{@link Member}
     */
    public void insertMember(MainDatabase db, Member member) {
        // This is a bare insert: there is no existence check and no change to other members' login
        // status. saveMember does the upsert and the logout step.
        db.insert("member", "member_id", toContentValues(member));
    }

    /**
     * 更新本地client_setting表中的speed_oss_url字段
     *
     * @param db          mainDatabase
     * @param speedOssUrl speedUrl
     */
    public void updateSpeedOssUrl(MainDatabase db, String speedOssUrl) {
        ContentValues values = new ContentValues();
        values.put("speed_oss_url", speedOssUrl);
        // "1=1" targets every row, which under the single-row layout is the one settings row. An
        // empty table is left unchanged.
        db.update("client_setting", values, "1=1", null);
    }

    /**
     * 更新时间
     *
     * @param db    mainDatabase
     * @param apiId 接口ID
     */
    public void updateApiRequestTime(MainDatabase db, int apiId) {
        ContentValues values = new ContentValues();
        // This is an update only, so if api_request has no row for apiId nothing is written and
        // getApiRequestTime keeps returning 0.
        values.put("local_time", System.currentTimeMillis());
        db.update("api_request", values, "api_id =?", new String[]{String.valueOf(apiId)});
    }

    /**
     * 保存期刊列表接口最后sync时间
     *
     * @param db          mainDatabase
     * @param pageId      page_id
     * @param targetAppId target_app_id
     */
    public void saveSeriesChannelApiTime(MainDatabase db, int pageId, int targetAppId) {
        // The row is looked up first to choose between update and insert, so each (pageId,
        // targetAppId) pair keeps one row through this method.
        boolean isExist = false;
        Cursor c = db.query("series_channel_api_time_new", new String[]{"time"}, "page_id =? AND target_app_id =?", new String[]{String.valueOf(pageId), String.valueOf(targetAppId)}, null, null, null);
        if (c != null && c.getCount() != 0) {
            isExist = true;
        }
        db.closeCursor(c);
        ContentValues values = new ContentValues();
        // The key columns are included so the insert branch writes a complete row; in the update
        // branch they rewrite the same values.
        values.put("time", System.currentTimeMillis());
        values.put("page_id", pageId);
        values.put("target_app_id", targetAppId);
        if (isExist) {
            db.update("series_channel_api_time_new", values, "page_id =? AND target_app_id =?", new String[]{String.valueOf(pageId), String.valueOf(targetAppId)});
        }
        else {
            db.insert("series_channel_api_time_new", "page_id", values);
        }
    }

    /**
     * 保存用户信息
     *
     * @param db     mainDatabase
     * @param member 用户信息{@link Member}
     */
    public void saveMember(MainDatabase db, Member member) {
        // 其他用户退出登录, 除了游客
        logoutOtherMembers(db, member);
        // By this point the logout step has set every non-type-2 row with a different member_id to
        // status 2. After the write below, only rows with this member's id can hold status 1 among
        // non-type-2 members.
        ContentValues values;
        //根据用户ID查询数据库中记录数量, 大于0则是存在, 存在则更新, 反之亦然
        boolean isExist = false;
        int memberId = member.id;
        Cursor c = db.query("member",
                new String[]{"member_id"},
                "member_id =?",
                new String[]{String.valueOf(memberId)},
                null, null, null);
        if (c != null) {
            isExist = c.getCount() > 0;
        }
        db.closeCursor(c);

        // This changes the caller's Member object too. It must come before toContentValues so that
        // status 1 is what gets written.
        member.loginStatus = 1;
        values = toContentValues(member);

        // The update rewrites every mapped column from the object, including login time and
        // balance, for all rows with this member_id.
        if (isExist) {
            db.update("member", values, "member_id =?", new String[]{String.valueOf(memberId)});
        }
        else {
            db.insert("member", "member_id", values);
        }
    }

    /**
     * Maps Member fields to the same fifteen columns that memberColumns lists and readMember
     * reads. Adding or renaming a column means changing all three.
     */
    private ContentValues toContentValues(Member member) {
        ContentValues values = new ContentValues();
        values.put("member_id", member.id);
        values.put("member_type", member.type);
        values.put("member_gender", member.sex);
        values.put("member_birthday", member.birthday);
        values.put("member_yue", member.balance);
        values.put("member_identifier", member.identifier);
        values.put("member_login_token", member.token);
        values.put("member_nickname", member.nickname);
        values.put("member_account", member.account);
        values.put("member_mobile", member.phone);
        values.put("member_mail", member.mail);
        values.put("member_logo_url", member.logoUrl);
        values.put("member_province", member.provinceId);
        values.put("member_login_status", member.loginStatus);
        values.put("member_login_time", member.loginTime);
        return values;
    }

    /**
     * 获取所有用户{@link Member}
     *
     * @param db mainDatabase
     * @return 用户数组{@code member[0]} 表示登录用户
     * {@code member[1]} 表示游客身份
     */
    public Member[] getMembers(MainDatabase db) {
        // With one logged-in user and one type-2 row this returns {user, visitor}. Either slot is
        // null when no row matches its query.
        Member member0 = getActiveMember(db);
        Member member1 = getLastVisitorMember(db);
        return new Member[]{member0, member1};
    }

    /**
     * 获取游客信息{@link Member}
     *
     * @param db mainDatabase
     * @return 游客信息{@link Member}
     */
    public Member getLastVisitorMember(MainDatabase db) {
        Member tempMember = null;
        String[] columns = memberColumns();
        // Every type-2 row is read and each replaces the previous one, so the last row in cursor
        // order is returned. The query sets no order.
        Cursor cursor = db.query("member", columns, "member_type =?", new String[]{String.valueOf(2)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                tempMember = readMember(cursor);
            }
        }
        db.closeCursor(cursor);
        return tempMember;
    }

    private Member getActiveMember(MainDatabase db) {
        Member tempMember = null;
        String[] columns = memberColumns();
        // "Active" means member_type is not 2 and the login status is 1. Only the first such row
        // is read.
        Cursor cursor = db.query(
                "member",
                columns,
                "member_type <>? " +
                        "AND member_login_status =?",
                new String[]{String.valueOf(2), String.valueOf(1)},
                null,
                null,
                null);
        if (cursor != null && cursor.moveToNext()) {
            tempMember = readMember(cursor);
        }
        db.closeCursor(cursor);
        return tempMember;
    }

    /**
     * 更新用户信息
     *
     * @param db     mainDatabase
     * @param member 用户信息{@link Member}
     */
    public void updateMemberProfile(MainDatabase db, Member member) {
        // Only these five profile columns change; token, balance, login status and the other
        // columns keep their stored values. If no row has this id, nothing is written.
        ContentValues values = new ContentValues();
        values.put("member_nickname", member.nickname);
        values.put("member_province", member.provinceId);
        values.put("member_birthday", member.birthday);
        values.put("member_gender", member.sex);
        values.put("member_logo_url", member.logoUrl);

        String whereClause = "member_id =?";
        String[] whereArgs = {String.valueOf(member.id)};
        db.update("member", values, whereClause, whereArgs);
    }

    /**
     * 所有用户退出登录(除了游客)
     *
     * @param db mainDatabase
     */
    public void logoutAllMembers(MainDatabase db) {
        ContentValues values = new ContentValues();
        // Status 2 is the logged-out counterpart of the 1 that saveMember sets. Afterwards
        // getActiveMember finds no row and returns null, while type-2 rows keep their status.
        values.put("member_login_status", 2);
        String where = "member_type <>?";
        String[] whereArg = {String.valueOf(2)};
        db.update("member", values, where, whereArg);
    }

    /**
     * 除了当前用户和游客以外的用户退出登录
     *
     * @param member 当前用户{@link Member}
     */
    private void logoutOtherMembers(MainDatabase db, Member member) {
        ContentValues values = new ContentValues();
        values.put("member_login_status", 2);
        // Both the member being saved and every type-2 row are excluded, so only other regular
        // members are marked logged out.
        String where = "member_id <>? " +
                "AND member_type <>?";
        String[] whereArg = {String.valueOf(member.id), String.valueOf(2)};
        db.update("member", values, where, whereArg);
    }

    /**
     * 把{@link Cursor}中的数据读到{@link Member}中
     *
     * @param cursor db.query("member", memberColumns(), ...)执行后的结果集
     * @return 返回已读取用户的{@link Member}
     */
    private Member readMember(Cursor cursor) {
        // Columns are looked up by name, so this works for any projection containing these
        // columns. The cursor must already be positioned on a row, as the callers ensure with
        // moveToNext.
        int id_member_id = cursor.getColumnIndex("member_id");
        int member_id = cursor.getInt(id_member_id);

        int id_member_type = cursor.getColumnIndex("member_type");
        int member_type = cursor.getInt(id_member_type);

        int id_member_gender = cursor.getColumnIndex("member_gender");
        int member_gender = cursor.getInt(id_member_gender);

        int id_member_birthday = cursor.getColumnIndex("member_birthday");
        long member_birthday = cursor.getLong(id_member_birthday);

        int id_member_yue = cursor.getColumnIndex("member_yue");
        double member_yue = cursor.getDouble(id_member_yue);

        int id_member_identifier = cursor.getColumnIndex("member_identifier");
        String member_identifier = cursor.getString(id_member_identifier);

        int id_member_login_token = cursor.getColumnIndex("member_login_token");
        String member_login_token = cursor.getString(id_member_login_token);

        int id_member_nickname = cursor.getColumnIndex("member_nickname");
        String member_nickname = cursor.getString(id_member_nickname);

        int id_member_account = cursor.getColumnIndex("member_account");
        String member_account = cursor.getString(id_member_account);

        int id_member_mobile = cursor.getColumnIndex("member_mobile");
        String member_mobile = cursor.getString(id_member_mobile);

        int id_member_mail = cursor.getColumnIndex("member_mail");
        String member_mail = cursor.getString(id_member_mail);

        int id_member_logo_url = cursor.getColumnIndex("member_logo_url");
        String member_logo_url = cursor.getString(id_member_logo_url);

        int id_member_province = cursor.getColumnIndex("member_province");
        int member_province = cursor.getInt(id_member_province);

        int id_member_status = cursor.getColumnIndex("member_login_status");
        int member_status = cursor.getInt(id_member_status);

        int id_member_login_time = cursor.getColumnIndex("member_login_time");
        long member_login_time = cursor.getLong(id_member_login_time);

        // The argument order follows the column order of memberColumns; it must line up with the
        // Member constructor's parameters.
        return new Member(member_id,
                member_type,
                member_gender,
                member_birthday,
                member_yue,
                member_identifier,
                member_login_token,
                member_nickname,
                member_account,
                member_mobile,
                member_mail,
                member_logo_url,
                member_province,
                member_status,
                member_login_time);
    }

    /**
     * 用户表字段
     *
     * @return columns
     */
    private String[] memberColumns() {
        // A new array is returned on each call, so callers cannot alter a shared projection.
        return new String[]{"member_id",
                "member_type",
                "member_gender",
                "member_birthday",
                "member_yue",
                "member_identifier",
                "member_login_token",
                "member_nickname",
                "member_account",
                "member_mobile",
                "member_mail",
                "member_logo_url",
                "member_province",
                "member_login_status",
                "member_login_time"
        };
    }

    /**
     * 更新member表中用户的基本信息
     *
     * @param member {@link Member}
     */
    public void updateMemberDetails(MainDatabase db, Member member) {
        // This writes a wider set than updateMemberProfile by adding mobile, mail, identifier,
        // token and balance. member_type, account, login status and login time are left unchanged.
        ContentValues values = new ContentValues();
        values.put("member_nickname", member.nickname);
        values.put("member_province", member.provinceId);
        values.put("member_birthday", member.birthday);
        values.put("member_gender", member.sex);
        values.put("member_logo_url", member.logoUrl);
        values.put("member_mobile", member.phone);
        values.put("member_mail", member.mail);
        values.put("member_identifier", member.identifier);
        values.put("member_login_token", member.token);
        values.put("member_yue", member.balance);
        db.update("member", values, "member_id =?", new String[]{String.valueOf(member.id)});
    }
}
