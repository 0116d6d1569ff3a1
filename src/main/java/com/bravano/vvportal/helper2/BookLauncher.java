/*
 * Opens books and keeps the reading bookkeeping around them: it picks a viewer activity by book
 * type, posts player events, and stores progress, bookmarks, notes and statuses. Most write
 * methods hand their work to the application's executor, take the tertiary database (and sometimes
 * the main one) from its manager, and release it in a finally block, logging failures instead of
 * throwing them. One lazily created instance holds the pending media id, micro-lib id and type;
 * setPendingIds and launchBook record them, and clearCache uses them and then resets them to -1.
 * The last-open entry in AppPrefs is written by recordLastOpenTime and resetLastOpen and read by
 * resumeRecentBook.
 */
package com.bravano.vvportal.helper2;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.download.db.DownloadInfoDao;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.PageLayout;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.PageRange;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.multimedia.player.PlayerError;
import com.bravano.vvportal.multimedia.player.PlayerEvent;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.util.StatisticCacheUtil;
import com.bravano.vvportal.viewer.epub.model.EpubBookmark;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.pagination.EpubPagerHolder;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookLauncher {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile BookLauncher instance;

    /**
     * Together with microLibBookId and bookType, set by setPendingIds and read by clearCache; -1
     * in both ids means clearCache has nothing to clean.
     */
    private int mediaBookId;
    private int microLibBookId;
    private int bookType;

    private BookLauncher() {
    }

    /**
     * The first null check skips the lock once the instance exists, and the second check inside
     * the lock stops two racing threads from each building one.
     */
    public static BookLauncher getInstance() {
        if (instance == null) {
            synchronized (BookLauncher.class) {
                if (instance == null) {
                    instance = new BookLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * Draws into the given bitmap and returns that same bitmap, so the bitmap must be mutable for
     * a Canvas to draw on it. Keys found in itemIds are painted red and all others yellow, and a
     * null itemIds makes every area yellow.
     */
    public Bitmap drawHighlights(Bitmap bitmap, RectF displayRect, HashMap<Integer, RectF> highlightArea,
                                 ArrayList<Integer> itemIds) {
        // A single width ratio scales both axes, so height is assumed to scale like width. For
        // example, a 1200 px bitmap shown in a 600 px rect gives 2.0, and a highlight at left 10,
        // top 20 is drawn at 20, 40.
        double widthScale = bitmap.getWidth() / displayRect.width();
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (Map.Entry<Integer, RectF> en : highlightArea.entrySet()) {
            RectF highlightRectF = en.getValue();
            paint.setColor(itemIds == null || !itemIds.contains(en.getKey()) ? Color.YELLOW : Color.RED);
            // Set after setColor, because setColor also replaces alpha; 138 of 255 leaves the page
            // readable under the highlight.
            paint.setAlpha(138);
            int left = (int) (highlightRectF.left * widthScale);
            int top = (int) (highlightRectF.top * widthScale);
            int right = (int) (highlightRectF.right * widthScale);
            int bottom = (int) (highlightRectF.bottom * widthScale);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        return bitmap;
    }

    /**
     * The caller owns tertiaryDB, and it is not released here.
     */
    public PageRange loadPageSize(TertiaryDatabase tertiaryDB, int bookId) {
        // Null means no member is signed in; (0, 0) means the member has no download record for
        // this book.
        if (VVPApplication.instance.member == null) return null;

        DownloadInfo downloadInfo = DownloadInfoDao.getInstance()
                .queryRecord(tertiaryDB, bookId, VVPApplication.instance.member.id);
        if (downloadInfo != null) {
            return new PageRange(downloadInfo.progress, downloadInfo.endPage);
        } else {
            return new PageRange(0, 0);
        }
    }

    public void deleteBookAsync(final int bookId) {
        // The path is built on the calling thread, and only the recursive delete runs on the
        // executor.
        final File file = new File(CacheFileUtils.getBookDir(), String.valueOf(bookId));
        VVPApplication.instance.executor.execute(() -> {
            try {
                CacheFileUtils.deleteRecursively(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The acquire and release calls on the tertiary manager must stay paired in every executor
     * task, which is why release sits in finally and still runs when the DAO throws.
     */
    public void updateReadStatus(final int bookId, final int bookStatus) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                ContentDao2.getInstance().updateBookStatus(tertiaryDB, bookId, bookStatus);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    public void saveReadingProgress(final int bookId, final int page, final float progressRaw, final int progressAbs,
                                    final boolean fitWidth, final String spineId, final long timestamp, final boolean allowSync) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                // Works as an upsert: a null or empty result means no compute record exists yet,
                // so one is inserted; otherwise the existing one is updated with the same fields.
                String recentSpineId = ContentDao2.getInstance().queryComputeResult(tertiaryDB, bookId, page, progressRaw, progressAbs, fitWidth);
                if (recentSpineId == null || recentSpineId.isEmpty()) {
                    ContentDao2.getInstance().saveComputeRecord(tertiaryDB, bookId, page, progressRaw, progressAbs, fitWidth, spineId,
                            timestamp);
                } else {
                    ContentDao2.getInstance().updateComputeRecord(tertiaryDB, bookId, page, progressRaw, progressAbs, fitWidth, spineId,
                            timestamp);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Passing -1 for both ids marks that no book is pending for clearCache.
     */
    public void setPendingIds(int mediaBookId, int microLibBookId, int bookType) {
        this.mediaBookId = mediaBookId;
        this.microLibBookId = microLibBookId;
        this.bookType = bookType;
    }

    public void saveLastPosition(final int bookId, final int page, final int offsetY,
                                 final float progress, final long now) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                // Deletes before saving, so a book and page keep a single read record instead of
                // collecting duplicates.
                ContentDao2.getInstance().deleteEpubReadRecord(tertiaryDB, bookId, page);
                ContentDao2.getInstance().saveReadRecord(tertiaryDB, bookId, page, offsetY, progress, now);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Package-private. It acquires both databases and releases both in finally. The read record is
     * replaced, with delete then save, before the book status is written to the main database.
     */
    void syncBookState(final int bookId, final int page, final int offsetY,
                       final int totalPage, final long now, int bookStatus) {

        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                ContentDao2.getInstance().deleteReadRecordAt(tertiaryDB, bookId, page, offsetY);
                ContentDao2.getInstance().saveCourseReadRecord(tertiaryDB, bookId, page, offsetY, totalPage, now);
                DatabaseTasks.updateRecord(mainDB, bookId, bookStatus);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    public void syncMarks(final int bookId, final int currPage, final boolean fitWidth,
                          final int currOffsetY, final int screenHeightPx, final boolean hasStatisticCache) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                // The result is read by position as four lists: indices 0 to 2 hold ids for the
                // current page, and index 3 holds the pages whose media files are queried next.
                ArrayList<ArrayList<Integer>> list = PageLayout.groupPagesForThumbs(bookId, currPage, fitWidth, screenHeightPx);

                ArrayList<Integer> currPageHighlightIdList = list.get(0);
                ArrayList<Integer> turningPageIdList = list.get(1);
                ArrayList<Integer> currPageNoteIdList = list.get(2);
                ArrayList<Integer> sameVideoPageList = list.get(3);
                ArrayList<MediaPlayInfo> mediaPlayInfos = ContentDao2.getInstance().queryPageMediaFiles(tertiaryDB, bookId, sameVideoPageList);

                // Page links are only updated when at least one of the four collections is
                // non-empty. If all are empty (0+0+0+0), nothing is pushed.
                if (currPageHighlightIdList.size() + turningPageIdList.size() + currPageNoteIdList.size() + mediaPlayInfos.size() > 0) {
                    PageLoadManager.getInstance().updatePageLinks(bookId, currOffsetY, hasStatisticCache, currPageHighlightIdList,
                            turningPageIdList, currPageNoteIdList, mediaPlayInfos);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }

        });
    }

    public void saveNote(final int bookId, final String vvNoteContent) {
        VVPApplication.instance.executor.execute(() -> {
                    TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                    try {
                        // Deletes and then inserts for the same bookId, so each call replaces the
                        // stored content for the book.
                        ContentDao2.getInstance().deleteEpubFont(tertiaryDB, bookId);
                        ContentDao2.getInstance().insertEpubFont(tertiaryDB, bookId, vvNoteContent);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        TertiaryDatabaseManager.getInstance().release();
                    }
                }
        );
    }

    /** 上次有阅读记录需要打开 */
    public void resumeRecentBook(Activity act) {
        // The stored array holds book id, item type and last-open time in whole seconds, the
        // format written by recordLastOpenTime.
        int[] last = AppPrefs.getLastOpenBook();
        if (last != null) {
            final int bookId = last[0];
            final int itemType = last[1];
            final int lastTime = last[2];
            final int now = (int) (System.currentTimeMillis() / 1000);
            // 86400 seconds is 24 hours. For example, lastTime 1000 and now 50000 differ by 49000,
            // which is under the limit, so the book opens. The -1 values written by resetLastOpen
            // stop it.
            final int OPEN_MAX_INTERVAL = 86400;

            if (bookId != -1 && itemType != -1 && (now - lastTime) < OPEN_MAX_INTERVAL) {
                openBook(act, bookId, itemType);
            }
        }
    }

    /** 打开一本书 */
    public void openBook(Activity act, int bookId, int bookType) {
        // Books of type eleven are first loaded from the database in the background; every other
        // type needs a signed-in member and opens straight away.
        if (ItemTypes.isTypeEleven(bookType)) {
            loadAndOpenBook(act, bookId);
        } else {
            if (VVPApplication.instance.member == null) return;
            postPlayerEvent(bookId, bookType);
            Intent intent = createBookIntent(act, bookType);
            // isOpenAtChapter is false here, so no chapter record is written.
            startBookIntent(act, intent, bookId, bookType, false, 0, "", "");
        }
    }

    /** 打开一本书 */
    public void openBookAt(Activity act, int bookId, int bookType, int catalogId, String catalogIdf, String catalogCustomCode) {
        if (ItemTypes.isTypeEleven(bookType)) {
            loadAndOpenBook(act, bookId);
        } else {
            if (VVPApplication.instance.member == null) return;
            postPlayerEvent(bookId, bookType);
            Intent intent = createBookIntent(act, bookType);
            startBookIntent(act, intent, bookId, bookType, true, catalogId, catalogIdf, catalogCustomCode);
        }
    }

    /** 打开一本书的指定课程 */
    public void openBookLesson(Activity act, int bookId,int catalogId, String catalogIdf, String catalogCustomCode, int bookType, final int lessonId, boolean isMediaMarksList) {
        if (ItemTypes.isTypeEleven(bookType)) {
            loadAndOpenBook(act, bookId);
        } else {
            if (VVPApplication.instance.member == null) return;
            postPlayerEvent(bookId, bookType);
            Intent intent = createBookIntent(act, bookType);
            // These lesson extras are added before startBookIntent so the viewer receives them
            // with the book id and type.
            intent.putExtra("KEY_BOOK_LESSON_ID", lessonId);
            intent.putExtra("KEY_OPEN_MEDIA_PLAYLIST", isMediaMarksList);
            startBookIntent(act, intent, bookId, bookType, true, catalogId, catalogIdf, catalogCustomCode);
        }
    }

    /**
     * The Completable's Disposable is not kept, which is what the lint suppression covers.
     * Failures inside the emitter are logged and not passed downstream.
     */
    @SuppressLint("CheckResult")
    private void loadAndOpenBook(Activity act, int bookId) {
        // Checked here, before any work, because launchBook ends in startBookIntent, which reads
        // the member id.
        if (VVPApplication.instance.member == null) return;

        Completable
                .create(emitter -> {
                    MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
                    TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                    try {
                        // When loaded, the section's columns, title, status, url and cover are
                        // handed to launchBook as its type, idf, catalog id, catalog idf and
                        // custom code. A null section opens nothing.
                        Section bookSec = ContentDao.getInstance().loadBookById(mainDB, tertiaryDB, bookId);
                        if (bookSec != null) {
                            launchBook(act, bookId, bookSec.columns, bookSec.title, bookSec.status, bookSec.url, bookSec.cover);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    } finally {
                        MainDatabaseManager.getInstance().release();
                        TertiaryDatabaseManager.getInstance().release();
                    }

                })
                .subscribeOn((Schedulers.io()))
                .subscribe(() -> {
                }, ErrorLogger::log);
    }

    /**
     * Marks the book opened and records it as the pending media book with no micro-lib id, so a
     * later clearCache works on it.
     */
    private void launchBook(Activity act, int bookId, int bookType, String bookIdf, int catalogId, String catalogIdf, String catalogCustomCode) {
        VVPApplication.setBookOpened(bookId, true);
        setPendingIds(bookId, -1, bookType);
        postPlayerEvent(bookId, bookType);
        // The intent class still depends on bookType, so it may be either MicroLibActivity or
        // ViewerLoadingActivity.
        Intent pdf = createBookIntent(act, bookType);

        pdf.putExtra("KEY_MICRO_LIB_BOOK_ID", bookId);
        pdf.putExtra("KEY_MICRO_LIB_BOOK_IDF", bookIdf);
        pdf.putExtra("KEY_MICRO_LIB_BOOK_CID", catalogId);
        pdf.putExtra("KEY_MICRO_LIB_BOOK_CIDF", catalogIdf);
        pdf.putExtra("KEY_MICRO_LIB_BOOK_NAME", catalogCustomCode);

        startBookIntent(act, pdf, bookId, bookType, true, catalogId, catalogIdf, catalogCustomCode);
    }

    /**
     * When isOpenAtChapter is true, the member must be non-null, since its id is read after the
     * activity starts; every caller checks this first.
     */
    private void startBookIntent(Activity act, Intent intent, int bookId, int bookType, boolean isOpenAtChapter,
                                 int catalogId, String catalogIdf, String catalogCustomCode) {
        intent.putExtra("KEY_BOOK_ID", bookId);
        intent.putExtra("KEY_BOOK_TYPE", bookType);
        act.startActivity(intent);
        if (isOpenAtChapter)
            DatabaseTasks.insertAndSync(VVPApplication.instance.member.id, bookId, 1,
                    catalogId, catalogIdf, catalogCustomCode, null);
    }

    /**
     * Type eleven goes to MicroLibActivity with IS_PURE false; every other type goes to
     * ViewerLoadingActivity.
     */
    private Intent createBookIntent(Activity act, int bookType) {
        return ItemTypes.isTypeEleven(bookType) ?
                new Intent(act, MicroLibActivity.class).putExtra("IS_PURE", false)
                : new Intent(act, ViewerLoadingActivity.class);
    }

    /**
     * The opened flag and pending-book state are reset right away on the calling thread, and only
     * the launch is posted to the UI thread. A null intent still resets the state but starts
     * nothing.
     */
    public void startActivityWithTransition(Activity act, Intent intent, int bookId) {
        VVPApplication.setBookOpened(bookId, true);
        VVPApplication.instance.pendingBookId = -1;
        VVPApplication.instance.pendingBookRequested = false;
        act.runOnUiThread(() -> {
            if (intent != null) {
                // Scene transition animations exist only from API 21, so older devices get a plain
                // start.
                if (Build.VERSION.SDK_INT >= 21) {

                    act.startActivity(intent, ActivityOptions
                            .makeSceneTransitionAnimation(act)
                            .toBundle()
                    );
                } else {
                    act.startActivity(intent);
                }
            }
        });
    }

    /**
     * Kind 1 means the owner is a single section. Any other kind casts the owner to Series and
     * deletes data for each book in it. An exception stops the loop at that book, and the error is
     * logged.
     */
    public void removeBookRecord(TertiaryDatabase tertiaryDB, ItemRecord ir) {
        try {
            if (ir.kind == 1) {
                ContentDao2.getInstance().deleteBookAllDataWithAudio(tertiaryDB, ir.owner.type);
            } else {
                Series series = (Series) ir.owner;
                ArrayList<Section> bookList = series.bookList;
                for (Section book : bookList) {
                    ContentDao2.getInstance().deleteBookAllDataWithAudio(tertiaryDB, book.type);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Uses the same kind dispatch as removeBookRecord, but no exception is caught here, so a
     * failed cast or stop reaches the caller.
     */
    public void stopMediaForBook(ItemRecord ir) {
        if (ir.kind == 1) {
            MultimediaService.stopBook(ir.owner.type);
        } else {
            Series series = (Series) ir.owner;
            ArrayList<Section> bookList = series.bookList;
            for (Section book : bookList) {
                MultimediaService.stopBook(book.type);
            }
        }
    }

    public void deleteBookFilesLocked(ItemRecord ir, boolean lock) {
        if (lock) {
            // Holding PageLoadManager's lock keeps these deletions from overlapping any code that
            // synchronizes on the same object.
            synchronized (PageLoadManager.getInstance().getLock()) {
                deleteBookFiles(ir);
            }
        } else {
            deleteBookFiles(ir);
        }
    }

    private void deleteBookFiles(ItemRecord ir) {
        try {
            if (ir.kind == 1) {
                StatisticCacheUtil.clearBookFiles(ir.owner.type);
            } else {
                Series series = (Series) ir.owner;
                ArrayList<Section> bookList = series.bookList;
                // An exception on one book skips the books after it in the series, because the try
                // wraps the whole loop.
                for (int i = 0; i < bookList.size(); i++) {
                    StatisticCacheUtil.clearBookFiles(bookList.get(i).type);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void deleteEpubBookmark(final EpubPageData data, final int bookId, final int memberId) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                ContentDao2.getInstance().deleteEpubBookmark(tertiaryDB, bookId, data, memberId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * The bookmark is read and its text replaced on the executor thread, so the caller's list
     * object changes later, not when this method returns. An index out of range throws there, and
     * the exception is logged.
     */
    public void updateEpubChapter(final ArrayList<EpubBookmark> bookmarks, final int index, final int page, final EpubPagerHolder pagerHolder,
                                  final int bookId, final int memberId) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                EpubBookmark bookmark = bookmarks.get(index);
                if (bookmark != null) {
                    bookmark.text = pagerHolder.getPageText(page);
                    ContentDao2.getInstance().saveEpubBookmark(tertiaryDB, bookId, bookmark, memberId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Like updateEpubChapter, but the text comes from the caller instead of the pager holder.
     */
    public void updateEpubText(final ArrayList<EpubBookmark> bookmarks, final int index, final String pageText, final int bookId, final int memberId) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                EpubBookmark bookmark = bookmarks.get(index);
                if (bookmark != null) {
                    bookmark.text = pageText;
                    ContentDao2.getInstance().saveEpubBookmark(tertiaryDB, bookId, bookmark, memberId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    public void clearCache() {
        // Returns early when nothing is pending, for example on a second call, because the method
        // ends by resetting both ids to -1.
        if (microLibBookId == -1 && mediaBookId == -1) return;

        // For types four and thirteen, downloads resume for the micro-lib book and the media
        // book's directory is deleted. Any other type except one stops PDFMediaService and resumes
        // the media book's download. Type one does neither.
        if (ItemTypes.isTypeFour(bookType) || ItemTypes.isTypeThirteen(bookType)) {
            if (microLibBookId != -1)
                DownloadDispatcher.resumeDownload(microLibBookId);

            if (mediaBookId != -1)
                deleteBookAsync(mediaBookId);
        } else if (!ItemTypes.isTypeOne(bookType)) {
            VVPApplication.instance.stopService(new Intent(VVPApplication.instance, PDFMediaService.class));
            DownloadDispatcher.resumeDownload(mediaBookId);
        }
        // The whole app cache directory is deleted in the background on every call that gets past
        // the early return, whatever the book type.
        deleteFileAsync(VVPApplication.instance.getCacheDir().getAbsolutePath());
        VVPApplication.instance.releaseBookResources();
        BroadcastHelper.reset();
        resetLastOpen();
        // Clearing the pending ids last means a repeated call stops at the first check.
        setPendingIds(-1, -1, -1);
    }

    public void deleteFileAsync(final String path) {
        VVPApplication.instance.executor.execute(() -> {
            try {
                CacheFileUtils.deleteRecursively(new File(path));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    /**
     * The time is stored in whole seconds as an int, matching the arithmetic in resumeRecentBook.
     */
    public void recordLastOpenTime(int bookId, int bookType) {
        AppPrefs.saveLastOpenBook(bookId, bookType, (int) (System.currentTimeMillis() / 1000));
    }

    public void addPageBookmark(final int page, final int bookId, final int memberId) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                ContentDao2.getInstance().saveBookmark(tertiaryDB, bookId, page, memberId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * The pending id is cleared before opening, so a repeated call does not open the same book
     * twice. Only ids above zero open, always as type 1.
     */
    public void openPendingBook(Activity act) {
        int bookId = VVPApplication.instance.pendingBookId;
        VVPApplication.instance.pendingBookId = -1;
        if (bookId > 0) openBook(act, bookId, 1);
    }

    public void resetLastOpen() {
        // The -1 id and type make resumeRecentBook skip reopening, whatever the timestamp.
        AppPrefs.saveLastOpenBook(-1, -1, (int) (System.currentTimeMillis() / 1000));
    }

    public void clearTempDir() {
        final File tempDir = CacheFileUtils.getTempDir();
        VVPApplication.instance.executor.execute(() -> {
            try {
                CacheFileUtils.deleteRecursively(tempDir);
            } catch (Exception e) {
                // Failures are printed rather than sent to ErrorLogger, as in deleteBookAsync.
                e.printStackTrace();
            }
        });
    }

    public void deletePageBookmark(final int page, final int bookId, final int memberId) {
        VVPApplication.instance.executor.execute(() -> {
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                ContentDao2.getInstance().deleteBookmark(tertiaryDB, bookId, page, memberId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Types four and thirteen compare against the book the multimedia service is playing: no
     * current book posts nothing, a different book posts PlayerError, and the same book posts
     * PlayerEvent. All other types always post PlayerError.
     */
    private void postPlayerEvent(int bookId, int bookType) {
        if (ItemTypes.isTypeFour(bookType) || ItemTypes.isTypeThirteen(bookType)) {
            Section channelSec = MultimediaService.getCurrentBook();
            if (channelSec == null) return;

            if (channelSec.type != bookId) {
                EventBus.getDefault().post(new PlayerError());
            } else {
                EventBus.getDefault().post(new PlayerEvent());
            }
        } else {
            EventBus.getDefault().post(new PlayerError());
        }
    }
}
