/*
 * Loads a book's metadata from the server, stores it in the main and tertiary databases and, for
 * some item types, fetches more resources before PageLoadManager opens the page. loadBook gates on
 * canLoadBook and requests the book. It then parses the reply on a worker thread. The parser
 * builds a file path from the company and book identifiers, saves the section, and dispatches by
 * priority to the PDF, EPUB or media-book loaders. Worker tasks take both database handles from
 * their managers and release them in finally. Failures route to onBookLoadFailed, which shows an
 * error and forces the page open.
 */
package com.bravano.vvportal.net;

import io.reactivex.functions.Consumer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.database.PurchaseDao;
import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.helper.ZipUtil;
import com.bravano.vvportal.loading.LoadingScreen;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.http.HttpApi;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.model.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.model.BgmInfo;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.BookLink;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.questionbank.database.AnswerDao;
import com.bravano.vvportal.viewer.questionbank.database.MemberAnswerDao;
import com.bravano.vvportal.viewer.questionbank.database.QuestionDao;
import com.bravano.vvportal.viewer.questionbank.data.model.AnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a lazily created singleton, but only refreshBook is an instance method. Every other entry
 * point is static and needs no instance.
 */
public class BookLoader {

    /**
     * The field is volatile so the double-checked locking in getInstance cannot hand another
     * thread a reference to a partly constructed object.
     */
    private static volatile BookLoader instance = null;

    private BookLoader() {}

    /**
     * Double-checked locking: the outer check avoids taking the class lock once the instance
     * exists. The inner check stops two threads that both saw null from creating two instances.
     */
    public static BookLoader getInstance() {
        if (instance == null) {
            synchronized (BookLoader.class) {
                if (instance == null) {
                    instance = new BookLoader();
                }
            }
        }
        return instance;
    }

    /**
     * When needDecrypt is true, the path is first passed through ImageUtils.decryptToDecodeFile
     * and the returned file is read. Otherwise the path is read directly. An IOException
     * propagates to readBookFiles and on to unzipAndParseBook, which logs it and calls
     * reloadBookAsync.
     */
    private static String readFileContent(String filePath, boolean needDecrypt) throws IOException {
        File source = needDecrypt
                ? ImageUtils.decryptToDecodeFile(filePath)
                : new File(filePath);
        return ImageUtils.readTextFile(source);
    }

    // ========== Common book handling ==========

    private static void updateBookState(MainDatabase mainDb, TertiaryDatabase tertiaryDb, DownloadInfo info, long newTime) {
        // Every success branch calls this with the book's update time: the PDF path with no media
        // file, saveBookResources, the EPUB callback and loadEpubBookData.
        PageLoadManager.getInstance().updatePageProgress(mainDb, tertiaryDb, info, newTime);
    }

    /**
     * Reads the fields shared by the PDF and EPUB loaders. Dispatch needs a book_parse_file_name
     * object. Without it the load fails. parseBookResponse calls this only when the priority is
     * type zero or one, so one of the two branches is taken whenever the object exists.
     */
    private static void dispatchBookByType(MainDatabase mainDb, TertiaryDatabase tertiaryDb, DownloadInfo info,
                                           JSONObject bookJson, int bookId, int bookType, long bookSize,
                                           int bookTrial, long bookUpdateTime, int bookPage, String bookFileUrl) {
        // optInt yields 0 when a key is absent or not numeric, so missing display settings reach
        // BookInfo as 0 rather than throwing.
        int bookDisplay = bookJson.optInt("book_display");
        int bookMenuVisible = bookJson.optInt("book_menu_visible");
        JSONObject parseFileJson = bookJson.optJSONObject("book_parse_file_name");
        int bookQuestionFontSize = bookJson.optInt("book_question_font_size");

        if (parseFileJson != null) {
            if (ItemTypes.isTypeZero(info.priority)) {
                loadPdfBook(mainDb, tertiaryDb, info, bookJson, bookId, bookType, bookSize, bookTrial, bookUpdateTime, bookPage, bookFileUrl, bookDisplay, bookMenuVisible, parseFileJson, bookQuestionFontSize);
            } else if (ItemTypes.isTypeOne(info.priority)) {
                loadEpubBook(mainDb, tertiaryDb, info, bookId, bookType, bookSize, bookTrial, bookUpdateTime, bookFileUrl, bookDisplay, bookMenuVisible, parseFileJson, bookQuestionFontSize);
            }
        } else {
            onBookLoadFailed(mainDb, tertiaryDb, info.bookId, info.orientation);
        }
    }

    /**
     * Common failure exit. It shows the loading error for the book id, then asks PageLoadManager
     * to open the page forcibly with the given orientation.
     */
    private static void onBookLoadFailed(MainDatabase barMainDatabase, TertiaryDatabase tertiaryDb, int bookId, int bookOrientation) {
        LoadingScreen.showError(bookId);
        PageLoadManager.getInstance().openPageForced(barMainDatabase, tertiaryDb, bookId, bookOrientation);
    }

    // ========== PDF book ==========

