/*
 * Reports progress as current against maximum, and the selected page index with an image-switching
 * flag.
 */
package com.bravano.vvportal.listener;

public interface ProgressListener {
    void onProgressChanged(int currentProgress, int maxProgress);

    void onPageSelected(int pageIndex, boolean isImageSwitching);
}
