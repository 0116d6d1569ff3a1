/*
 * Single callback handed the Section of a book whose download completed.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.model.Section;

public interface DownloadListener {
    void onBookDownloaded(Section book);
}
