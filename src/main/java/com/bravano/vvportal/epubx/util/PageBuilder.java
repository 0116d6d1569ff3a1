package com.bravano.vvportal.epubx.util;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.bravano.vvportal.epubx.activity.model.ContentCallback;
import com.bravano.vvportal.epubx.search.result.SearchResult;
import com.bravano.vvportal.epubx.search.result.SearchText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Builds the HTML page a chapter is shown (and counted) with in a WebView, reads the book's files and
// config, and finds search hits in a chapter's text.
public class PageBuilder {

    private static final String VIEWPORT_META = "<meta name=\"viewport\" content=\"width=device-width,user-scalable=no\" />\r\n";
    private static final String SCRIPT_TAGS = "<script src = \"file:///android_asset/zepto.js\"></script>\r\n"
            + "<script src = \"file:///android_asset/fx.js\"></script>\r\n"
            + "<script src = \"file:///android_asset/epubStyle.js\"></script>\r\n";
    private static final String HIGHLIGHT_COLOR = "#ffd54f";
    // characters of context shown on each side of a search hit
    private static final int SNIPPET_CONTEXT = 20;

    private static final HashMap<String, JSONObject> configCache = new HashMap<>();

    public static synchronized void clearCache() {
        configCache.clear();
    }

    // the bytes of a file of the unpacked book (a path or a file:// url), or null
    public static byte[] readFile(String path) {
        if (path == null || path.isEmpty()) return null;
        File file = new File(toLocalPath(path));
        if (!file.isFile()) return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // the book's config json ({"files": {"<path in the book>": {"width": w, "height": h}, ...}}), or null
    public static synchronized JSONObject parseConfig(String path) {
        JSONObject config = configCache.get(path);
        if (config != null) return config;
        byte[] data = readFile(path);
        if (data == null) return null;
        try {
            config = new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        configCache.put(path, config);
        return config;
    }

    public static FileDimension getFileDimension(JSONObject config, String relPath) {
        JSONObject files = config != null ? config.optJSONObject("files") : null;
        JSONObject file = files != null ? files.optJSONObject(relPath) : null;
        if (file == null) {
            return new FileDimension(0, 0);
        }
        return new FileDimension(file.optInt("width"), file.optInt("height"));
    }

    /**
     * The page for the WebView: the chapter's xhtml with the viewport, the reader's scripts and a style for
     * the font settings; reflowable chapters lay out in screen-wide columns (one column per page, two in
     * landscape) when the book turns pages (readDirection 1) and in one long column when it scrolls (2).
     * A keyword is highlighted; in a page that is shown (not the one pages are counted in) alt texts report
     * a tap to the page's bridge.
     */
    public static String buildPage(String baseUrl, String resPrefix, String html, JSONObject config,
                                   boolean landscape, int screenW, int screenH, int readDirection,
                                   boolean fixedLayout, boolean forCounting, String keyword,
                                   ContentCallback settings) {
        if (html == null) html = "";
        StringBuilder head = new StringBuilder();
        if (!fixedLayout) {
            head.append(VIEWPORT_META);
        }
        head.append(SCRIPT_TAGS);
        if (!fixedLayout && settings != null) {
            head.append("<style type=\"text/css\">\r\n").append(buildStyle(landscape, screenW, screenH, readDirection, settings))
                    .append("</style>\r\n");
        }

        String body = html;
        if (!forCounting) {
            body = addAltHandlers(body);
        }
        if (keyword != null && !keyword.isEmpty()) {
            body = highlightInHtml(body, keyword);
        }

        Matcher headMatcher = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE).matcher(body);
        if (headMatcher.find()) {
            return body.substring(0, headMatcher.end()) + "\r\n" + head + body.substring(headMatcher.end());
        }
        Matcher htmlMatcher = Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE).matcher(body);
        if (htmlMatcher.find()) {
            return body.substring(0, htmlMatcher.end()) + "<head>" + head + "</head>" + body.substring(htmlMatcher.end());
        }
        return "<html><head>" + head + "</head><body>" + body + "</body></html>";
    }

