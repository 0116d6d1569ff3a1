/*
 * Item callbacks: two yes/no queries on a BookData deciding whether it can be edited or
 * downloaded, plus click and delete notifications.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;

public interface ItemActionListener {
    boolean canEdit(BookData book);

    boolean canDownload(BookData book);

    void onItemClick(Channel channel);

    void onItemDelete(BookData book);
}