    private static void loadPdfBook(MainDatabase mainDb, TertiaryDatabase tertiaryDb, DownloadInfo info, JSONObject bookJson,
                                    int bookId, int bookType, long bookSize, int bookTrial, long bookUpdateTime,
                                    int bookPage, String bookFileUrl, int bookDisplay, int bookMenuVisible,
                                    JSONObject parseFileJson, int bookQuestionFontSize) {

        // Layout and background-music settings come from bookJson, and file names come from
        // parseFileJson. Each URL is bookFileUrl plus "/" plus a name. For example,
        // "files/c1/pdf/b9" with font_nm "f.ttf" gives "files/c1/pdf/b9/f.ttf". A missing name
        // becomes "", leaving a trailing slash.
        int bookWidth = bookJson.optInt("book_width");
        int bookHeight = bookJson.optInt("book_height");
        int bookBgm = bookJson.optInt("book_bgm");
        String bookBgmStart = bookJson.optString("book_bgm_start");
        String bookBgmEnd = bookJson.optString("book_bgm_end");
        int bookBgmLoop = bookJson.optInt("book_bgm_loop");
        int bookPageBgmLoop = bookJson.optInt("book_page_bgm_loop");

        String filePasswordName = parseFileJson.optString("keya_nm");
        String mappingFileName = parseFileJson.optString("auth_mapping_nm");
        String pdfMappingName = parseFileJson.optString("pdf_mapping_nm");
        String trialPasswordFileName = parseFileJson.optString("trial_auth_keya_nm");
        String bookFileName = parseFileJson.optString("pdf_nm");
        String fontName = parseFileJson.optString("font_nm");
        String mediaFileName = parseFileJson.optString("media_nm");

        String bookFontUrl = bookFileUrl + "/" + fontName;
        String bookFilePasswordUrl = bookFileUrl + "/" + filePasswordName;
        String bookMediaUrl = bookFileUrl + "/" + mediaFileName;
        String bookFileDownloadUrl = bookFileUrl + "/" + bookFileName;

        // These four settings default explicitly to 0 when absent, which is also optInt's own
        // default.
        int bookOrientation = bookJson.optInt("book_orientation", 0);
        int bookTypeSetting = bookJson.optInt("book_type_setting", 0);
        int bookPageShowType = bookJson.optInt("book_page_show_type", 0);
        int pptPageShowType = bookJson.optInt("ppt_page_show_type", 0);

        // This relative auth-key endpoint is stored in the BookInfo row rather than requested
        // here.
        String bookApiAuthUrl = "/data/getAuthKey";

        // BookInfo takes thirty positional arguments. The order must match the constructor
        // exactly, because many adjacent arguments share a type and a swap still compiles. The two
        // zeros before the font size are passed as fixed values.
        BookInfo bookInfo = new BookInfo(bookId, bookPage, bookTrial, bookSize, bookWidth, bookHeight, bookBgm, bookBgmStart, bookBgmEnd, bookBgmLoop, bookPageBgmLoop, bookDisplay, bookMenuVisible, bookFontUrl, bookFileUrl, bookType, bookUpdateTime, bookFilePasswordUrl, bookFileDownloadUrl, trialPasswordFileName, pdfMappingName, bookApiAuthUrl, mappingFileName, bookOrientation, bookTypeSetting, bookPageShowType, pptPageShowType, 0, 0L, bookQuestionFontSize);

        // Chooses between two DAO writes. If the stored big-PDF URL for this book is non-empty,
        // updateBookInfo is used. Otherwise updateBookFull is used.
        String bookUrlCheck = ContentDao2.getInstance().queryBookBigPdfUrl(tertiaryDb, bookId);
        if (!TextUtils.isEmpty(bookUrlCheck)) {
            ContentDao2.getInstance().updateBookInfo(tertiaryDb, bookInfo);
        } else {
            ContentDao2.getInstance().updateBookFull(tertiaryDb, bookInfo);
        }

        // With a media_nm, the progress update moves into saveBookResources, which runs after the
        // zip is downloaded and parsed. The return keeps state from being updated before those
        // resources are stored. If canLoadBook is false at that point, downloadAndParseBook
        // returns and no update follows here.
        if (!TextUtils.isEmpty(mediaFileName)) {
            downloadAndParseBook(info, bookInfo, bookMediaUrl);
            return;
        }

        updateBookState(mainDb, tertiaryDb, info, bookInfo.bookUpdateTime);
    }

    /**
     * Downloads the book's resource zip and hands it to unzipAndParseBook. Every other outcome
     * goes to reloadBookAsync: a reply other than "OK", a stream error, a null bookInfo, or an
     * exception while starting the request. CheckResult is suppressed because the subscription's
     * disposable is not kept.
     */
    @SuppressLint("CheckResult")
    private static void downloadBookJson(BookInfo bookInfo, int bookId, String bookFileUrl, DownloadInfo downloadInfo) {
        try {
            if (bookInfo != null) {
                // The relative path is resolved against the application's file base URL. For
                // example, a media URL "files/c1/pdf/b9/m.zip" becomes fileBaseUrl +
                // "/files/c1/pdf/b9/m.zip". The local zip location is keyed by book id and that
                // full path.
                String jsonRemotePath = VVPApplication.instance.appInfo.fileBaseUrl + "/" + bookFileUrl;
                File localZip = CacheFileUtils.getZipFile(bookId, jsonRemotePath);

                HttpApi.postAsync(jsonRemotePath, localZip.getAbsolutePath())
                        .subscribe(success -> {
                            if (success.equals("OK")) {
                                unzipAndParseBook(bookInfo, bookId, bookFileUrl, downloadInfo, localZip);
                            } else {
                                reloadBookAsync(downloadInfo);
                            }
                        }, throwable -> {
                            ErrorLogger.log(throwable);
                            reloadBookAsync(downloadInfo);
                        });
            } else {
                reloadBookAsync(downloadInfo);
            }
        } catch (Exception e) {
            reloadBookAsync(downloadInfo);
        }
    }

