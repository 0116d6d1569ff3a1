/*
 * Downloads one file from a URL into a cache file on an RxJava io thread. It writes to a sibling
 * ".temp" file first and renames that file to the final name once the stream ends. Progress goes
 * out on the default EventBus as status 1 at the start, then one ProgressValue per buffer read. On
 * the main thread it then posts status 3 with 100 on success, or status 2 with -1 on failure. The
 * returned Disposable is the subscription to this work.
 */
package com.bravano.vvportal.epubx.download;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;

import com.bravano.vvportal.download.PdfDownloadHelper;
import com.bravano.vvportal.epubx.event.DownloadStatusEvent;
import com.bravano.vvportal.epubx.event.ProgressValue;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.HexUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class EpubDownloader {

    @SuppressLint("CheckResult")
    public Disposable downloadFile(final int taskID, final String url, final float fileSize) {
        // Every exception, including a failed rename, is caught inside this block, so failure
        // reaches listeners only as the single onError below and the status 2 event it produces.
        return Observable.create((ObservableOnSubscribe<Object>) e -> {
            Boolean isSuccess = false;
            // The cache file is named from HexUtils.encode of the URL and located through
            // CacheFileUtils.getFontCacheFile.
            String tempName = HexUtils.encode(url);
            File f = CacheFileUtils.getFontCacheFile(tempName);

            String fSavePath = f.getAbsolutePath();
            File saveFile = new File(fSavePath);

            InputStream in = null;
            RandomAccessFile out = null;

            HttpURLConnection open = null;
            try {
                URL url1 = new URL(url);

                File saveTempFile = new File(saveFile + ".temp");

                // start downloading
                EventBus.getDefault().post(new DownloadStatusEvent(taskID, 1, 0));

                // The temp file's existing length is handed to both the range connection and the
                // RandomAccessFile opener, so the two helpers get the same offset.
                long fileLength = PdfDownloadHelper.getFileLength(saveTempFile);

                open = PdfDownloadHelper.openRangeConnection(url1, -1L, -1L, fileLength);
                out = PdfDownloadHelper.openRandomAccessFile(saveTempFile, fileLength);
                in = open.getInputStream();

                byte[] buffer = new byte[8 * 1024];
                int len;
                int count = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    count += len;
                    // fileSize is scaled by 1024 * 1024, so it is read as megabytes; with fileSize
                    // 2.0 and count 1048576 the progress is 1048576 / 2097152 * 100 = 50. count
                    // covers only bytes read in this call.
                    float progress = (float) (count) / (fileSize * 1024 * 1024) * 100;
                    EventBus.getDefault().post(new ProgressValue(taskID, progress));
                }

                // The rename runs only after read returns -1. If it fails, the thrown IOException
                // is caught below and isSuccess stays false.
                if (!saveTempFile.renameTo(saveFile)) {
                    //if fail rename
                    throw new IOException("fail rename file  saveFile=" + saveFile.getAbsolutePath());
                }

                isSuccess = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                try {
                    // Runs after success or failure; closeQuietly declares IOException, which is
                    // only printed.
                    PdfDownloadHelper.closeQuietly(in, out, open);
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }

            if (isSuccess)
                e.onNext(isSuccess);
            else
                e.onError(new Throwable());
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    //success
                    EventBus.getDefault().post(new DownloadStatusEvent(taskID, 3, 100));
                }, throwable -> {
                    //error
                    EventBus.getDefault().post(new DownloadStatusEvent(taskID, 2, -1));
                });
    }
}
