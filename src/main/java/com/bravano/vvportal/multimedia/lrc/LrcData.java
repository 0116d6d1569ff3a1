package com.bravano.vvportal.multimedia.lrc;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// the parsed subtitle (LRC) of one lesson: groupId = lesson id, mediaId = course id
public class LrcData implements Serializable {
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);

    public int groupId;
    public int mediaId;
    public List<LrcLine> lines;
    public boolean showIndex;

    public LrcData(int groupId, int mediaId, List<LrcLine> lines, boolean showIndex) {
        this.groupId = groupId;
        this.mediaId = mediaId;
        this.lines = lines;
        this.showIndex = showIndex;
    }

    // "[mm:ss.xx]text" lines (several time tags may share one text); [offset:ms] moves all lines earlier
    // (positive) or later (negative); other tags ([ti:], [ar:] ...) and untimed lines are skipped
    public static LrcData parse(int groupId, int mediaId, String content, boolean showIndex) {
        List<LrcLine> lines = new ArrayList<>();
        if (!TextUtils.isEmpty(content)) {
            if (content.charAt(0) == '\uFEFF') content = content.substring(1);
            int offset = 0;
            Matcher offsetMatcher = OFFSET_TAG.matcher(content);
            if (offsetMatcher.find()) offset = Integer.parseInt(offsetMatcher.group(1).replace("+", ""));
            for (String raw : content.split("\r\n|\n|\r")) {
                Matcher m = TIME_TAG.matcher(raw);
                List<Integer> times = new ArrayList<>();
                int end = 0;
                while (m.find() && m.start() == end) {
                    times.add(toMillis(m.group(1), m.group(2), m.group(3)));
                    end = m.end();
                }
                if (times.isEmpty()) continue;
                String text = raw.substring(end).trim();
                for (int time : times) {
                    lines.add(new LrcLine(Math.max(0, time - offset), text));
                }
            }
            Collections.sort(lines);
        }
        return new LrcData(groupId, mediaId, lines, showIndex);
    }

    private static int toMillis(String min, String sec, String fraction) {
        int ms = 0;
        if (fraction != null) {
            ms = Integer.parseInt(fraction);
            if (fraction.length() == 1) ms *= 100;
            else if (fraction.length() == 2) ms *= 10;
        }
        return (Integer.parseInt(min) * 60 + Integer.parseInt(sec)) * 1000 + ms;
    }

    // the line shown at this position: the last line that has started, -1 before the first
    public int findLine(int position) {
        int low = 0;
        int high = lines.size() - 1;
        int found = -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (lines.get(mid).time <= position) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }
}