    /**
     * Runs inside the download callback. The extraction folder is named from the last path segment
     * with dots replaced by underscores, so "files/c1/pdf/b9/m.zip" gives "m_zip". If there is no
     * slash, or the path ends in one, the whole string is used unchanged.
     */
    private static void unzipAndParseBook(BookInfo bookInfo, int bookId, String bookFileUrl, DownloadInfo downloadInfo, File localZip) {
        try {
            String folderName = bookFileUrl;
            int lastIndex = folderName.lastIndexOf("/");
            if (lastIndex != -1 && lastIndex < folderName.length() - 1) folderName = folderName.substring(lastIndex + 1).replace(".", "_");
            File destDir = CacheFileUtils.getBookFile(bookId, folderName);

            // extractZipAndRead returns the root folder that readBookFiles resolves the five text
            // files against.
            String[] fileContentArr = readBookFiles(ZipUtil.extractZipAndRead(localZip, destDir));

            // Both the folder and the zip are removed right after reading. Every later step works
            // on the in-memory strings, not on the files.
            CacheFileUtils.renameAndDelete(destDir);
            CacheFileUtils.renameAndDelete(localZip);

            // Errors while saving are handled inside saveBookResources, so the catch below covers
            // only download-side failures. Those are extraction, reading and cleanup.
            saveBookResources(bookInfo, downloadInfo, fileContentArr);
        } catch (Exception e) {
            ErrorLogger.log(e);
            reloadBookAsync(downloadInfo);
        }
    }

    /**
     * Returns the five files in a fixed slot order that saveBookResources depends on: link
     * settings, page BGM, menu, links and media. Only menu.txt and media.txt go through
     * decryption. Any file that cannot be read throws, and the whole load then falls back to
     * reloadBookAsync.
     */
    private static String[] readBookFiles(String parseJsonRootPath) throws IOException {
        String[] fileContentArr = new String[5];
        String[] parseArr = {"linkSetting.txt", "pageBgm.txt", "menu.txt", "link.txt", "media.txt"};
        String linkSettingPath = parseJsonRootPath + File.separator + parseArr[0];
        String pageBgmPath = parseJsonRootPath + File.separator + parseArr[1];
        String menuPath = parseJsonRootPath + File.separator + parseArr[2];
        String linkPath = parseJsonRootPath + File.separator + parseArr[3];
        String mediaPath = parseJsonRootPath + File.separator + parseArr[4];

        fileContentArr[0] = readFileContent(linkSettingPath, false);
        fileContentArr[1] = readFileContent(pageBgmPath, false);
        fileContentArr[2] = readFileContent(menuPath, true);
        fileContentArr[3] = readFileContent(linkPath, false);
        fileContentArr[4] = readFileContent(mediaPath, true);
        return fileContentArr;
    }

