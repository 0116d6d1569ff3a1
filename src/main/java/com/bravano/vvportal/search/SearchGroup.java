/*
 * Holds one grouped search hit: its title, position, summary, image, string attributes and the
 * character ranges to highlight.
 */
package com.bravano.vvportal.search;

import java.util.List;
import java.util.Map;

public class SearchGroup {

    public String title;

    public int position;

    public String summary;

    public String imageUrl;

    public Map<String, String> attributes;

    public List<HighlightRange> ranges;

    public static class HighlightRange {
        public int start;
        public int end;
        public int length;

        public HighlightRange(int start, int length) {
            this.start = start;
            this.length = length;
            // end is inclusive, so start 4 and length 3 give end 6.
            this.end = start + length - 1;
        }
    }
}
