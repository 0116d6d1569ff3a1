/*
 * Records a PDF load result: either not loaded, or loaded with its DownloadInfo and a fromCache
 * flag.
 */
package com.bravano.vvportal.loading.model;

import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;

public class PdfLoadState {

    public boolean loaded;
    public DownloadInfo document;
    public boolean fromCache;

    public PdfLoadState() {
        // In this state document stays null and fromCache stays false.
        this.loaded = false;
    }

    public PdfLoadState(DownloadInfo document, boolean fromCache) {
        this.loaded = true;
        this.document = document;
        this.fromCache = fromCache;
    }
}