    /**
     * Runs on the download callback, after loadBook's worker has already returned and released its
     * handles. It therefore gets its own database handles and pairs each get with a release in
     * finally.
     */
    private static void saveBookResources(BookInfo bookInfo, DownloadInfo downloadInfo, String[] fileContent) {
        TertiaryDatabase tertiaryDb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        MainDatabase mainDb = MainDatabaseManager.getInstance().getMainDatabase();

        try {
            // Sections are written in this order, and each replaces the book's existing rows. If
            // one throws, the sections before it are already replaced and the later ones keep
            // their old data. onBookLoadFailed then runs.
            saveLinkSettings(tertiaryDb, fileContent[0], downloadInfo);
            saveBgmList(tertiaryDb, fileContent[1], downloadInfo);
            saveMenuList(tertiaryDb, fileContent[2], downloadInfo);
            saveLinkAndQuestionData(tertiaryDb, fileContent[3], downloadInfo);
            saveMediaList(tertiaryDb, fileContent[4], downloadInfo);

            // Progress is updated only after all five sections are stored without an exception.
            updateBookState(mainDb, tertiaryDb, downloadInfo, bookInfo.bookUpdateTime);
        } catch (Exception e) {
            onBookLoadFailed(mainDb, tertiaryDb, downloadInfo.bookId, downloadInfo.orientation);
            ErrorLogger.log(e);
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    /**
     * Public entry point. It returns at once when PageLoadManager says the page cannot be shown.
     * Otherwise it requests the book by id, save path and file URL. A network error goes straight
     * to reloadBookAsync.
     */
    public static void loadBook(final DownloadInfo downloadInfo) {

        if (!canLoadBook(downloadInfo)) return;

        ApiClient.requestBookInfoById(downloadInfo.bookId, downloadInfo.savePath, downloadInfo.fileUrl, new ResponseCallback() {
            @Override
            public void onSuccess(String jsonBody, Map<String, String> headers) {
                // Parsing and database work run on networkExecutor, and the handles are taken
                // inside the task so that they belong to this thread's unit of work.
                VVPApplication.instance.networkExecutor.execute(() -> {
                    MainDatabase mainDb = MainDatabaseManager.getInstance().getMainDatabase();
                    TertiaryDatabase tertiaryDb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

                    try {
                        // Any exception from parsing or saving ends in onBookLoadFailed, and the
                        // handles are still released by finally.
                        parseBookResponse(mainDb, tertiaryDb, jsonBody, downloadInfo, headers);
                    } catch (Exception e) {
                        onBookLoadFailed(mainDb, tertiaryDb, downloadInfo.bookId, downloadInfo.orientation);
                        ErrorLogger.log(e);
                    } finally {
                        MainDatabaseManager.getInstance().release();
                        TertiaryDatabaseManager.getInstance().release();
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                reloadBookAsync(downloadInfo);
            }
        });
    }

    /**
     * Decrypts the body using the response headers, parses it and checks the status. Only code 1
     * proceeds. Code 4012 sends a book_invalid broadcast first. Every path that does not return
     * early ends in onBookLoadFailed at the bottom.
     */
    private static void parseBookResponse(MainDatabase mainDb, TertiaryDatabase tertiaryDb, String jsonBody, DownloadInfo downloadInfo, Map<String, String> headers) throws IOException, JSONException {
        JSONObject decrypted = ApiResponseParser.parseJson(ApiResponseParser.decryptResponse(headers, jsonBody));
        int errorCode = ApiResponseParser.checkStatus(mainDb, decrypted, true);

        if (errorCode == 1) {
            JSONObject bookJson = decrypted.optJSONObject("book");
            if (bookJson != null) {
                int bookId = bookJson.optInt("book_id");
                int bookType = bookJson.optInt("book_type");
                long bookSize = bookJson.optLong("book_size");
                int bookTrial = bookJson.optInt("book_trial");
                // The update-time key depends on priority. Types zero and one read
                // book_bgm_update_time, and all others read update_time.
                long bookUpdateTime = bookJson.optLong(ItemTypes.isZeroOrOne(downloadInfo.priority) ? "book_bgm_update_time" : "update_time");
                int bookPage = bookJson.optInt("book_page");
                String companyIdentifier = bookJson.optString("company_identifier");
                String bookIdentifier = bookJson.optString("book_identifier");
                String bookFileUrl;

                // Builds the relative file folder from the two identifiers. For example, company
                // "c1" and book "b9" give "files/c1/pdf/b9" for type zero and "files/c1/epub/b9"
                // for type one. Types thirteen and eleven both map to the column folder, and any
                // other type maps to media.
                if (ItemTypes.isTypeZero(downloadInfo.priority)) {
                    bookFileUrl = String.format("files/%s/pdf/%s", companyIdentifier, bookIdentifier);
                } else if (ItemTypes.isTypeOne(downloadInfo.priority)) {
                    bookFileUrl = String.format("files/%s/epub/%s", companyIdentifier, bookIdentifier);
                } else if (ItemTypes.isTypeThirteen(downloadInfo.priority)) {
                    bookFileUrl = String.format("files/%s/column/%s", companyIdentifier, bookIdentifier);
                } else if (ItemTypes.isTypeEleven(downloadInfo.priority)) {
                    bookFileUrl = String.format("files/%s/column/%s", companyIdentifier, bookIdentifier);
                } else {
                    bookFileUrl = String.format("files/%s/media/%s", companyIdentifier, bookIdentifier);
                }

                // An unsupported type, a null book object or a null parsed section all skip to the
                // failure call.
                if (ItemTypes.isSupportedType(downloadInfo.priority)) {
                    Section section = ApiResponseParser.parseBook(mainDb, bookJson);
                    if (section != null) {
                        // The period goods and the book section are stored before any
                        // type-specific loading. Every supported path therefore has its section
                        // saved even if later loading fails.
                        PurchaseDao.getInstance().replacePeriodGoods(mainDb, section.items);
                        ContentDao.getInstance().saveBook(mainDb, tertiaryDb, section);

                        if (ItemTypes.isZeroOrOne(downloadInfo.priority)) {
                            dispatchBookByType(mainDb, tertiaryDb, downloadInfo, bookJson, bookId, bookType, bookSize, bookTrial, bookUpdateTime, bookPage, bookFileUrl);
                            return;
                        }
                        // Types four and thirteen go through loadEpubBookData. Any exception it
                        // throws propagates to loadBook's catch.
                        if (ItemTypes.isTypeFour(downloadInfo.priority) || ItemTypes.isTypeThirteen(downloadInfo.priority)) {
                            loadEpubBookData(mainDb, tertiaryDb, downloadInfo, bookJson, bookSize, bookTrial, bookUpdateTime, bookFileUrl);
                            return;
                        }
                        // Type eleven falls through to the failure handling below
                        if (!ItemTypes.isTypeEleven(downloadInfo.priority)) {
                            // Any other supported type returns here with its section saved, and no
                            // updateBookState call is made.
                            return;
                        }
                    }
                }
            }
        } else if (errorCode == 4012) {
            // The broadcast is sent and execution still continues to onBookLoadFailed.
            BroadcastHelper.sendBroadcast(new Intent("book_invalid"));
        }

        onBookLoadFailed(mainDb, tertiaryDb, downloadInfo.bookId, downloadInfo.orientation);
    }

    /**
     * Asks the server for the media book changed since updateTime. If the first book id in the
     * reply matches, the page is shown. A different id, a parse exception or a network error all
     * route to handlePageChange.
     */
    public static void loadBookAtTime(final DownloadInfo downloadInfo, long updateTime) {

        if (!canLoadBook(downloadInfo)) return;

        ApiClient.requestUpdatedMediaBook(downloadInfo.bookId, downloadInfo.savePath, downloadInfo.version, downloadInfo.fileUrl, updateTime, new ResponseCallback() {
            @Override
            public void onSuccess(String jsonBody, Map<String, String> headers) {
                VVPApplication.instance.networkExecutor.execute(() -> {
                    TertiaryDatabase tertiaryDb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                    MainDatabase mainDb = MainDatabaseManager.getInstance().getMainDatabase();

                    try {
                        // getFirstBookId decrypts and reads the reply. Its exceptions lead to the
                        // catch below, which treats them like a mismatch.
                        int bookId = ApiResponseParser.getFirstBookId(mainDb, jsonBody, headers);
                        if (bookId == downloadInfo.bookId) {
                            PageLoadManager.getInstance().showLoadedPage(mainDb, tertiaryDb, downloadInfo);
                        } else PageLoadManager.getInstance().handlePageChange(mainDb, tertiaryDb, downloadInfo);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        // The nested try lets a failing handlePageChange be logged without
                        // escaping, so finally still releases both handles.
                        try {
                            PageLoadManager.getInstance().handlePageChange(mainDb, tertiaryDb, downloadInfo);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    } finally {
                        TertiaryDatabaseManager.getInstance().release();
                        MainDatabaseManager.getInstance().release();
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                // The error branch runs on ioExecutor rather than networkExecutor, with its own
                // handles released in finally.
                VVPApplication.instance.ioExecutor.execute(() -> {
                    TertiaryDatabase tertiaryDb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                    MainDatabase mainDb = MainDatabaseManager.getInstance().getMainDatabase();

                    try {
                        PageLoadManager.getInstance().handlePageChange(mainDb, tertiaryDb, downloadInfo);
                    } catch (Exception f) {
                        f.printStackTrace();
                    } finally {
                        TertiaryDatabaseManager.getInstance().release();
                        MainDatabaseManager.getInstance().release();
                    }
                });
            }
        });
    }

    /**
     * Checked at loadBook, at loadBookAtTime and again just before the zip download in
     * downloadAndParseBook.
     */
    private static boolean canLoadBook(DownloadInfo downloadInfo) {
        return PageLoadManager.getInstance().canShowPage(downloadInfo);
    }

    /**
     * Handles types four and thirteen. The book JSON is passed to parseMediaBook with the flag and
     * null arguments shown, and progress is updated only if that call does not throw.
     */
    private static void loadEpubBookData(MainDatabase mainDb, TertiaryDatabase tertiaryDb, DownloadInfo downloadInfo, JSONObject bookJson, long bookSize, int bookTrial, long bookUpdateTime, String bookFileUrl) throws JSONException {
        ApiResponseParser.parseMediaBook(mainDb, tertiaryDb, downloadInfo.bookId, downloadInfo.priority, true, bookJson, bookSize, bookTrial, bookFileUrl, null, false);
        updateBookState(mainDb, tertiaryDb, downloadInfo, bookUpdateTime);
    }

    /**
     * epub_json must be present. Without it the load fails and no BookInfo is written.
     */
    private static void loadEpubBook(MainDatabase mainDb, TertiaryDatabase tertiaryDb, DownloadInfo downloadInfo, int bookId, int bookType, long bookSize, int bookTrial, long bookUpdateTime, String bookFileUrl, int bookDisplay, int bookMenuVisible, JSONObject parseFileJson, int bookQuestionFontSize) {
        String ePubFileName = parseFileJson.optString("epub_all");
        String ePubTrialFileName = parseFileJson.optString("epub_trial");
        String parseJson = parseFileJson.optString("epub_json");

        if (TextUtils.isEmpty(parseJson)) {
            onBookLoadFailed(mainDb, tertiaryDb, downloadInfo.bookId, downloadInfo.orientation);
            return;
        }

        // Each path is the book folder plus a file name. An empty epub_all or epub_trial leaves a
        // path ending in "/".
        String unzipFilePath = bookFileUrl + "/" + ePubFileName;
        String unzipTrialFilePath = bookFileUrl + "/" + ePubTrialFileName;
        String bookFilePath = bookFileUrl + "/" + parseJson;

        // The slots differ from the PDF path. The full EPUB path sits where the PDF path puts its
        // download URL, and the trial path sits in the trial-password slot. The epub_json path
        // sits in the slot the PDF path uses for the auth endpoint, and the layout and BGM fields
        // are zeroed.
        BookInfo bookInfo = new BookInfo(bookId, 0, bookTrial, bookSize, 0, 0, 0, "", "", 0, 0, bookDisplay, bookMenuVisible, "", bookFileUrl, bookType, bookUpdateTime, "", unzipFilePath, unzipTrialFilePath, "", bookFilePath, "", 0, 0, 0, 0, 0, 0L, bookQuestionFontSize);

        // Unlike the PDF path, there is no big-PDF check here, so updateBookFull is always used.
        ContentDao2.getInstance().updateBookFull(tertiaryDb, bookInfo);

        try {
            // The fetched JSON is saved with saveNote(2, ...) only when non-empty, and progress is
            // updated either way. An asynchronous error fails the load. The catch covers only
            // exceptions raised while starting the request.
            fetchJsonAsync(
                    linkJson -> {
                        if (!linkJson.isEmpty()) {
                            BookLauncher.getInstance().saveNote(2, linkJson);
                        }
                        updateBookState(mainDb, tertiaryDb, downloadInfo, bookInfo.bookUpdateTime);
                    },
                    throwable -> onBookLoadFailed(mainDb, tertiaryDb, downloadInfo.bookId, downloadInfo.orientation));
        } catch (Exception e) {
            onBookLoadFailed(mainDb, tertiaryDb, downloadInfo.bookId, downloadInfo.orientation);
            ErrorLogger.log(e);
            e.printStackTrace();
        }
    }

    /**
     * Requests the result pair and decrypts it with fetchDecrypted using its first and second
     * parts. Exceptions from decryption or from onResult go to onError, and so do errors from the
     * stream itself. The disposable is not kept.
     */
    @SuppressLint("CheckResult")
    private static void fetchJsonAsync(Consumer<String> onResult, Consumer<Throwable> onError) throws JSONException {
        ApiClient.requestViewerFont().subscribe(result -> {
            try {
                String json = ApiResponseParser.fetchDecrypted(result.first, result.second);
                onResult.accept(json);
            } catch (Exception e) {
                onError.accept(e);
            }
        }, onError);
    }

    /**
     * The third argument is the media zip path relative to the file base URL, not the book folder.
     * The canLoadBook check is repeated so that a page that can no longer be shown triggers no
     * download.
     */
    private static void downloadAndParseBook(DownloadInfo downloadInfo, BookInfo bookInfo, String bookFileUrl) {
        if (!canLoadBook(downloadInfo)) return;
        downloadBookJson(bookInfo, downloadInfo.bookId, bookFileUrl, downloadInfo);
    }

    // Joins the audio segments as media_id_start_end entries
    private static String buildMediaEventValue(JSONArray audioArray) throws JSONException {
        // Each entry is media_id, start and end joined by "_", and the separator literal goes only
        // between entries. For example, {3,"1.5","4"} and {5,"0","2"} give
        // "3_1.5_4&nichousha&5_0_2". Missing fields become "", so an empty object yields "__".
        StringBuilder value = new StringBuilder();
        int len = audioArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject audioJson = audioArray.getJSONObject(i);
            String id = audioJson.optString("media_id");
            String start = audioJson.optString("start");
            String end = audioJson.optString("end");
            value.append(id).append("_").append(start).append("_").append(end);
            if (i < len - 1) value.append("&nichousha&");
        }
        return value.toString();
    }

    /**
     * Adds one BookLink per array element to linkList. Question-bank links, with show type 7, also
     * add one Question and their non-blank answers. A null array adds nothing.
     */
    private static void parseLinks(JSONArray array, ArrayList<BookLink> linkList, ArrayList<Question> questionList, ArrayList<AnswerItem> answerList) throws JSONException {
        if (array == null) return;

        int len = array.length();
        for (int j = 0; j < len; j ++) {
            JSONObject js = array.getJSONObject(j);
            int linkShowType = js.optInt("link_show_type");
            int linkId = js.optInt("link_id");
            int linkBookId = js.optInt("link_book_id");
            int linkToPage = js.optInt("link_page");
            int linkPositionX = js.optInt("link_position_x");
            int linkPositionY = js.optInt("link_position_y");
            int linkPositionW = js.optInt("link_position_w");
            int linkPositionH = js.optInt("link_position_h");
            int linkImageShowIcon = js.optInt("link_image_show_icon");
            String linkShowValue = js.optString("link_show_value");
            int linkEventType = js.optInt("link_event_type");
            String linkFontColor = js.optString("link_font_color");
            int linkFontSize = js.optInt("link_font_size");
            int linkOrder = js.optInt("link_order");

            // The audio array is preferred. If it is missing or empty, link_event_value is tried
            // as an array instead.
            JSONArray eventAudioArr = js.optJSONArray("link_event_audio_value");
            if (eventAudioArr == null || eventAudioArr.length() <= 0) {
                eventAudioArr = js.optJSONArray("link_event_value");
            }

            // Only a non-empty array is encoded with buildMediaEventValue. Otherwise
            // link_event_value is read as a plain string, which is "" when absent.
            String linkEventValue = (eventAudioArr != null && eventAudioArr.length() > 0)
                    ? buildMediaEventValue(eventAudioArr)
                    : js.optString("link_event_value");

            //题库
            if (linkShowType == 7) {
                // The question id is the same link_id value as linkId, so questions and answers
                // key off the link.
                int questionId = js.optInt("link_id");
                int questionType = js.optInt("link_question_type");
                JSONArray answerArr = js.optJSONArray("link_question_answer");

                if (answerArr != null ) {
                    int lenJ = answerArr.length();
                    for (int z = 0; z < lenJ; z++) {
                        JSONObject answerJs = answerArr.optJSONObject(z);
                        String questionAnswerText = answerJs.optString("question_answer_text");
                        // Answers whose text is empty or only whitespace are skipped entirely and
                        // never stored.
                        if (TextUtils.isEmpty(questionAnswerText.trim())) {
                            continue;
                        }

                        // Only a correct_answer of exactly 1 marks the answer right. A missing
                        // value or any other value counts as wrong.
                        boolean questionAnswerRight = answerJs.optInt("correct_answer") == 1;
                        int questionAnswerOrder = answerJs.optInt("answer_order");
                        answerList.add(new AnswerItem(questionId, linkBookId, questionAnswerText, questionAnswerRight, questionAnswerOrder));
                    }
                }
                // For questions, the show and event values are replaced by the link id as text.
                // For example, link 42 stores "42" in both. The event type is forced to 11
                // whatever the JSON held.
                linkEventValue = linkShowValue = String.valueOf(linkId);
                linkEventType = 11;
                questionList.add(new Question(questionId, linkBookId, questionType, null, null));
            }

            // Every link is added, question links included. The font colour and size are each
            // passed twice, in two separate constructor slots.
            linkList.add(new BookLink(linkId, linkBookId, linkToPage, linkPositionX,
                    linkPositionY, linkPositionW, linkPositionH, linkImageShowIcon, linkShowType,
                    linkEventType, linkShowValue, linkEventValue, linkFontColor, linkFontSize,
                    linkFontColor, linkFontSize, linkOrder));
        }
    }

    /**
     * Existing rows are deleted before the empty check, so an empty or missing file clears the
     * book's link styles. Array entries that are not objects are skipped.
     */
    private static void saveLinkSettings(TertiaryDatabase tertiaryDb, String content, DownloadInfo downloadInfo) throws JSONException {
        ContentDao2.getInstance().deleteBookLinkSettings(tertiaryDb, downloadInfo.bookId);

        if (TextUtils.isEmpty(content)) return;

        JSONArray array = new JSONArray(content);
        ArrayList<LinkInfo> linkList = new ArrayList<>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                int bookId = json.optInt("link_book_id");
                int linkType = json.optInt("link_type");
                // The link_display key supplies the icon-show-type argument.
                int linkIconShowType = json.optInt("link_display");
                int linkBlink = json.optInt("link_blink");
                String linkBorderColor = json.optString("link_border_color");
                String linkFillColor = json.optString("link_fill_color");
                int linkBorderOpacity = json.optInt("link_border_opacity");
                int linkFillOpacity = json.optInt("link_fill_opacity");
                linkList.add(new LinkInfo(bookId, linkType, linkIconShowType, linkBorderColor, linkFillColor, linkBorderOpacity, linkFillOpacity, linkBlink));
            }
        }
        ContentDao2.getInstance().saveBookLinkStyles(tertiaryDb, linkList);
    }

    private static void saveBgmList(TertiaryDatabase tertiaryDb, String content, DownloadInfo downloadInfo) throws JSONException {
        // Deleting first means empty content leaves the book with no page BGM rows.
        ContentDao2.getInstance().deleteBookPageBgms(tertiaryDb, downloadInfo.bookId);

        if (TextUtils.isEmpty(content)) return;

        JSONArray array = new JSONArray(content);

        ArrayList<BgmInfo> bgmPageList = new ArrayList<>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            if (jsonObject != null) {
                int id = jsonObject.optInt("bgm_id");
                int bookId = jsonObject.optInt("bgm_book_id");
                int mediaId = jsonObject.optInt("bgm_media_id");
                String startPage = jsonObject.optString("bgm_start");
                String endPage = jsonObject.optString("bgm_end");
                // The bgm_book_page key supplies the constructor's loop argument.
                int loop = jsonObject.optInt("bgm_book_page");
                bgmPageList.add(new BgmInfo(id, bookId, mediaId, startPage, endPage, loop));
            }
        }
        ContentDao2.getInstance().saveBookPageBgms(tertiaryDb, bgmPageList);
    }

    private static void saveMenuList(TertiaryDatabase tertiaryDb, String content, DownloadInfo downloadInfo) throws JSONException {
        // As with the other sections, an empty file clears the book's menus because the delete
        // runs first.
        ContentDao2.getInstance().deleteBookMenus(tertiaryDb, downloadInfo.bookId);

        if (TextUtils.isEmpty(content)) return;

        ArrayList<BookMenuItem> bookMenuList = new ArrayList<>();
        JSONArray array = new JSONArray(content);
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            if (jsonObject != null) {
                int menuBookId = jsonObject.optInt("menu_book_id");
                int menuLevel = jsonObject.optInt("menu_level");
                int menuPage = jsonObject.optInt("menu_page");
                int menuOrder = jsonObject.optInt("menu_order");
                String menuValue = jsonObject.optString("menu_value");
                bookMenuList.add(new BookMenuItem(menuBookId, menuLevel, menuPage, menuOrder, menuValue));
            }
        }
        ContentDao2.getInstance().saveBookMenus(tertiaryDb, bookMenuList);
    }

    private static void saveMediaList(TertiaryDatabase tertiaryDb, String content, DownloadInfo downloadInfo) throws JSONException {
        // The book's existing media rows are deleted before parsing, so empty content clears them.
        ContentDao2.getInstance().deleteMediaList(tertiaryDb, downloadInfo.bookId);

        if (TextUtils.isEmpty(content)) return;

        JSONArray array = new JSONArray(content);
        ArrayList<MediaItem> mediaArrayList = new ArrayList<>();
        String fileUrl = "";

        // Media paths are prefixed with the stored book file URL. If no BookInfo row exists, the
        // prefix is "", giving a path such as "/a.mp3".
        BookInfo bookInfo = ContentDao2.getInstance().queryBookInfo(tertiaryDb, downloadInfo.bookId);
        if (bookInfo != null) {
            fileUrl = bookInfo.bookFileUrl;
        }

        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            if (jsonObject != null) {
                int mediaBookId = jsonObject.optInt("media_book_id");
                int mediaId = jsonObject.optInt("media_id");
                int mediaType = jsonObject.optInt("media_type");
                long mediaSize = jsonObject.optLong("media_size");

                // For example, a file URL "files/c1/pdf/b9" and media_file "a.mp3" give
                // "files/c1/pdf/b9/a.mp3".
                String mediaFile = fileUrl + "/" + jsonObject.optString("media_file");
                String mediaSubtitleFile = jsonObject.optString("media_subtitle_file");

                // The subtitle is prefixed only when present, so a missing subtitle stays ""
                // rather than becoming a bare folder path.
                if (!TextUtils.isEmpty(mediaSubtitleFile)) {
                    mediaSubtitleFile = fileUrl + "/" + mediaSubtitleFile;
                }
                mediaArrayList.add(new MediaItem(mediaId, mediaType, mediaFile, mediaSize, mediaBookId, mediaSubtitleFile, 0));
            }
        }
        ContentDao2.getInstance().saveMediaList(tertiaryDb, mediaArrayList);
    }

    private static void saveLinkAndQuestionData(TertiaryDatabase tertiaryDb, String content, DownloadInfo downloadInfo) throws JSONException {
        // Unlike the other sections, empty content returns before any delete, so the existing
        // links, questions and answers are kept.
        if (TextUtils.isEmpty(content)) return;

        ArrayList<BookLink> linkList = new ArrayList<>();
        ArrayList<Question> questionList = new ArrayList<>();
        ArrayList<AnswerItem> answerList = new ArrayList<>();

        JSONObject json = new JSONObject(content);

        // The top level is an object whose keys are arbitrary names, each expected to hold an
        // array of links. Values that are not arrays are skipped, and all arrays are merged into
        // the same three lists.
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String role = it.next();
            JSONArray array = json.optJSONArray(role);
            if (array == null) continue;
            parseLinks(array, linkList, questionList, answerList);
        }

        // Deletes run only after every array has parsed, so a JSON error leaves the stored links,
        // questions and answers untouched. resetMemberAnswers receives the freshly parsed lists
        // after the new rows are inserted.
        ContentDao2.getInstance().deleteBookLinks(tertiaryDb, downloadInfo.bookId);
        ContentDao2.getInstance().saveBookLinks(tertiaryDb, linkList);
        QuestionDao.getInstance().deleteByBook(tertiaryDb, downloadInfo.bookId);
        QuestionDao.getInstance().insertQuestions(tertiaryDb, questionList);
        AnswerDao.getInstance().deleteByBook(tertiaryDb, downloadInfo.bookId);
        AnswerDao.getInstance().insertAnswers(tertiaryDb, answerList);
        MemberAnswerDao.getInstance().resetMemberAnswers(tertiaryDb, downloadInfo.bookId, questionList, answerList);
    }

    /**
     * Runs onBookLoadFailed on ioExecutor with freshly acquired handles. Callers are callbacks and
     * catch blocks that hold no open database handles of their own.
     */
    private static void reloadBookAsync(DownloadInfo info) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDb = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

            try {
                onBookLoadFailed(mainDb, tertiaryDb, info.bookId, info.orientation);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Sends section.type as the book id, with the section's title, status and URL, through the
     * same request that loadBookAtTime uses. The course book status is updated only when the first
     * returned id equals section.type. Exceptions are logged, and network errors are ignored.
     */
    public void refreshBook(Section section, long newTime) {
        ApiClient.requestUpdatedMediaBook(section.type, section.title, section.status,
                section.url, newTime, new ResponseCallback() {
            @Override
            public void onSuccess(String jsonBody, Map<String, String> headers) {
                VVPApplication.instance.networkExecutor.execute(() -> {
                    TertiaryDatabase tertiaryDb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
                    MainDatabase mainDb = MainDatabaseManager.getInstance().getMainDatabase();

                    try {
                        int bookId = ApiResponseParser.getFirstBookId(mainDb, jsonBody, headers);
                        if (bookId == section.type) {
                            ContentDao2.getInstance().updateCourseBookStatus(tertiaryDb, section);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } finally {
                        MainDatabaseManager.getInstance().release();
                        TertiaryDatabaseManager.getInstance().release();
                    }
                });
            }

            @Override
            public void onError(Throwable e) {}
        });
    }
}
