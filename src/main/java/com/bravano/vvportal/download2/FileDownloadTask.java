/*
 * Downloads one file for a book on an AsyncTask, writing into a ".temp" file next to the target
 * and renaming it into place when the stream ends. The result reaches a DownloadListener in
 * onPostExecute. A listener set after the task has finished is told the stored result straight
 * away.
 */
package com.bravano.vvportal.download2;

import android.os.AsyncTask;

import com.bravano.vvportal.download.PdfDownloadHelper;
import com.bravano.vvportal.helper.CacheFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {

    private final int bookId;
    private final String url;
    private DownloadListener listener;
    /**
     * Set together with result in onPostExecute. A cancelled task runs onCancelled instead, so
     * this stays false and no listener is told.
     */
    private boolean finished;
    private Boolean result;

    public FileDownloadTask(int bookId, String url, DownloadListener listener) {
        this.listener = listener;
        this.bookId = bookId;
        this.url = url;
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onDownloadSuccess(bookId, url);
        }
    }

    private void notifyFailure() {
        if (listener != null) {
            listener.onDownloadFailure(bookId, url);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (isCancelled()) return false;

        InputStream is = null;
        RandomAccessFile localRandomAccessFile = null;
        HttpURLConnection connection = null;

        try {
            File file = CacheFileUtils.getFileWithSameExt(bookId, url);
            // A null target means nothing is downloaded and the task reports failure.
            if (file == null) {
                return false;
            }

            String dPath = PdfDownloadHelper.buildPdfPath(url);
            URL u = new URL(dPath);

            File tempFile = new File(file + ".temp");

            // The length of a partial file left by an earlier run is passed to both the connection
            // and the file opener as the starting offset.
            long fileLength = PdfDownloadHelper.getFileLength(tempFile);

            connection = PdfDownloadHelper.openRangeConnection(u, -1L, -1L, fileLength);

            localRandomAccessFile = PdfDownloadHelper.openRandomAccessFile(tempFile, fileLength);
            is = connection.getInputStream();

            int len;
            byte[] bytes = new byte[8192];

            while ((len = is.read(bytes)) != -1) {
                localRandomAccessFile.write(bytes, 0, len);

                // Checked after every block of up to 8192 bytes, so a cancel stops writing soon;
                // the temp file keeps what was already written.
                if (isCancelled()) return false;
            }

            if (isCancelled()) return false;

            // down load complete
            if (tempFile.renameTo(file)) return true;

            throw new IOException("fail rename file  saveFile=" + file.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                PdfDownloadHelper.closeQuietly(is, localRandomAccessFile, connection);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
        // Replays the stored result when the task has already finished, so a listener attached
        // late still hears the outcome.
        if (finished) {
            /*
            if the task is already finished
            we should call the new listener to tell them
            the result
             */
            if (result) {
                notifySuccess();
            } else {
                notifyFailure();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The outcome is stored before the listener is called so that a later setListener can
        // replay it.
        this.finished = true;
        this.result = result;
        if (this.result) {
            notifySuccess();
        } else {
            notifyFailure();
        }
    }

    public interface DownloadListener {
        void onDownloadSuccess(int bookId, String url);
        void onDownloadFailure(int bookId, String url);
    }

}
