/*
 * Offers the same resumable download as FileDownloadTask, as an RxJava Observable that runs the
 * transfer on each subscription, on whatever thread subscribeOn picks. It emits one Boolean and
 * then completes; failures are printed and emitted as false, never as onError.
 */
package com.bravano.vvportal.download2;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import com.bravano.vvportal.download.PdfDownloadHelper;
import com.bravano.vvportal.helper.CacheFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    public static Observable<Boolean> downloadFile(int bookId, String url) {
        return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            InputStream is = null;
            RandomAccessFile randomAccessFile = null;
            HttpURLConnection connection = null;
            boolean success = false;

            try {
                File file = CacheFileUtils.getFileWithSameExt(bookId, url);
                // 没有目标文件时直接按失败处理
                if (file != null) {
                    String dPath = PdfDownloadHelper.buildPdfPath(url);
                    URL u = new URL(dPath);
                    // Partial data goes into a ".temp" file beside the target; its current length
                    // is passed to the connection and the writer as the starting offset.
                    File tempFile = new File(file + ".temp");

                    long fileLength = PdfDownloadHelper.getFileLength(tempFile);
                    connection = PdfDownloadHelper.openRangeConnection(u, -1L, -1L, fileLength);

                    randomAccessFile = PdfDownloadHelper.openRandomAccessFile(tempFile, fileLength);
                    is = connection.getInputStream();
                    byte[] bytes = new byte[8192];
                    int len;

                    // There is no cancellation check, so the loop reads until the stream ends even
                    // after the subscriber has disposed.
                    while ((len = is.read(bytes)) != -1) {
                        randomAccessFile.write(bytes, 0, len);
                    }
                    // 下载完成后重命名文件
                    if (tempFile.renameTo(file)) {
                        success = true; // 成功
                    } else {
                        throw new IOException("fail rename file  saveFile=" + file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    PdfDownloadHelper.closeQuietly(is, randomAccessFile, connection);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached both on success and after any caught exception, so each subscription gets
            // exactly one value followed by completion.
            emitter.onNext(success);
            emitter.onComplete();
        });
    }
}
