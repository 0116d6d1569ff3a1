/*
 * Sizes the scan screen and turns scanned QR text into a QrResult that is then checked and
 * reported. parseQrCode splits on "//" and "?" and fills fields from key=value pieces.
 * handleQrEntity activates the code through ServiceWorker when a member is logged in and a code is
 * present, and otherwise calls runQrWorker. runQrWorker checks permission against the database on
 * the app executor and then calls processQrCode. processQrCode loads the book or series, may save
 * a purchase record and sync orders, and broadcasts "qr_worker_success" or "qr_worker_fail".
 * Failures carry a null entity and Integer.MIN_VALUE.
 */
package com.bravano.vvportal.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.helper2.ServiceWorker;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.QrResult;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.pay.PayFlow;

import java.io.Serializable;

public final class QrCodeHandler {

    /**
     * When the screen is shorter than the scan height, bottom bar, title bar and three hint
     * margins combined, the height shrinks. On a phone it becomes 38% of the screen, e.g. 1000 px
     * → 380. On a pad the screen height is divided by 2. Otherwise the scan_h dimension is
     * returned as is.
     */
    public static int computeScanHeight(int screenHeight) {
        Resources res = VVPApplication.instance.getResources();
        int scanH = res.getDimensionPixelSize(R.dimen.scan_h);
        int scanBot = res.getDimensionPixelSize(R.dimen.scan_bot_h);
        int hintMargin = res.getDimensionPixelSize(R.dimen.scan_hint_margin);
        int titleH = res.getDimensionPixelSize(R.dimen.title_bar_height);
        boolean isPad = res.getBoolean(R.bool.is_pad);
        float factor = isPad ? 2f : 0.38f;
        if (screenHeight < (scanH + scanBot + titleH + hintMargin * 3)) {
            return (int) (isPad ? screenHeight / factor : screenHeight * factor);
        }
        return scanH;
    }

    public static int centerOffset(int total, int size) {
        // Integer division, so odd differences round toward zero, e.g. (1081 - 500) / 2 = 290.
        return (total - size) / 2;
    }

    public static int centerOffsetWithMargin(int total, int size, int margin, int topStart) {
        // Centres size plus margin in the space below topStart. Example: total 1000, size 400,
        // margin 100, topStart 100 gives (1000 - 400 - 100 - 100) / 2 + 100 = 300.
        return (total - size - margin - topStart) / 2 + topStart;
    }

    public static android.graphics.Point getScreenSize(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        android.graphics.Point p = new android.graphics.Point();
        d.getSize(p);
        return p;
    }

    public static QrResult parseQrCode(String raw, int resultType) {
        QrResult entity = null;
        String[] sps = raw.split("//");
        if (sps.length == 2) {
            entity = new QrResult(resultType);
            String[] ps = sps[1].split("\\?");
            for (String p : ps) {
                applyQrParam(entity, p);
            }
        }
        return entity;
    }

    private static String getParamValue(String p) {
        // Returns everything after the first "=", so a value may itself contain "=".
        return p.substring(p.indexOf("=") + 1);
    }

    private static void handleNotLoggedIn() {
        // Broadcasts failure only when offline; when the network is up nothing is sent.
        if (!ApiClient.isNetworkAvailable()) broadcastFailure(null, Integer.MIN_VALUE);
    }

    /**
     * For itemType 1 the book section is loaded first. When checked, a purchase record is saved
     * using series fields for type 2 (summary from series.thumb, thumb from series.cover) and
     * section fields otherwise. Missing data falls back to -1 and "". The success broadcast
     * carries the section, which is null for types other than 1.
     */
    public static void processQrCode(MainDatabase md, TertiaryDatabase td, QrResult entity) {
        try {
            Section sec = null;
            if (entity.itemType == 1) {
                sec = ContentDao.getInstance().loadBookWithDetail(md, td, entity.itemId);
            }
            if (entity.checked) {
                int columns;
                String summary, author, thumb;
                if (entity.itemType == 2) {
                    columns = -1; summary = ""; author = ""; thumb = "";
                    Series series = ContentDao.getInstance().loadSeries(md, td, entity.itemId, true, true, null, false, 0);
                    if (series != null) { summary = series.thumb; thumb = series.cover; }
                } else {
                    columns = (sec != null ? sec.columns : -1);
                    summary = (sec != null ? sec.summary : "");
                    author  = (sec != null ? sec.author  : "");
                    thumb   = (sec != null ? sec.cover   : "");
                }
                PurchaseDao.getInstance().saveBuyRecordWithInfo(md, entity, columns, author, summary, thumb, "");
                // A null member throws here and ends in the failure broadcast below.
                PayFlow.syncOrderState(VVPApplication.instance.member.id);
            }
            broadcastSuccess(entity, sec);
        } catch (Exception e) {
            ErrorLogger.log(e);
            broadcastFailure(null, Integer.MIN_VALUE);
        }
    }