    private static String buildStyle(boolean landscape, int screenW, int screenH, int readDirection, ContentCallback settings) {
        StringBuilder css = new StringBuilder();
        String fontFamily = settings.getFontFamily();
        String family = "";
        if (fontFamily != null && !fontFamily.isEmpty()) {
            family = fontFamily.contains(".") ? fontFamily.substring(0, fontFamily.indexOf('.')) : fontFamily;
            css.append("@font-face{font-family:'").append(family).append("';src:url('").append(fontFamily).append("');}\r\n");
        }
        css.append("html,body{margin:0;padding:0;}\r\n");
        css.append("body{");
        if (settings.getFontSize() > 0) {
            css.append("font-size:").append(settings.getFontSize()).append("px;");
        }
        if (settings.getLineHeight() > 0) {
            css.append("line-height:").append(settings.getLineHeight()).append("px;");
        }
        if (!family.isEmpty()) {
            css.append("font-family:'").append(family).append("';");
        }
        if (settings.isNightMode()) {
            css.append("color:#b4b4b4;");
        }
        if (readDirection != 2 && screenW > 0 && screenH > 0) {
            int columnWidth = landscape ? screenW / 2 : screenW;
            css.append("height:").append(screenH).append("px;")
                    .append("column-width:").append(columnWidth).append("px;")
                    .append("column-gap:0;column-fill:auto;");
        }
        css.append("}\r\n");
        if (settings.getLineHeight() > 0) {
            css.append("p,div,span{line-height:").append(settings.getLineHeight()).append("px;}\r\n");
        }
        if (settings.getParagraphHeight() > 0) {
            css.append("p{margin-top:0;margin-bottom:").append(settings.getParagraphHeight()).append("px;}\r\n");
        }
        css.append("img{max-width:100%;max-height:").append(screenH > 0 ? screenH + "px" : "100%").append(";}\r\n");
        return css.toString();
    }

    // a tap on an element with an alt text hands the text and the element's box to the page's bridge
    private static String addAltHandlers(String html) {
        Matcher matcher = Pattern.compile("<(img|image)(\\s[^>]*?\\salt\\s*=\\s*\"[^\"]+\"[^>]*?)(/?)>",
                Pattern.CASE_INSENSITIVE).matcher(html);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String tag = "<" + matcher.group(1) + matcher.group(2)
                    + " onclick=\"var r=this.getBoundingClientRect();imagelistner.showAlt(this.getAttribute('alt'),r.left,r.top,r.right,r.bottom,window.devicePixelRatio)\""
                    + matcher.group(3) + ">";
            matcher.appendReplacement(sb, Matcher.quoteReplacement(tag));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    // marks the keyword in the text between the tags of the body
    private static String highlightInHtml(String html, String keyword) {
        Matcher bodyMatcher = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        int start = bodyMatcher.find() ? bodyMatcher.end() : 0;
        Pattern word = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        StringBuilder out = new StringBuilder(html.substring(0, start));
        int i = start;
        while (i < html.length()) {
            int tagStart = html.indexOf('<', i);
            int textEnd = tagStart == -1 ? html.length() : tagStart;
            Matcher m = word.matcher(html.substring(i, textEnd));
            StringBuffer text = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(text, Matcher.quoteReplacement(
                        "<span class=\"epubx_search\" style=\"background:" + HIGHLIGHT_COLOR + "\">" + m.group() + "</span>"));
            }
            m.appendTail(text);
            out.append(text);
            if (tagStart == -1) break;
            int tagEnd = html.indexOf('>', tagStart);
            if (tagEnd == -1) tagEnd = html.length() - 1;
            out.append(html, tagStart, tagEnd + 1);
            i = tagEnd + 1;
        }
        return out.toString();
    }

    /**
     * Adds the hits of pattern in a chapter's html: each with the chapter, its title, a page tag ("page_"
     * and the hit's number in the chapter) and the text around it with the pattern marked.
     */
    public static void collectMatches(ArrayList<SearchResult> results, int chapter, String title, String html, String pattern) {
        if (html == null || html.isEmpty() || pattern == null || pattern.isEmpty()) return;
        String text = htmlToText(html);
        Matcher m = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE).matcher(text);
        int hit = 0;
        while (m.find()) {
            hit++;
            int from = Math.max(0, m.start() - SNIPPET_CONTEXT);
            int to = Math.min(text.length(), m.end() + SNIPPET_CONTEXT);
            String snippet = text.substring(from, to);
            results.add(new SearchResult(chapter, title, "page_" + hit, highlightKeyword(pattern, snippet)));
        }
    }

    private static String htmlToText(String html) {
        String text = html;
        Matcher bodyMatcher = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE).matcher(text);
        if (bodyMatcher.find()) {
            text = text.substring(bodyMatcher.end());
        }
        text = text.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ");
        text = text.replaceAll("<[^>]*>", " ");
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        return text.replaceAll("\\s+", " ").trim();
    }

    public static String getTimeText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
    }

    // the text with every occurrence of query coloured
    public static SearchText highlightKeyword(String query, String text) {
        SearchText searchText = new SearchText(text);
        if (query == null || query.isEmpty()) return searchText;
        Matcher m = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(text);
        while (m.find()) {
            searchText.setSpan(new ForegroundColorSpan(Color.RED), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return searchText;
    }

    private static String toLocalPath(String path) {
        String p = path;
        if (p.startsWith("file://")) {
            p = p.substring("file://".length());
            try {
                p = URLDecoder.decode(p, "UTF-8");
            } catch (Exception ignored) {
            }
        }
        int query = p.indexOf('?');
        return query != -1 ? p.substring(0, query) : p;
    }
}
