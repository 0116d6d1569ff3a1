/*
 * Single callback invoked with the Section chosen as a book.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.model.Section;

public interface BookSelectListener {
    void onBookSelected(Section book);
}
