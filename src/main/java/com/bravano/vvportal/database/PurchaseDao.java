/*
 * Persists a member's purchases in a local database: buy records, per-item periodic goods with
 * their prices and validity windows, and pending payment orders in the "alipay" table. Reads go
 * from "buy_record" rows to full download tasks by loading the bought book or series, its owned
 * count, and its period goods, which are themselves enriched from "buy_record". Writes are
 * upserts: a shared ContentValues is cleared and refilled by a fill helper, then an existence
 * query picks update or insert. Many queries take the signed-in member from the application's
 * global instance, so those paths expect a member to be set.
 */
package com.bravano.vvportal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.model.AlipayOrder;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.QrResult;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.pay.PayFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 购买记录 支付订单 商品周期
 */
public class PurchaseDao {
    private PurchaseDao() {
    }

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PurchaseDao instance;

    /**
     * The first check skips locking once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static PurchaseDao getInstance() {
        if (instance == null) {
            synchronized (PurchaseDao.class) {
                if (instance == null) {
                    instance = new PurchaseDao();
                }
            }
        }
        return instance;
    }

    public void deleteAllBuyRecords(MainDatabase md) {
        // The "1=1" clause matches every row, so buy records of all members and companies are
        // removed, not just the current member's.
        md.delete("buy_record", "1=1", (String[]) null);
    }

    /**
     * Returns an empty list when no member is signed in. Otherwise it returns that member's
     * records for the app's company, newest "time" first, skipping rows whose book or series can
     * no longer be loaded.
     */
    public ArrayList<DownloadTask> listBuyOrders(MainDatabase md, TertiaryDatabase td) {
        ArrayList<DownloadTask> taskList = new ArrayList<>();
        if (VVPApplication.instance.member == null) {
            return taskList;
        }
        String selection = "member_id =? AND buy_company_id =?";
        String[] args = new String[]{String.valueOf(VVPApplication.instance.member.id), String.valueOf(VVPApplication.instance.appInfo.companyId)};
        Cursor cursor = md.query("buy_record", null, selection, args, null, null, "time DESC ");
        // The book ids of currently valid series purchases are computed once here and handed to
        // every item load, instead of being queried again for each row.
        ArrayList<String> ids = listSeriesBookIds(md);
        // A null cursor leaves the list empty; closeCursor below is still reached on that path.
        if (cursor != null)
            while (cursor.moveToNext()) {
                DownloadTask m = readOrderItem(md, td, cursor, ids);
                if (m != null) {
                    taskList.add(m);
                }
            }
        md.closeCursor(cursor);
        return taskList;
    }

