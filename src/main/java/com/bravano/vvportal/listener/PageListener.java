/*
 * Callbacks a page host receives: data finished loading, book list details changed, a page was
 * opened, refreshed or closed with its channel and series, and a book was clicked. Open and
 * refresh also pass the editing flag and a group index.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;

public interface PageListener {
    void onDataLoaded();

    /**
     * Delivers every book list attribute as a separate argument, including prices as strings and
     * the list of period goods.
     */
    void onBookListUpdated(int channelId, int channelType, int topicId, String bookListName, String bookListImage, String backgroundColor, int displayType, String description, ArrayList<PeriodGoods> period, String productPrice, String originalPrice);

    void onPageRefreshed(Channel channel, Series series, boolean isEditing, int groupIndex);

    void onBookClick(Section book);

    void onPageOpened(Channel channel, Series series, boolean isEditing, int groupIndex);

    void onPageClosed(Channel channel, Series series);
}
