/*
 * Acts on files that a download has just produced. It stores a book's auth data, decrypts page-map
 * files into a PdfRenderState, and installs or checks a downloaded item according to the
 * download's type and the item's width. handleDownloadResult is the entry point. For type-zero
 * bundles it calls installFile, which unpacks the archive and then asks
 * DownloadCompletion.tryCompleteDownload to build the render state; commitTempFile is shared with
 * DownloadCompletion for moving one unpacked file into place.
 */
package com.bravano.vvportal.download2;

import android.text.TextUtils;
import android.util.Base64;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.download.PdfDownloadHelper;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.helper.ZipUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理下载结果
 */
public class DownloadResultHandler {

    /**
     * 保存auth 文件
     */
    public static void saveAuthFile(TertiaryDatabase db, String result, HashMap<String, String> headMap, BookInfo book)
            throws IOException, JSONException {
        // When present, the X-TS response header is stored as the read-auth time after the file is
        // written; a value that is not a number makes Long.parseLong throw.
        final String tsTime = headMap.get("X-TS");
        JSONObject json = new JSONObject(result);
        final String encUlrPw = json.optString("auth");
        // A missing or empty "auth" field fails the request before any file is opened.
        if (TextUtils.isEmpty(encUlrPw)) {
            throw new IOException("fail request big auth error");
        }
        final byte[] b = Base64.decode(encUlrPw, Base64.DEFAULT);
        FileOutputStream fos = null;
        try {
            // Overwrites the book's big auth file with the Base64-decoded bytes. If writing
            // throws, the time update is skipped and the stream is still closed.
            fos = new FileOutputStream(CacheFileUtils.getBookFileByName(book.bookId, book.bookBigAuthUrl));
            fos.write(b, 0, b.length);
            if (!TextUtils.isEmpty(tsTime)) {
                ContentDao2.getInstance().updateReadAuthTime(db, book.bookId, Long.parseLong(tsTime));
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * 将 加密的pdf页码文件 解密为 json对象
     */
    public static void handleDecodedFile(PdfRenderState state, int flavorMix, String path, int layer)
            throws IOException, JSONException {
        // Decrypts into a separate file, reads it as text and deletes it before parsing.
        File decodeFile = ImageUtils.decryptToDecodeFile(path);

        String result = ImageUtils.readTextFile(decodeFile);

        // A failed delete throws before parsing, so the render state stays unchanged.
        if (!decodeFile.delete()) {
            throw new IOException("delete decode file err");
        }

        // Layer 9 sets the secondary renderer; any other value, such as the 10 used for the auth
        // map, sets the primary one.
        if (layer == 9) {
            state.setSecondaryRenderer(PdfDownloadHelper.parsePdfPageMap(result, flavorMix));
        } else {
            state.setPrimaryRenderer(PdfDownloadHelper.parsePdfPageMap(result, flavorMix));
        }
    }

    public static void handleDownloadResult(DownloadInfo downloadInfo, BookInfo book, TertiaryDatabase tertiaryDb,
                                            MediaPlayInfo mediaPlayInfo, File srcFile, boolean isNoNet, int flavorMix, PdfRenderState state,
                                            HistoryBuffer hb) throws IOException, net.lingala.zip4j.exception.ZipException, JSONException {
        if (ItemTypes.isTypeZero(downloadInfo.priority)) {
            switch (mediaPlayInfo.width) {
                case 15:
                    installFile(mediaPlayInfo, srcFile, book, isNoNet, flavorMix, state, hb);
                    break;

                case 1:
                    // Font files carry their own MD5 in the name. For a url ending
                    // ".../ab12.font", the expected hash is "ab12", which is compared
                    // case-insensitively with the hash of the downloaded file before unpacking.
                    File fontFile = CacheFileUtils.getBookFileByName(mediaPlayInfo.pageCount, mediaPlayInfo.url);

                    final String srcFileMd5 = Md5Utils.md5File(srcFile);
                    final String md5 = mediaPlayInfo.url.substring(mediaPlayInfo.url.lastIndexOf("/") + 1,
                            mediaPlayInfo.url.lastIndexOf(".font"));
                    if (!srcFileMd5.equalsIgnoreCase(md5)) {
                        throw new IllegalStateException("字体下载出错，md5 不匹配");
                    }
                    // Runs only after the hashes match; a mismatch throws and skips the progress
                    // update at the end.
                    ZipUtil.extractZipAndReadDelete(srcFile, fontFile, false);
                    break;
                case -1:
                    // The done event is posted only when the unpacked file was renamed into place.
                    if (commitTempFile(book, mediaPlayInfo, srcFile)) {
                        DownloadStatusHelper.postDownloadDone(downloadInfo);
                    }

                    break;
            }

        } else if (ItemTypes.isTypeOne(downloadInfo.priority)) {

            // Type-one downloads post done for every width; this check changes nothing.
            if (mediaPlayInfo.width == 102 || mediaPlayInfo.width == 101) {
                // 单个文件无需额外处理
            }
            DownloadStatusHelper.postDownloadDone(downloadInfo);

        } else {
            // Every other type posts done only for width 18.
            switch (mediaPlayInfo.width) {
                case 18:
                    DownloadStatusHelper.postDownloadDone(downloadInfo);
                    break;
            }
        }

        // Runs for every width, including widths no branch handled, unless an earlier step threw.
        DownloadProgress.updateProgressByEvent(downloadInfo, book, hb, tertiaryDb, mediaPlayInfo.width);
    }

    private static void installFile(MediaPlayInfo file, File srcFile, BookInfo book, boolean isNoNet,
                                    int flavorMix, PdfRenderState renderState, HistoryBuffer historyBuffer)
            throws IOException, net.lingala.zip4j.exception.ZipException, JSONException {

        File destDir = CacheFileUtils.getBookFileByName(file.pageCount, file.url);

        ZipUtil.extractZipAndRead(srcFile, destDir);

        // Its result is not checked, so an incomplete bundle remains as unpacked files until a
        // later completion pass.
        DownloadCompletion.tryCompleteDownload(book, isNoNet, flavorMix, renderState, historyBuffer);
    }

    public static boolean commitTempFile(BookInfo book, MediaPlayInfo mediaPlayInfo, File srcFile) throws net.lingala.zip4j.exception.ZipException {
        // This is the same path key DownloadCompletion uses to look for the finished file, so a
        // committed file is later seen as present.
        String realKeya = book.bookFileUrl + "/" + mediaPlayInfo.url;

        File currFile = CacheFileUtils.getBookFileByName(mediaPlayInfo.pageCount, realKeya);

        File tempDir = CacheFileUtils.getBookFileByName(mediaPlayInfo.pageCount, realKeya + ".tmp");

        String unzipDir = ZipUtil.extractZipAndRead(srcFile, tempDir);

        // The file kept from the archive is named by the item URL with ".keya" replaced by
        // ".autha"; for "p/a.keya" it is "p/a.autha" under the unpacked folder.
        String authaFileName = mediaPlayInfo.url.replace(".keya", ".autha");

        // The temp folder is deleted only after a successful rename; on failure it stays and false
        // is returned.
        if (new File(unzipDir, authaFileName).renameTo(currFile)) {
            // 删除temp中的文件
            CacheFileUtils.deleteRecursively(tempDir);
            return true;
        }

        return false;
    }
}