    /**
     * Reads the current cursor row without moving the cursor. It then loads the bought item and
     * its owned count, looks up the row's period goods, and asks PayFlow whether that order is
     * still valid. It returns null when the item cannot be loaded, which listBuyOrders treats as a
     * row to skip.
     */
    private DownloadTask readOrderItem(MainDatabase md, TertiaryDatabase td, Cursor cursor, ArrayList<String> ids) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        int companyId = cursor.getInt(cursor.getColumnIndex("company_id"));
        String companyIdentifier = cursor.getString(cursor.getColumnIndex("company_identifier"));
        int buyCompanyId = cursor.getInt(cursor.getColumnIndex("buy_company_id"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int memberId = cursor.getInt(cursor.getColumnIndex("member_id"));
        int goodsType = cursor.getInt(cursor.getColumnIndex("goods_type"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        double price = cursor.getDouble(cursor.getColumnIndex("price"));
        String author = cursor.getString(cursor.getColumnIndex("author"));
        String cover = cursor.getString(cursor.getColumnIndex("cover"));
        String category = cursor.getString(cursor.getColumnIndex("category_name"));
        long time = cursor.getLong(cursor.getColumnIndex("time"));
        long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
        long expirationTime = cursor.getLong(cursor.getColumnIndex("expiration_time"));
        int periodGoodsId = cursor.getInt(cursor.getColumnIndex("buy_record_period_goods_id"));

        BaseItem bi = loadBuyItems(md, td, id, type, ids);
        // The owned count is computed before the null check, so the content lookups run even for
        // rows that are then dropped.
        int progress = resolveOwnedCount(md, td, id, type);
        if (bi != null) {
            // The owned count overwrites the item's pageCount, so callers read the progress from
            // the item as well as from the task.
            bi.pageCount = progress;
            // pg may be null when no period goods row has this id; it is still passed to
            // PayFlow.isOrderValid and into the task.
            PeriodGoods pg = findPeriodGoods(md, periodGoodsId);
            boolean isValid = PayFlow.isOrderValid(pg);
            return new DownloadTask(id, identifier, companyId, companyIdentifier, buyCompanyId, type, memberId, goodsType, name, price, cover, author, category, progress, bi, time, startTime, expirationTime, pg, isValid);
        } else {
            return null;
        }
    }

    // type 1: book, otherwise series
    private int resolveOwnedCount(MainDatabase md, TertiaryDatabase td, int id, int type) {
        if (type == 1) {
            // For a book, the count is the start field of the page-size result that BookLauncher
            // loads from the tertiary database.
            return BookLauncher.getInstance().loadPageSize(td, id).start;
        } else {
            Series series = ContentDao.getInstance().loadSeries(md, td, id, false, false, null, true, -1);
            // For a series, the count is the first element of the progress array computed over the
            // loaded series.
            return BookShelfLoader.getInstance().computeProgress(series, -1)[0];
        }
    }

    // type 1: book, type 2: series
    private BaseItem loadBuyItems(MainDatabase md, TertiaryDatabase td, int id, int type, ArrayList<String> ids) {
        // Any type other than 1 or 2 yields null, and readOrderItem then drops the row.
        if (type == 1) {
            return ContentDao.getInstance().loadBookDetail(md, td, id, true, false, ids, true, false);
        } else if (type == 2) {
            return ContentDao.getInstance().loadSeries(md, td, id, true, false, ids, true, -1);
        }
        return null;
    }

    /**
     * Collects the distinct, non-empty book ids of every currently valid series purchase
     * (buy_record type 2) for the signed-in member.
     */
    public ArrayList<String> listSeriesBookIds(MainDatabase md) {
        StringBuilder ids = new StringBuilder();
        ArrayList<Integer> sids = queryActiveBuyRecordIds(md, 2);

        ArrayList<String> bids = new ArrayList<>();

        for (Integer id : sids) {
            // Each active buy record id is used as the series_id key here, so each valid series
            // purchase contributes all of its book rows.
            Cursor cursor = md.query("series", new String[]{"series_book_id"}, "series_id =?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String bid = cursor.getString(cursor.getColumnIndex("series_book_id"));
                    if (!TextUtils.isEmpty(bid)) {
                        // The contains check keeps only the first occurrence of a book shared by
                        // several series. The list lookup makes this quadratic in the number of
                        // books.
                        if (!bids.contains(bid)) {
                            bids.add(bid);
                            ids.append(bid);
                            ids.append(",");
                        }
                    }
                }
            }
            md.closeCursor(cursor);
        }

        if (ids.length() != 0) {
            // Drops the trailing separator. For example, books "12" and "15" build "12,15," which
            // becomes "12,15", and splitToList then returns ["12", "15"]. With no books, the
            // builder stays empty and the result is an empty list.
            ids.deleteCharAt(ids.length() - 1);
        }
        return splitToList(ids.toString());
    }

    /**
     * Null or empty input gives an empty list. Otherwise String.split is used, so trailing empty
     * pieces are dropped but empty pieces in the middle are kept, for example "a,,b" gives ["a",
     * "", "b"].
     */
    public ArrayList<String> splitToList(String s) {
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(s)) {
            Collections.addAll(list, s.split(","));
        }
        return list;
    }

    // period goods status 2: within start/expiration time, 1: before expiration time, 0: no time limit
    private ArrayList<Integer> queryActiveBuyRecordIds(MainDatabase md, int type) {
        ArrayList<Integer> ids = new ArrayList<>();
        // The clock is in seconds, so start_time and expiration_time are compared as seconds. For
        // example, at clock 1000 a status 2 record with start 900 and expiry 1100 passes the first
        // query.
        long clock = System.currentTimeMillis() / 1000;
        {
            String table = "buy_record AS br INNER JOIN period_goods AS pg ON br.buy_record_period_goods_id = pg.period_goods_id";
            String colid = "br.id";
            String colstatus = "pg.period_goods_status";
            String sql = "SELECT " + colid + " FROM " + table + " WHERE " +
                    "br.member_id =? AND br.type =? AND " + colstatus + " =?" + " AND " + "br.start_time <?" + " AND " + "br.expiration_time >?";
            String[] args = new String[]{String.valueOf(VVPApplication.instance.member.id), String.valueOf(type), String.valueOf(2), String.valueOf(clock), String.valueOf(clock)};
            Cursor cursor = md.rawQuery(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    ids.add(id);
                }
            }
            md.closeCursor(cursor);
        }
        {
            String table = "buy_record AS br INNER JOIN period_goods AS pg ON br.buy_record_period_goods_id = pg.period_goods_id";
            String colid = "br.id";
            String colstatus = "pg.period_goods_status";
            String sql = "SELECT " + colid + " FROM " + table + " WHERE " +
                    "br.member_id =? AND br.type =? AND " + colstatus + " =?" + " AND " + "br.expiration_time >?";
            String[] args = new String[]{String.valueOf(VVPApplication.instance.member.id), String.valueOf(type), String.valueOf(1), String.valueOf(clock)};
            Cursor cursor = md.rawQuery(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    ids.add(id);
                }
            }
            md.closeCursor(cursor);
        }
        {
            String table = "buy_record AS br INNER JOIN period_goods AS pg ON br.buy_record_period_goods_id = pg.period_goods_id";
            String colid = "br.id";
            String colstatus = "pg.period_goods_status";
            String sql = "SELECT " + colid + " FROM " + table + " WHERE " +
                    "br.member_id =? AND br.type =? AND " + colstatus + " =?";
            String[] args = new String[]{String.valueOf(VVPApplication.instance.member.id), String.valueOf(type), String.valueOf(0)};
            Cursor cursor = md.rawQuery(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    ids.add(id);
                }
            }
            md.closeCursor(cursor);
        }
        return ids;
    }

    /**
     * Upserts each task into buy_record, mapping the task's fields positionally onto the buy
     * record columns. The one ContentValues is reused, which is only correct because
     * fillBuyRecordValues clears it first.
     */
    public void saveBuyOrders(MainDatabase md, ArrayList<DownloadTask> result) {
        ContentValues values = new ContentValues();
        for (DownloadTask order : result) {
            fillBuyRecordValues(
                    values,
                    order.taskId, order.fileName, order.state,
                    order.url, order.progress, order.retryCount,
                    order.priority, order.errorCode, order.startTime,
                    order.createdTime, order.finishTime, order.localPath,
                    order.speed, order.token, order.md5,
                    order.extra, order.channelRef.id);

            // The existence key comes from the same task fields that filled id, type and period
            // goods above, so update and insert agree on which row is meant.
            saveBuyRecord(md, values, order.taskId, order.retryCount, order.priority, order.channelRef.id);
        }
    }

    /**
     * Records purchases reported in messages: each period goods marked bought (buyState 2) that
     * has no local buy record yet gets a new one. PayFlow.syncOrderState runs once at the end, and
     * only if at least one record was written.
     */
    void saveSeriesRecords(MainDatabase md, ArrayList<Message2> result, int memberId) {
        ContentValues values = new ContentValues();
        boolean syncOrder = false;
        for (Message2 m : result) {
            if (m.item != null) {
                // Category 1 items are cast to Section, and any other category to Series. An item
                // whose runtime class does not match its category would throw ClassCastException.
                boolean isBook = m.item.category == 1;
                String author = isBook ? ((Section) m.item).author : "";
                String coverName = isBook ? ((Section) m.item).summary : ((Series) m.item).summary;
                // Series records use -1 as goods type.
                int goodsType = isBook ? ((Section) m.item).columns : -1;
                for (PeriodGoods pgi : m.item.items) {
                    if (pgi.buyState == 2) {
                        // Status 1 from getPeriodGoodsStatus means the signed-in member has no buy
                        // record for this period goods yet. Already recorded purchases are
                        // skipped, so reprocessing the same messages adds nothing.
                        int status = getPeriodGoodsStatus(md, pgi.id);
                        if (status == 1) {
                            saveGoodsRecord(md, values, m.memberId, m, author, "", coverName, goodsType, pgi);
                            syncOrder = true;
                        }
                    }
                }
            }
        }
        if (syncOrder)
            PayFlow.syncOrderState(memberId);
    }

    /**
     * Upserts one period goods row, keyed by goods id together with item id and item type, so the
     * same goods id may exist for several items. The passed ContentValues is cleared and refilled,
     * so callers can reuse one object across calls.
     */
    public void savePeriodGoods(MainDatabase md, ContentValues values, PeriodGoods pg) {
        fillPeriodGoodsValues(values, pg);
        if (hasPeriodGoods(md, pg.id, pg.itemId, pg.itemType)) {
            md.update("period_goods", values, "period_goods_id =? AND period_goods_item_id =? AND period_goods_item_type =?",
                    new String[]{String.valueOf(pg.id), String.valueOf(pg.itemId), String.valueOf(pg.itemType)});
        } else {
            md.insert("period_goods", null, values);
        }
    }

    /**
     * Treats the list as the full current set for one item. All of that item's period goods are
     * first set disabled, then each listed entry is upserted with its own enable flag, so rows
     * missing from the list stay disabled. The item is taken from the first entry, so every entry
     * must belong to it. An empty list changes nothing, not even the disabling.
     */
    public void replacePeriodGoods(MainDatabase md, List<PeriodGoods> list) {
        if (!list.isEmpty()) {
            PeriodGoods pg = list.get(0);
            ContentValues values0 = new ContentValues();
            values0.put("period_goods_enable", 0);
            md.update("period_goods", values0, "period_goods_item_id =? AND period_goods_item_type =?", new String[]{String.valueOf(pg.itemId), String.valueOf(pg.itemType)});
            ContentValues values = new ContentValues();
            for (PeriodGoods goods : list)
                savePeriodGoods(md, values, goods);
        }
    }

    public boolean hasPaidAlipayOrder(MainDatabase md, int memberId) {
        // Before counting, every pay_status 1 row is deleted for all members, not just for
        // memberId.
        md.delete("alipay", "pay_status =?", new String[]{String.valueOf(1)});
        String selection = "member_id =? AND (pay_status =? OR pay_status =?)";
        String[] args = new String[]{String.valueOf(memberId),
                String.valueOf(3), String.valueOf(0)
        };
        Cursor cursor = md.query("alipay", new String[]{"id"},
                selection, args, null, null, null);
        int total = 0;
        if (cursor != null)
            total = cursor.getCount();
        md.closeCursor(cursor);
        // True when the member has at least one order with pay_status 3 or 0.
        return total != 0;
    }

    /**
     * Replaces any order matching id, type, period goods and member by deleting it and inserting
     * the new row. Calling it twice with the same order leaves a single row. periodGoods must be
     * non-null, because its id is read for both the key and the stored column.
     */
    public void saveAlipayOrder(MainDatabase md, AlipayOrder alipayOrder) {
        md.delete("alipay", "id =? AND type =? AND pay_order_period_goods_id =? AND member_id =?",

                new String[]{
                        String.valueOf(alipayOrder.id),
                        String.valueOf(alipayOrder.type),
                        String.valueOf(alipayOrder.periodGoods.id),
                        String.valueOf(alipayOrder.memberId)
                });
        ContentValues values = new ContentValues();
        values.put("id", alipayOrder.id);
        values.put("identifier", alipayOrder.identifier);
        values.put("type", alipayOrder.type);
        values.put("company_id", alipayOrder.companyId);
        values.put("company_identifier", alipayOrder.companyIdentifier);
        values.put("member_id", alipayOrder.memberId);
        values.put("pay_status", alipayOrder.payStatus);
        values.put("order_no", alipayOrder.orderNo);
        values.put("time", alipayOrder.time);
        values.put("name", alipayOrder.name);
        values.put("price", alipayOrder.price);
        values.put("pay_method", alipayOrder.payMethod);
        values.put("pay_order_period_goods_id", alipayOrder.periodGoods.id);
        // "id" is the null-column hack for SQLiteDatabase-style inserts. It only matters when
        // values is empty, which it never is here.
        md.insert("alipay", "id", values);
    }

    /**
     * Only pay_status changes; the row is found with the same four-column key that saveAlipayOrder
     * uses.
     */
    public void updateAlipayStatus(MainDatabase md, AlipayOrder alipayOrder, int status) {
        ContentValues values = new ContentValues();
        values.put("pay_status", status);
        md.update("alipay", values, "member_id =? AND id =? AND pay_order_period_goods_id =? AND type =?",
                new String[]{String.valueOf(alipayOrder.memberId), String.valueOf(alipayOrder.id), String.valueOf(alipayOrder.periodGoods.id), String.valueOf(alipayOrder.type)});
    }

    public void deleteAlipayOrder(MainDatabase md, int memberId, int itemId, int periodGoodsId, int type) {
        md.delete("alipay", "member_id =? AND id =? AND pay_order_period_goods_id =? AND type =?",
                new String[]{String.valueOf(memberId), String.valueOf(itemId), String.valueOf(periodGoodsId), String.valueOf(type)});
    }

    // 1: no buy record for the period goods, 2: bought
    public int getPeriodGoodsStatus(MainDatabase md, int periodGoodsId) {
        Cursor cursor = md.query("buy_record", new String[]{"buy_record_period_goods_id"},
                "buy_record_period_goods_id =? AND member_id =?",
                new String[]{String.valueOf(periodGoodsId), String.valueOf(VVPApplication.instance.member.id)}, null, null, null);

        // Defaults to 1, which also covers a null cursor, and becomes 2 once any matching row
        // exists.
        int status = 1;
        if (cursor != null)
            if (cursor.getCount() != 0) {
                status = 2;
            }
        md.closeCursor(cursor);
        return status;
    }

    public void deleteAlipayOrderFor(MainDatabase md, AlipayOrder order) {
        deleteAlipayOrder(md, order.memberId, order.id, order.periodGoods.id, order.type);
    }

    /**
     * Upserts the buy record for a completed order. The order's companyId fills both company_id
     * and buy_company_id.
     */
    public void saveBuyRecordForMember(MainDatabase md, AlipayOrder order) {
        ContentValues values = new ContentValues();
        fillAlipayOrderValues(values, order);
        if (hasBuyRecordFor(md, order)) {
            md.update("buy_record",
                    values,
                    "id =? AND type =? AND member_id =? AND buy_record_period_goods_id =? AND buy_company_id =?",
                    new String[]{String.valueOf(order.id), String.valueOf(order.type), String.valueOf(order.memberId), String.valueOf(order.periodGoods.id), String.valueOf(order.companyId)});
        } else {
            md.insert("buy_record", "id", values);
        }
    }

    /**
     * Does nothing when result.item is null. Otherwise the record belongs to the signed-in member
     * and the app's company, and the period goods id comes from result.item.
     */
    public void saveBuyRecordWithInfo(MainDatabase md, QrResult result, int goodsType, String author, String cover, String name, String category) {
        if (result.item != null) {
            ContentValues values = new ContentValues();
            fillBuyRecordValues(
                    values,
                    result.itemId, result.itemIdentifier, result.companyId,
                    result.companyIdentifier, VVPApplication.instance.appInfo.companyId, result.itemType,
                    VVPApplication.instance.member.id, goodsType, result.item.buyTime,
                    result.item.buyStartTime, result.item.buyExpirationTime, name,
                    -1, author, cover,
                    category, result.item.id);
            saveBuyRecord(md, values, result.itemId, result.itemType, VVPApplication.instance.member.id, result.item.id);
        }
    }

    private void fillAlipayOrderValues(ContentValues values, AlipayOrder order) {
        fillBuyRecordValues(
                values, order.id, order.identifier, order.companyId, order.companyIdentifier, order.companyId, order.type,
                order.memberId, order.goodsType, order.time, order.startTime, order.expirationTime, order.name,
                order.price, order.author, order.cover, order.category, order.periodGoods.id);
    }

    /**
     * Clears values, then writes only known fields. A -1 for buyCompanyId, price, time, start or
     * expiration time, or an empty or null string, leaves that column out. An update therefore
     * keeps the stored value, and an insert leaves it to the table's default. For example, time -1
     * with startTime 500 writes start_time 500 and no "time" key.
     */
    private void fillBuyRecordValues(ContentValues values,
                                     int id, String identifier, int companyId,
                                     String companyIdentifier, int buyCompanyId, int type,
                                     int memberId, int goodsType, long time,
                                     long startTime, long expirationTime, String name,
                                     double price, String author, String cover,
                                     String category, int periodGoodsId) {
        values.clear();
        values.put("id", id);
        values.put("identifier", identifier);
        values.put("company_id", companyId);
        values.put("company_identifier", companyIdentifier);
        if (buyCompanyId != -1) {
            values.put("buy_company_id", buyCompanyId);
        }
        values.put("type", type);
        values.put("member_id", memberId);
        values.put("goods_type", goodsType);
        if (!TextUtils.isEmpty(name))
            values.put("name", name);
        if (price != -1)
            values.put("price", price);
        if (!TextUtils.isEmpty(author))
            values.put("author", author);
        if (!TextUtils.isEmpty(cover))
            values.put("cover", cover);
        if (!TextUtils.isEmpty(category))
            values.put("category_name", category);
        if (time != -1)
            values.put("time", time);
        if (startTime != -1)
            values.put("start_time", startTime);
        if (expirationTime != -1)
            values.put("expiration_time", expirationTime);
        // The period goods id is always written, even when -1, because it is part of the record's
        // key in saveBuyRecord and hasBuyRecord.
        values.put("buy_record_period_goods_id", periodGoodsId);
    }

    /**
     * Upsert keyed by id, type, period goods id and member. The key arguments must match the
     * values already in the ContentValues, or an insert could create a row that the next existence
     * check never finds.
     */
    private void saveBuyRecord(MainDatabase md, ContentValues values, int id, int type, int memberId, int periodGoodsId) {
        if (hasBuyRecord(md, id, type, memberId, periodGoodsId)) {
            md.update("buy_record",
                    values,
                    "id =? AND type =? AND buy_record_period_goods_id =? AND member_id =?",
                    new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(periodGoodsId), String.valueOf(memberId)});
        } else {
            md.insert("buy_record", "id", values);
        }
    }

    /**
     * Maps the message item positionally onto the buy record fields: item type fills id and item
     * category fills type. The same pair is then used as the key in saveBuyRecord, so both stay
     * consistent.
     */
    private void saveGoodsRecord(MainDatabase md, ContentValues values, int memberId, Message2 m, String author, String category, String cover, int goodsType, PeriodGoods pgi) {
        fillBuyRecordValues(values,
                m.item.type, m.item.title, m.item.status,
                m.item.url, -1, m.item.category,
                m.memberId, goodsType, pgi.buyTime,
                pgi.buyStartTime, pgi.buyExpirationTime, m.item.cover,
                m.item.rating, author, cover,
                category, pgi.id);
        saveBuyRecord(md, values, m.item.type, m.item.category, memberId, pgi.id);
    }

    /**
     * Finds the first member row with member_type 2. When one exists, its bookshelf is copied to
     * memberId, then its buy records and payment orders are deleted. When none exists, nothing
     * changes.
     */
    public void removeMemberBuyRecords(MainDatabase md, int memberId) {
        int formalId = -1;
        Cursor cursor = md.query("member", new String[]{"member_id"}, "member_type =?", new String[]{String.valueOf(2)}, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            formalId = cursor.getInt(cursor.getColumnIndex("member_id"));
        }
        md.closeCursor(cursor);
        if (formalId != -1) {
            // The copy must come before the deletes, since it reads from the member whose data is
            // removed next.
            BookShelfDao.getInstance().copyShelf(md, formalId, memberId);
            md.delete("buy_record", "member_id =?", new String[]{String.valueOf(formalId)});
            deleteAlipayByMember(md, formalId);
        }
    }

    public void deleteAlipayByMember(MainDatabase md, int memberId) {
        md.delete("alipay", "member_id =?", new String[]{String.valueOf(memberId)});
    }

    /**
     * The bookId parameter is matched against the id column, which also holds series ids for type
     * 2 records.
     */
    private boolean hasBuyRecord(MainDatabase md, int bookId, int type, int memberId, int periodGoodsId) {
        Cursor cursor = md.query("buy_record", new String[]{"id"},
                "id =? AND "
                        + "type =? AND "
                        + "member_id =? AND "
                        + "buy_record_period_goods_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(type), String.valueOf(memberId), String.valueOf(periodGoodsId)}, null, null, null);
        boolean has = false;
        if (cursor != null)
            has = cursor.getCount() != 0;
        md.closeCursor(cursor);
        return has;
    }

    private boolean hasBuyRecordFor(MainDatabase md, AlipayOrder order) {
        return hasBuyRecord(md, order.id, order.type, order.memberId, order.periodGoods.id);
    }

    private boolean hasPeriodGoods(MainDatabase md, int goodsId, int itemId, int itemType) {
        Cursor cursor = md.query("period_goods", new String[]{"period_goods_id"},
                "period_goods_id =? AND period_goods_item_id =? AND period_goods_item_type =?",
                new String[]{String.valueOf(goodsId), String.valueOf(itemId), String.valueOf(itemType)}, null, null, null);
        int total = 0;
        if (cursor != null)
            total = cursor.getCount();
        md.closeCursor(cursor);
        return total != 0;
    }

    /**
     * Returns the given column of the matching buy record as a long, or 0 when no row matches. The
     * field name is used as a column name, not as a bound argument, so it must be a real
     * buy_record column.
     */
    public long getBuyRecordLong(MainDatabase md, int type, int id, int memberId, int periodGoodsId, String field) {
        Cursor cursor = md.query("buy_record", new String[]{field},
                "id =? AND "
                        + "type =? AND "
                        + "member_id =? AND "
                        + "buy_record_period_goods_id =?",
                new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(memberId), String.valueOf(periodGoodsId)}, null, null, null);
        long time = 0;
        if (cursor != null)
            if (cursor.moveToNext()) {
                time = cursor.getLong(cursor.getColumnIndex(field));
            }
        md.closeCursor(cursor);
        return time;
    }

    /**
     * Every row builds its PeriodGoods through readPeriodGoods, so each row also runs a buy_record
     * query for the signed-in member.
     */
    ArrayList<PeriodGoods> listPeriodGoodsByItem(MainDatabase md, int itemId, int itemType) {
        ArrayList<PeriodGoods> list = new ArrayList<>();
        Cursor cursor = md.query("period_goods", null,
                "period_goods_item_id =? AND period_goods_item_type =?",
                new String[]{String.valueOf(itemId), String.valueOf(itemType)}, null, null, null);
        if (cursor != null)
            while (cursor.moveToNext()) {
                list.add(readPeriodGoods(md, cursor));
            }
        md.closeCursor(cursor);
        return list;
    }

    /**
     * Returns null when no row has this id. When several item rows share the goods id, the loop
     * keeps the last row read.
     */
    private PeriodGoods findPeriodGoods(MainDatabase md, int periodGoodsId) {
        Cursor cursor = md.query("period_goods", null, "period_goods_id =?", new String[]{String.valueOf(periodGoodsId)}, null, null, null);
        PeriodGoods pg = null;
        if (cursor != null)
            while (cursor.moveToNext()) {
                pg = readPeriodGoods(md, cursor);
            }
        md.closeCursor(cursor);
        return pg;
    }

    /**
     * The discount and price columns are read even though fillPeriodGoodsValues may never have
     * written them. In that case Cursor.getDouble gives 0 for a null column under SQLite.
     */
    private PeriodGoods readPeriodGoods(MainDatabase md, Cursor cursor) {
        int goodsId = cursor.getInt(cursor.getColumnIndex("period_goods_id"));
        int goodsItemId = cursor.getInt(cursor.getColumnIndex("period_goods_item_id"));
        int goodsItemType = cursor.getInt(cursor.getColumnIndex("period_goods_item_type"));
        int goodsStatus = cursor.getInt(cursor.getColumnIndex("period_goods_status"));
        int goodsDays = cursor.getInt(cursor.getColumnIndex("period_goods_days"));
        long goodsStart = cursor.getLong(cursor.getColumnIndex("period_goods_start"));
        long goodsEnd = cursor.getLong(cursor.getColumnIndex("period_goods_end"));
        int goodsIsActive = cursor.getInt(cursor.getColumnIndex("period_goods_is_active"));
        long goodsDisStart = cursor.getLong(cursor.getColumnIndex("period_goods_discount_start"));
        long goodsDisEnd = cursor.getLong(cursor.getColumnIndex("period_goods_discount_end"));
        double goodsDisPrice = cursor.getDouble(cursor.getColumnIndex("period_goods_discount_price"));
        double goodsCurPrice = cursor.getDouble(cursor.getColumnIndex("period_goods_cur_price"));
        double goodsOriPrice = cursor.getDouble(cursor.getColumnIndex("period_goods_ori_price"));
        boolean enable = cursor.getInt(cursor.getColumnIndex("period_goods_enable")) == 1;
        // buy state 1 until a buy record is attached
        PeriodGoods pgi = new PeriodGoods(goodsId, goodsItemId, goodsItemType, goodsStatus, goodsDays, goodsStart, goodsEnd, goodsIsActive, goodsDisStart, goodsDisEnd, goodsDisPrice, goodsCurPrice, goodsOriPrice, 1, -1, -1, -1, enable);
        // Upgrades buyState to 2 and fills the buy times when the signed-in member has a buy
        // record for this goods.
        attachBuyTimes(md, pgi);
        return pgi;
    }

    /**
     * Clears values first, so a reused ContentValues never carries columns from the previous goods
     * into this one.
     */
    private void fillPeriodGoodsValues(ContentValues values, PeriodGoods pg) {
        values.clear();
        values.put("period_goods_id", pg.id);
        values.put("period_goods_item_id", pg.itemId);
        values.put("period_goods_item_type", pg.itemType);
        values.put("period_goods_status", pg.status);
        values.put("period_goods_start", pg.startTime);
        values.put("period_goods_end", pg.endTime);
        values.put("period_goods_is_active", pg.isActive);
        values.put("period_goods_enable", pg.enable);
        values.put("period_goods_days", pg.days);
        // a bought period (buy records) comes without prices (-1): the catalog's prices of the period stay
        if (pg.curPrice < 0) return;
        values.put("period_goods_cur_price", pg.curPrice);
        values.put("period_goods_ori_price", pg.oriPrice);
        values.put("period_goods_discount_start", pg.discountStart);
        values.put("period_goods_discount_end", pg.discountEnd);
        values.put("period_goods_discount_price", pg.discountPrice);
    }

    /**
     * Without a signed-in member, or without a matching record, the goods keep buyState 1 and buy
     * times of -1. When several records match, only the first row read is used.
     */
    private void attachBuyTimes(MainDatabase md, PeriodGoods pg) {
        if (VVPApplication.instance.member != null) {
            Cursor cursor = md.query("buy_record", new String[]{"time", "start_time", "expiration_time"},
                    "buy_record_period_goods_id =? AND "
                            + "member_id =?",
                    new String[]{String.valueOf(pg.id), String.valueOf(VVPApplication.instance.member.id)}, null, null, null);
            if (cursor != null)
                if (cursor.moveToNext()) {
                    pg.buyState = 2;
                    pg.buyTime = cursor.getLong(cursor.getColumnIndex("time"));
                    pg.buyStartTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                    pg.buyExpirationTime = cursor.getLong(cursor.getColumnIndex("expiration_time"));
                }
            md.closeCursor(cursor);
        }
    }
}
