/*
 * Three callbacks, each receiving new text for title, subtitle or search.
 */
package com.bravano.vvportal.listener;

public interface TextListener {
    void onTitleChanged(String title);

    void onSubtitleChanged(String subtitle);

    void onSearchChanged(String searchText);
}