    public static void handleQrEntity(QrResult entity) {
        // Activation through ServiceWorker needs both a logged-in member and a non-empty code;
        // otherwise the worker runs with checked set to false.
        if (VVPApplication.instance.member == null || TextUtils.isEmpty(entity.text)) {
            runQrWorker(entity, false);
        } else {
            ServiceWorker.activateAsync(
                    entity.text,
                    VVPApplication.instance.member.id,
                    entity.itemId,
                    entity.itemType,
                    entity.companyId,
                    entity.companyIdentifier,
                    entity.itemIdentifier,
                    entity);
        }
    }

    public static void broadcastFailure(QrResult entity, int data) {
        // entity and data travel as the QR_ENTITY and QR_DATA extras; receivers of the success
        // broadcast read the same keys.
        Intent intent = new Intent("qr_worker_fail");
        intent.putExtra("QR_ENTITY", entity);
        intent.putExtra("QR_DATA", data);
        BroadcastHelper.sendBroadcast(intent);
    }

    private static void broadcastSuccess(QrResult entity, Serializable data) {
        Intent intent = new Intent("qr_worker_success");
        intent.putExtra("QR_ENTITY", entity);
        intent.putExtra("QR_DATA", data);
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * Pieces are matched by prefix. A number that fails to parse is logged, leaves that field
     * unchanged, and the remaining pieces are still applied. itemtype is normalized, e.g. 11 → 1,
     * and lessonid is stored as pageNo.
     */
    private static void applyQrParam(QrResult entity, String p) {
        try {
            if (p.startsWith("itemid=")) {
                entity.itemId = Integer.parseInt(getParamValue(p));
            } else if (p.startsWith("itemtype=")) {
                entity.itemType = ItemTypes.normalizeType(Integer.parseInt(getParamValue(p)));
            } else if (p.startsWith("itemidentifier=")) {
                entity.itemIdentifier = getParamValue(p);
            } else if (p.startsWith("compyid=")) {
                entity.companyId = Integer.parseInt(getParamValue(p));
            } else if (p.startsWith("compyidentifier=")) {
                entity.companyIdentifier = getParamValue(p);
            } else if (p.startsWith("opentype=")) {
                entity.openType = Integer.parseInt(getParamValue(p));
            } else if (p.startsWith("code=")) {
                entity.text = getParamValue(p);
            } else if (p.startsWith("lessonid=")) {
                entity.pageNo = Integer.parseInt(getParamValue(p));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void runQrWorker(QrResult entity, boolean checked) {
        // Stored on the entity before scheduling, so processQrCode reads it on the executor
        // thread.
        entity.checked = checked;
        // openType 3 or 4 skips the gate: processQrCode runs even when verifyItemPermission
        // returns false, although the check is still called.
        final boolean needPreCheck =
                entity.openType != 3 &&
                entity.openType != 4;
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase td = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                boolean ok = BookDataHelper.verifyItemPermission(
                        md,
                        entity.itemId,
                        entity.itemType,
                        entity.companyId,
                        entity.companyIdentifier,
                        entity.itemIdentifier,
                        entity,
                        true);
                if (needPreCheck && !ok) {
                    handleNotLoggedIn();
                } else {
                    processQrCode(md, td, entity);
                }
            } catch (Exception e) {
                // Unlike processQrCode, this path does not log the exception; both databases are
                // still released in finally.
                broadcastFailure(null, Integer.MIN_VALUE);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }
}
