/*
 * Carries one page's search data: its page number, media box text, per-character rectangles keyed
 * by character index, and text rows.
 */
package com.bravano.vvportal.search;

import android.text.TextUtils;

import java.util.List;

public class SearchResult {

    public String pageNo;

    public String mediaBox;

    /**
     * 字元坐标（key 为字元序号，value 为其矩形）
     * */
    public List<KeyValue> charRects;

    /**
     * 页面文本行
     * */
    public List<String> textRows;

    public boolean isValid() {
        // TextUtils.isEmpty treats null and zero-length strings as empty, so a result is valid
        // only when every field is non-null and non-empty.
        return !TextUtils.isEmpty(pageNo) && !TextUtils.isEmpty(mediaBox) &&
                charRects != null && !charRects.isEmpty() &&
                textRows != null && !textRows.isEmpty();
    }

    public static class KeyValue {
        public String key;
        public String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
