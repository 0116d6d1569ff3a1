/*
 * Helpers for fetching PDF content in byte ranges and for getting playback credentials.
 * parsePdfPageMap turns the server's JSON page map into a MapCollection of per-page records, and
 * createPdfChunkList reads that collection to build one PageMark per page with its output path and
 * byte span. openRangeConnection and openRandomAccessFile give a ranged HTTP GET and a file
 * positioned for writing, and closeQuietly shuts them down. The path builders prefix names with
 * the app's file base URL, and two methods fetch PlaybackCredentials through ApiClient, one
 * returning a value and one using callbacks.
 */
package com.bravano.vvportal.download;

import io.reactivex.functions.Consumer;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.multimedia.playback.model.PlaybackCredentials;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.viewer.pdf.model.MapCollection;
import com.bravano.vvportal.viewer.pdf.model.PageMark;
import com.bravano.vvportal.viewer.pdf.model.ResourceRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfDownloadHelper {

    /**
     * A missing file counts as zero bytes, the same as an empty one.
     */
    public static long getFileLength(File file) {
        return file.exists() ? file.length() : 0;
    }

    /**
     * A one-element array holds the result because the lambda cannot assign a local. No scheduler
     * is set, so the method returns a value only if requestMediaTest emits before subscribe
     * returns. It returns null when the request errors, when parsing throws, or when emission
     * comes later.
     */
    @SuppressLint("CheckResult")
    public static PlaybackCredentials loadPlaybackInfo(int mediaId, String deviceToken) throws JSONException {
        final PlaybackCredentials[] playbackItem = {null};
        ApiClient.requestMediaTest(mediaId).subscribe(pair -> {
            MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                playbackItem[0] = ApiResponseParser.loadPlaybackCredentials(mainDatabase, pair.first, pair.second, deviceToken);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        }, throwable -> {

        });
        return playbackItem[0];
    }

    /**
     * Returns null when there is no "pages" array. Missing fields fall back to 0 or empty through
     * the opt getters. The page total is the smaller of pagenumber and pageCount. The loop stops
     * at the first entry past pageCount rather than skipping it, so entries are expected in
     * ascending order: with pageCount 10 and pages 1 to 12, records 1 to 10 are kept. A repeated
     * page number overwrites the earlier record.
     */
    public static MapCollection parsePdfPageMap(String result, int pageCount) throws JSONException {
        JSONObject resJson = new JSONObject(result);
        JSONArray mapJson = resJson.optJSONArray("pages");

        if (mapJson != null) {
            String divMapMd5 = resJson.optString("md5");
            long fileSize = resJson.optLong("filesize");
            int pageNumber = resJson.optInt("pagenumber");
            int pages = pageNumber > pageCount ? pageCount : pageNumber;
            SparseArray<ResourceRecord> blockRecords = new SparseArray<>();
            for (int i = 0; i < mapJson.length(); i++) {
                JSONObject mapObj = mapJson.optJSONObject(i);
                if (mapObj != null) {
                    //判断page是否是多余的页码
                    int page = mapObj.optInt("page");
                    if (page > pageCount) break;

                    long start = mapObj.optLong("start");
                    long end = mapObj.optLong("end");
                    String md5 = mapObj.optString("md5");
                    blockRecords.put(page, new ResourceRecord(page, start, end, md5));
                }
            }
            return new MapCollection(blockRecords, pages, fileSize, divMapMd5);
        }
        return null;
    }

    /**
     * Mode "rws" creates the file if it is absent and syncs content and metadata on every write;
     * the caller owns the returned handle and must close it.
     */
    public static RandomAccessFile openRandomAccessFile(File file, long skip) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rws");
        randomAccessFile.seek(skip);
        return randomAccessFile;
    }

    /**
     * Plain concatenation of base URL, slash and name, identical to buildDataPath.
     */
    public static String buildPdfPath(String fileName) {
        return VVPApplication.instance.appInfo.fileBaseUrl + "/" + fileName;
    }

    /**
     * A pageLength of -1 means nothing has been received yet, so the range starts at pageStart;
     * otherwise it resumes at pageStart plus pageLength. With start 1000, length 200 and end 4999,
     * the header is "bytes=1200-4999", and an end of -1 leaves the range open. connect() is called
     * here, so the connection is returned already open.
     */
    public static HttpURLConnection openRangeConnection(URL url, long pageLength,
                                                        long pageEnd, long pageStart) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        long start = (pageLength == -1 ? pageStart : pageLength + pageStart);
        //读取超时限制
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setRequestMethod("GET");
        connection.setAllowUserInteraction(true);

        String range = (pageEnd == -1 ? "bytes=" + start + "-" : "bytes=" + start + "-" + pageEnd);
        connection.setRequestProperty("Range", range);
        connection.connect();
        return connection;
    }

    /**
     * Pages are numbered from 1 to pageCount, and each is looked up only in the map for the chosen
     * mode, so the other map may be null. A missing record throws IOException. In big-PDF mode
     * every chunk points at the same bookFile path; otherwise each page gets its own file in the
     * book folder, named by md5Name of subName, an underscore and the page, for example "abc_3"
     * for page 3.
     */
    public static ArrayList<PageMark> createPdfChunkList(int pageCount, int bookType, String subName,
                                                         boolean isBigPdf, File bookFile, MapCollection bigPdfMap, MapCollection mapCollection) throws IOException {
        String bigPdfSpecFolderPath = "";
        String specFolderPath = "";
        if (isBigPdf) {
            bigPdfSpecFolderPath = bookFile.getAbsolutePath();
        } else {
            specFolderPath = CacheFileUtils.getBookFile(bookType, "").getAbsolutePath();
        }

        ArrayList<PageMark> pageList = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            int j = i + 1;
            ResourceRecord record;
            if (isBigPdf) {
                record = bigPdfMap.records.get(j);
            } else {
                record = mapCollection.records.get(j);
            }

            if (record == null) {
                throw new IOException("big pdf map has null");
            }

            String tmpPdfOutputPath;
            if (isBigPdf) {
                tmpPdfOutputPath = bigPdfSpecFolderPath;
            } else {
                tmpPdfOutputPath = specFolderPath + File.separator + CacheFileUtils.md5Name(subName + "_" + j);
            }

            pageList.add(new PageMark(tmpPdfOutputPath, j, record.offset, record.length));
        }
        return pageList;
    }

    /**
     * Requests on the io scheduler and delivers on the Android main thread, so the database work
     * and both consumers run there. A parse failure goes to the same error consumer as a network
     * error, and the database is released either way.
     */
    @SuppressLint("CheckResult")
    public static void loadPlaybackInfoAsync(Consumer<PlaybackCredentials> resultConsumer, Consumer<Throwable> resultConsumerThrow, int mediaId, String deviceToken) throws JSONException {
        ApiClient.requestMediaTest(mediaId).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(pair -> {
                    MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
                    try {
                        PlaybackCredentials playbackItem = ApiResponseParser.loadPlaybackCredentials(mainDatabase, pair.first, pair.second, deviceToken);
                        resultConsumer.accept(playbackItem);
                    } catch (Exception e) {
                        resultConsumerThrow.accept(e);
                    } finally {
                        MainDatabaseManager.getInstance().release();
                    }
                }, resultConsumerThrow);
    }

    /**
     * Null arguments are skipped. The order is disconnect, then the file, then the stream, and an
     * IOException from any close is passed to the caller.
     */
    public static void closeQuietly(InputStream inputStream, RandomAccessFile randomAccessFile, HttpURLConnection conn) throws IOException {
        if (conn != null) {
            conn.disconnect();
        }
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
    }

    public static String buildDataPath(String fileName) {
        return VVPApplication.instance.appInfo.fileBaseUrl + "/" + fileName;
    }

    /**
     * Both branches produce the base URL, a slash and the name; types 4, 6 and 7 then get ".crypt"
     * appended, so "a.pdf" with type 6 becomes base + "/a.pdf.crypt".
     */
    public static String buildEncryptedPath(String fileName, int pdfType) {
        String dir;
        if (pdfType == 103) {
            dir = VVPApplication.instance.appInfo.fileBaseUrl + "/" + fileName;
        } else {
            dir = VVPApplication.instance.appInfo.fileBaseUrl + "/" + fileName;
        }
        if (pdfType == 4 || pdfType == 6 || pdfType == 7) {
            dir += ".crypt";
        }

        return dir;
    }
}
