package com.bravano.vvportal.search;

import android.text.TextUtils;

import java.util.List;

public class SearchResult {

    public String keyword;

    public String query;

    /**
     * 结果
     * */
    public List<KeyValue> groups;

    /**
     * 联想词
     * */
    public List<String> suggestions;

    public boolean isValid() {
        return !TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(query) &&
                groups != null && !groups.isEmpty() &&
                suggestions != null && !suggestions.isEmpty();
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
