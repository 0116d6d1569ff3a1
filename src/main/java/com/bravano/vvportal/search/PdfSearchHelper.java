/*
 * Turns a PDF page's extracted JSON into two cached forms: a compact page file mapping character
 * indices to rectangles, and a database row holding the page's concatenated text with per-row
 * offsets. searchPages runs a case-insensitive regex over each SearchGroup's title text and widens
 * each match to whole rows using the group's ranges. It returns HighlightedHit items with coloured
 * spans. loadHighlightedPage reads the page file back through readPageMeta and turns matched
 * character positions into rectangles with mapHighlightRects. It caches those rectangles in the
 * retained fragment and draws them off the main thread, calling cachePages to index every page
 * when the page file is missing.
 */
package com.bravano.vvportal.search;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Pair;
import android.widget.ImageView;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.HexUtils;
import com.bravano.vvportal.helper.IoUtils;
import com.bravano.vvportal.helper.NumericChecker;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.search.database.ContentDatabase;
import com.bravano.vvportal.search.database.ContentDbManager;
import com.bravano.vvportal.search.highlight.HighlightedHit;
import com.bravano.vvportal.viewer.fragment.ViewerRetainFragment;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfSearchHelper {

    /**
     * Keys read from the incoming page JSON: MediaBox and Content at the top level, t (hex-encoded
     * row text) and c (phrase list) inside each content entry, and r (rectangle) and s (character
     * index) inside each phrase.
     */
    private static final String KEY_MEDIA_BOX = "MediaBox";
    private static final String KEY_CONTENT = "Content";
    private static final String KEY_CHAPTER_SUGGESTION = "t";
    private static final String KEY_CHAPTER_PHRASE = "c";
    private static final String KEY_PHRASE = "r";
    private static final String KEY_PAGE = "s";
    /**
     * p and l are the start offset and length of each row in the rowRange JSON that writePageIndex
     * stores and parseRowRanges reads.
     */
    private static final String KEY_START = "p";
    private static final String KEY_LENGTH = "l";
    /**
     * r and m are also the keys writePage emits for the rectangle map and the media box, so
     * readPageMeta reads them back under these names.
     */
    private static final String KEY_ATTRIBUTES = "r";
    private static final String KEY_PPT_POSITION = "m";

    /**
     * 保存页面索引
     *
     * @param json      页面内容
     * @param pageJson  页面文件
     * @param indexFile 页面对应的行文件
     * @return 成功返回 0，失败返回 -1
     */
    public static int savePageContent(String json, File pageJson, File indexFile, int pageNo, int bookId, String userId) {
        JsonReader reader = null;
        JsonWriter writer = null;
        int result = -1;
        try {
            reader = new JsonReader(new BufferedReader(new StringReader(json)));
            // The page is parsed fully before pageJson is opened, so an invalid page creates no
            // file; any exception leaves the result at -1.
            SearchResult result2 = readPage(reader, pageNo);
            if (!result2.isValid()) {
                return result;
            }
            writer = new JsonWriter(new BufferedWriter(new FileWriter(pageJson)));
            writePage(writer, result2);
            // The index row is written only after the page file has been written without error.
            writePageIndex(indexFile, result2, bookId, userId);
            result = 0;
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            IoUtils.close(reader);
            IoUtils.close(writer);
        }
        return result;
    }

    /**
     * pageNo comes from the caller, not the JSON. When Content is absent or null, readContent is
     * not called, so textRows and charRects are not set here.
     */
    private static SearchResult readPage(JsonReader reader, int pageNo) throws IOException {
        reader.beginObject();
        SearchResult result = new SearchResult();
        result.pageNo = String.valueOf(pageNo);
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_MEDIA_BOX)) {
                // 页面框
                result.mediaBox = reader.nextString();
            } else if (name.equals(KEY_CONTENT) && reader.peek() != JsonToken.NULL) {
                // 页面内容
                readContent(reader, result);
            } else {
                // skipValue consumes the whole value, including nested arrays or objects, so the
                // next nextName lands on the following key.
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    private static void readContent(JsonReader reader, SearchResult result) throws IOException {
        reader.beginArray();
        // Each call starts fresh lists; rows keep their input order because writePageIndex derives
        // every offset from that order.
        result.textRows = new LinkedList<>();
        result.charRects = new LinkedList<>();
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals(KEY_CHAPTER_SUGGESTION)) {
                    // 页面文本
                    String str = HexUtils.hexToString(reader.nextString());
                    // The hex is decoded before storing, so offsets built in writePageIndex count
                    // decoded characters.
                    result.textRows.add(str);
                } else if (name.equals(KEY_CHAPTER_PHRASE) && reader.peek() != JsonToken.NULL) {
                    // 字元坐标
                    readPhrases(reader, result);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        reader.endArray();
    }

    private static void readPhrases(JsonReader reader, SearchResult result) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            // rect and charIndex are reset for each phrase so a value from one phrase never leaks
            // into the next.
            String rect = "";
            String charIndex = "";
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case KEY_PHRASE:
                        rect = reader.nextString();
                        break;
                    case KEY_PAGE:
                        charIndex = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // A phrase missing either value, or with an empty one, is dropped rather than stored
            // half filled.
            if (!TextUtils.isEmpty(rect) && !TextUtils.isEmpty(charIndex)) {
                result.charRects.add(new SearchResult.KeyValue(charIndex, rect));
            }
        }
        reader.endArray();
    }

    /**
     * Writes {m: mediaBox, n: pageNo, r: {charIndex: rect, ...}}; the character indices become
     * object keys, which readPageMeta loads into group.attributes for mapHighlightRects.
     */
    private static void writePage(JsonWriter writer, SearchResult result) throws IOException {
        writer.beginObject();
        writer.name("m").value(result.mediaBox);
        writer.name("n").value(result.pageNo);
        writer.name("r");
        writer.beginObject();
        for (SearchResult.KeyValue group : result.charRects) {
            writer.name(group.key).value(group.value);
        }
        writer.endObject();
        writer.endObject();
        writer.flush();
    }

    private static void writePageIndex(File indexFile, SearchResult input, int bookId, String userId) {
        ContentDbManager manager = new ContentDbManager(indexFile.getAbsolutePath());
        ContentDatabase database = manager.openDatabase(DemoTool.getSearchData(bookId, userId));
        JsonWriter writer = null;
        try {
            ContentValues values = new ContentValues();
            StringBuilder sb = new StringBuilder();
            StringWriter sw = new StringWriter();
            writer = new JsonWriter(new BufferedWriter(sw));
            // currPos is the running offset of each row within the concatenated content, e.g. rows
            // "ab" and "cde" give content "abcde" and rowRange [{p:0,l:"2"},{p:2,l:"3"}]; p is
            // written as a number and l as a string, and parseRowRanges reads both with
            // nextString.
            int currPos = 0;
            writer.beginArray();
            for (String text : input.textRows) {
                int len = text.length();
                sb.append(text);
                writer.beginObject();
                writer.name(KEY_START).value(currPos);
                writer.name(KEY_LENGTH).value(String.valueOf(len));
                writer.endObject();
                currPos += len;
            }
            writer.endArray();
            writer.flush();
            writer.close();

            String content = sb.toString();
            // rowRange is read only after the flush, otherwise the BufferedWriter could still hold
            // part of the JSON.
            String rowRange = sw.toString();

            values.put("pageno", input.pageNo);
            values.put("content", content);
            values.put("rowRange", rowRange);

            // One t_content row is inserted per call; nothing here removes an earlier row for the
            // same page.
            database.insert("t_content", null, values);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            // The manager is released even when building or inserting the row fails.
            manager.release();
            IoUtils.close(writer);
        }
    }

    public static void deleteTempFiles(File json, File indexFile) {
        // deleteOnExit only schedules removal for when the VM exits; both files stay on disk until
        // then.
        json.deleteOnExit();
        indexFile.deleteOnExit();
    }

    /**
     * Sorts items in place so pages from pageNo onward come first in ascending order, followed by
     * earlier pages also ascending, e.g. pageNo 5 with positions 2,7,5,1 becomes 5,7,1,2.
     */
    public static void sortByPage(List<SearchGroup> items, final int pageNo) {
        Collections.sort(items, (o1, o2) -> {
            int page1 = o1.position;
            int page2 = o2.position;
            if (page1 >= pageNo) {
                if (page2 < pageNo) {
                    return -1;
                }
            } else if (page2 >= pageNo) {
                return 1;
            }
            return page1 - page2;
        });
    }

    /**
     * Turns the rowRange JSON from writePageIndex back into HighlightRange objects in stored
     * order; on a read error the ranges parsed so far are returned.
     */
    public static List<SearchGroup.HighlightRange> parseRowRanges(String json) {
        ArrayList<SearchGroup.HighlightRange> ranges = new ArrayList<>();
        JsonReader reader = null;
        try {
            reader = new JsonReader(new BufferedReader(new StringReader(json)));
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                int p = -1;
                int l = -1;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name) {
                        // 行起始位置
                        case KEY_START:
                            p = Integer.parseInt(reader.nextString());
                            break;
                        // 段落长度
                        case KEY_LENGTH:
                            l = Integer.parseInt(reader.nextString());
                            break;
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                // -1 marks a key that never appeared, so an entry lacking p or l is dropped.
                if (p != -1 && l != -1) {
                    ranges.add(new SearchGroup.HighlightRange(p, l));
                }
                reader.endObject();
            }
            reader.endArray();
        } catch (IOException e) {
            ErrorLogger.logError(e);
        } finally {
            IoUtils.close(reader);
        }
        return ranges;
    }

    /**
     * Fills group.summary with the media box string and group.attributes with character index to
     * rectangle pairs from a file written by writePage; on error it logs and keeps whatever was
     * read before the failure.
     */
    private static void readPageMeta(File jsonFile, SearchGroup group) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new BufferedReader(new FileReader(jsonFile)));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case KEY_PPT_POSITION:
                        // 页面区域坐标
                        group.summary = reader.nextString();
                        break;
                    case KEY_ATTRIBUTES:
                        // 页面字元坐标
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String key = reader.nextName();
                            String rect = reader.nextString();
                            // The map is created only when the first pair arrives, so an empty r
                            // object leaves attributes null.
                            if (group.attributes == null)
                                group.attributes = new HashMap<>();
                            group.attributes.put(key, rect);
                        }
                        reader.endObject();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            IoUtils.close(reader);
        }
    }

    /**
     * Expects at least four comma-separated parts in left, top, right, bottom order; any part
     * NumericChecker rejects becomes 0, e.g. "10,20,x,40" gives left 10, top 20, right 0, bottom
     * 40. Parts go through Integer.parseInt, so coordinates are whole numbers.
     */
    private static RectF parseRect(String rect) {
        RectF rectF = new RectF();
        String[] s = rect.split(",");
        rectF.left = NumericChecker.isNumeric(s[0]) ? Integer.parseInt(s[0]) : 0;
        rectF.top = NumericChecker.isNumeric(s[1]) ? Integer.parseInt(s[1]) : 0;
        rectF.right = NumericChecker.isNumeric(s[2]) ? Integer.parseInt(s[2]) : 0;
        rectF.bottom = NumericChecker.isNumeric(s[3]) ? Integer.parseInt(s[3]) : 0;
        return rectF;
    }

    /**
     * Each group's title is the page text being searched; pattern is compiled as a
     * case-insensitive regular expression, so regex metacharacters keep their meaning. start and
     * end hold the row segment of the last kept hit and are reset for every group.
     */
    public static List<HighlightedHit> searchPages(List<SearchGroup> inputs, String pattern, int color) {
        List<HighlightedHit> list = new ArrayList<>();
        for (SearchGroup input : inputs) {
            String text = input.title;
            if (TextUtils.isEmpty(text))
                continue;
            Pattern ptn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = ptn.matcher(text);
            // 记录上次匹配关键字的文本的位置
            int start = 0;
            int end = 0;
            // 下面按顺序寻找页面内所有符合条件的关键字
            while (matcher.find()) {
                int matchStart = matcher.start();
                int matchEnd = matcher.end();
                // 非首次匹配时，和上次匹配的段落比较
                if (start != 0 || end != 0) {
                    // next is one past the previous segment's inclusive end, the furthest
                    // exclusive match end still inside it; e.g. with segment 0..5, a match 3..6
                    // ends at 6 <= 6 and is skipped because the previous hit already colours it.
                    int next = end + 1;
                    // 当前匹配完全在上次匹配的段落内时，忽略当前的匹配
                    if (matchEnd <= next) {
                        continue;
                    }
                    // 开始位置在上次匹配范围内，并且结束位置在上次匹配范围后，合并段落
                    if (matchStart >= start && matchStart <= end && matchEnd > next) {
                        list.remove(list.size() - 1);
                        matchStart = start;
                    }
                }
                Pair<HighlightedHit, Pair<String, int[]>> result = buildHighlight(pattern, color, input, matchStart, matchEnd);
                Pair<String, int[]> range = result.second;
                HighlightedHit hit = result.first;
                // A match whose start lies in no row range yields no segment and is skipped
                // without moving start and end.
                if (hit == null || range == null || range.second == null)
                    continue;
                // Only kept hits move start and end forward, so later matches are always compared
                // with the last kept segment.
                if (range.second.length > 1) {
                    list.add(hit);
                    start = range.second[0];
                    end = range.second[1];
                }
            }
        }
        return list;
    }

    /**
     * Widens the match to whole rows via findTextSegment, then re-runs the pattern on that text so
     * every match inside the segment is coloured. matchRanges are offsets within the segment text,
     * while rowStart and rowEnd locate the segment in the page text; mapHighlightRects adds the
     * two together.
     */
    private static Pair<HighlightedHit, Pair<String, int[]>> buildHighlight(final String pattern, final int color, SearchGroup input, final int begin, final int end) {
        Pair<String, int[]> range = findTextSegment(begin, end, input);
        if (range == null) {
            // Returning the null or empty segment lets searchPages skip this match.
            return Pair.create(null, range);
        }
        String text = range.first;
        if (TextUtils.isEmpty(text)) {
            return Pair.create(null, range);
        }
        HighlightedHit hit = new HighlightedHit();
        hit.rowStart = range.second[0];
        hit.rowEnd = range.second[1];
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // 下面按顺序寻找页面内所有符合条件的关键字
        Pattern ptn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = ptn.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int last = matcher.end();
            // 设置所有匹配字段的高亮颜色
            sb.setSpan(new ForegroundColorSpan(color), start, last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hit.matchRanges.add(new Pair<>(start, last));
        }
        hit.pageNo = input.position;
        hit.text = sb;

        return Pair.create(hit, range);
    }

    /**
     * Scans rows from index start for the first whose inclusive end plus one reaches the exclusive
     * match end, and returns that row's end so a match spanning rows widens to the end of the last
     * row it touches; returns 0 when no row reaches it.
     */
    private static int findRangeEnd(int start, int size, List<SearchGroup.HighlightRange> ranges, int end) {
        for (int i = start; i < size; i++) {
            SearchGroup.HighlightRange range = ranges.get(i);
            if (end <= range.end + 1) {
                return range.end;
            }
        }
        return 0;
    }

    /**
     * Picks the first row whose inclusive start..end holds the match start. Example: rows 0..2 and
     * 3..5 with a match 2..5 (end exclusive): 5 > 3, so findRangeEnd picks the second row, giving
     * title.substring(0, 6) with bounds {0, 5}. Returns null when no row holds start.
     */
    private static Pair<String, int[]> findTextSegment(final int start, final int end, SearchGroup input) {
        int size = input.ranges.size();
        for (int i = 0; i < size; i++) {
            SearchGroup.HighlightRange range = input.ranges.get(i);
            if (start >= range.start && start <= range.end) {
                int rangeFirst = range.start;
                int rangeLast;
                if (end <= range.end + 1)
                    rangeLast = range.end;
                else
                    rangeLast = findRangeEnd(i + 1, size, input.ranges, end);
                String text = input.title.substring(rangeFirst, rangeLast + 1);
                return Pair.create(text, new int[]{rangeFirst, rangeLast});
            }
        }
        return null;
    }

    /**
     * Builds and draws on Schedulers.io() and hands the bitmap to action on the main thread;
     * errors go to ErrorLogger. Rectangles for a position are computed once and stored with
     * fragment.putPageRect, so later calls reuse them from getPageRect.
     */
    @SuppressLint("CheckResult")
    public static void loadHighlightedPage(final ImageView currentPage, final int position,
                                           final boolean isFS, final ViewerRetainFragment fragment, final PdfViewState viewState,
                                           Consumer<Bitmap> action) {
        Single.create((SingleOnSubscribe<Bitmap>) emitter -> {
            Pair<RectF, HashMap<Integer, RectF>> data = fragment.getPageRect(position);
            if (data == null) {
                Pair<List<HighlightedHit>, Map<Integer, SearchGroup>> pair = fragment.getSearchResults();
                // Returning here never calls onSuccess, so action is not invoked for this
                // position.
                if (currentPage == null || pair == null)
                    return;
                if (pair.second == null)
                    return;
                SearchGroup group = pair.second.get(position);
                if (group == null)
                    return;
                // Page metadata is loaded lazily; when the cached page file is absent, cachePages
                // indexes all pages of the book on this worker thread before the file is read.
                if (group.summary == null || group.attributes == null) {
                    File json = CacheFileUtils.getSearchJsonFile(viewState.bookId, position);
                    if (!json.exists()) {
                        cachePages(viewState.bookId, viewState.pageCount);
                    }
                    readPageMeta(json, group);
                }
                // summary, the media box string from the page file, becomes the destination
                // rectangle; the map holds one rectangle per highlighted character position.
                data = Pair.create(parseRect(group.summary), mapHighlightRects(group, pair.first));
                fragment.putPageRect(data, position);
            }
            RectF dst = data.first;
            HashMap<Integer, RectF> src = data.second;
            Bitmap output = null;
            if (dst != null && src != null && !src.isEmpty()) {
                BitmapDrawable drawable = (BitmapDrawable) currentPage.getDrawable();
                Bitmap bitmap = null;
                if (drawable != null)
                    bitmap = drawable.getBitmap();
                // Without a bitmap on the view, a blank one is made at page size, using half the
                // page width when isFS is set.
                if (bitmap == null)
                    bitmap = Bitmap.createBitmap((int) (isFS ? viewState.pageWidth / 2F : viewState.pageWidth), viewState.pageHeight, Bitmap.Config.ARGB_4444);
                // Clearing to transparent leaves the output holding only what drawHighlights
                // paints.
                bitmap.eraseColor(Color.argb(0, 0, 0, 0));
                output = BookLauncher.getInstance().drawHighlights(bitmap, dst, src, null);
            }
            if (output == null) {
                // 无高亮区域时输出透明图层
                output = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                output.eraseColor(Color.argb(0, 0, 0, 0));
            }
            emitter.onSuccess(output);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(action, ErrorLogger::logError);
    }

    /**
     * Converts this page's hits into character positions: each offset k in a match range becomes
     * rowStart + k + 1, the one-based numbering compared with the attribute keys. Example:
     * rowStart 3 and match range (1, 3) give positions 5 and 6, so the rectangles stored under
     * keys "5" and "6" are returned.
     */
    private static HashMap<Integer, RectF> mapHighlightRects(SearchGroup group, List<HighlightedHit> hits) {
        HashMap<Integer, RectF> highlightRects = new HashMap<>();
        List<Integer> matched = new ArrayList<>();
        for (HighlightedHit hit : hits) {
            if (hit.pageNo == group.position) {
                for (Pair<Integer, Integer> range : hit.matchRanges) {
                    for (int k = range.first; k < range.second; k++) {
                        matched.add(hit.rowStart + k + 1);
                    }
                }
            }
        }
        Set<Map.Entry<String, String>> entries = group.attributes.entrySet();
        int len = matched.size();
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String value = entry.getValue();
            int idx = 0;
            // Non-numeric keys map to 0, and index 0 is never stored, so such keys add nothing.
            if (NumericChecker.isNumeric(key)) {
                idx = Integer.parseInt(key);
            }
            if (matched.contains(idx)) {
                RectF rectF = parseRect(value);
                if (idx != 0) {
                    highlightRects.put(idx, rectF);
                    i++;
                }
            }
            // Stops once the number of stored rectangles reaches the number of matched positions.
            if (len == i)
                break;
        }
        return highlightRects;
    }

    /**
     * Indexes pages 0 to pageCount-1 of a book through PdfPageRenderer.indexPage, passing each
     * page's merged PDF file and the font file from the book info, which is looked up once before
     * the loop.
     */
    public static void cachePages(int bookId, int pageCount) {
        MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            PdfPageRenderer renderer = new PdfPageRenderer();
            BookInfo info = ContentDao2.getInstance().queryBookInfo(tertiaryDatabase, bookId);
            for (int i = 0; i < pageCount; i++) {
                String pdf = CacheFileUtils.getMergeFile(bookId, i, info.bookBigPdfUrl).getAbsolutePath();
                String fz = CacheFileUtils.getBookFileByName(bookId, info.bookFontUrl).getAbsolutePath();
                renderer.indexPage(mainDatabase, tertiaryDatabase,
                        ContentDao.getInstance().loadBookById(mainDatabase, tertiaryDatabase, bookId), bookId, i, pdf,
                        fz, info.bookFontUrl);
            }
        } catch (Exception e) {
            // A failure on any page ends the loop, so later pages are not indexed; the exception
            // is only printed.
            e.printStackTrace();
        } finally {
            // Both database managers are released even after a failure.
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }
    }
}
