/*
 * Mutable, spannable text marked Serializable, used as the snippet a SearchResult carries; it
 * starts empty or as a copy of a CharSequence.
 */
package com.bravano.vvportal.epubx.search.result;

import android.text.SpannableStringBuilder;

import java.io.Serializable;

public class SearchText extends SpannableStringBuilder implements Serializable {

    public SearchText() {
        super();
    }

    public SearchText(CharSequence c) {
        super(c);
    }
}
