// Stand-in for com.stsepub.EPUBNativeClass, the JNI front of the vendor's native EPUB engine (libstsepub), which
// cannot be had. It does the same work plainly in Java: it reads the real EPUB file (a zip, or the same tree unpacked):
// META-INF/container.xml, the OPF manifest and spine, the NCX or EPUB 3 nav contents and the chapters' XHTML; it lays
// a section's text and pictures out in pages for the view size and font settings it is given, and draws a page's
// text plainly into a bitmap, with the links and pictures of the last drawn page. Books are read unencrypted: the
// safety-file keys are accepted and not applied. Sections are counted from 1, as the engine does.
package com.stsepub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EPUBNativeClass {

    // ---- the open book ----
    private static ZipFile zip;
    private static File rootDir;
    private static final ArrayList<String> spine = new ArrayList<>();
    private static final ArrayList<EpubToc> toc = new ArrayList<>();
    private static boolean rtl, fixedLayout, audio, video;

    // ---- settings ----
    private static int fontSize = 18, charSpace, lineSpace, paragraphSpace, borderX, borderY;
    private static boolean parseLink;
    private static int fontColor = Color.BLACK, backColor = Color.WHITE, linkColor = Color.BLUE;
    private static Typeface typeface = Typeface.DEFAULT;

    // ---- current section and page ----
    private static int sectionNum;
    private static List<Page> sectionPages;
    private static int pageWidth, pageHeight;
    private static Page currentPage;
    private static int pageNum;

    private static final Map<Integer, List<Block>> contents = new HashMap<>();
    private static final Map<String, List<Page>> layouts = new HashMap<>();

    // =============== opening ===============

    public static synchronized void CreateStsEpubDocInstance() {
        freeEpub();
    }

    public static void setSafetyFileInfo(String safetyKey, String fileKey, String fileSecret) {
    }

    public static synchronized boolean openEpubFile(String path) {
        freeEpub();
        if (path == null) {
            return false;
        }
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                File data = new File(file, "bookdata");
                rootDir = new File(data, "META-INF/container.xml").exists() ? data : file;
            } else if (file.isFile()) {
                zip = new ZipFile(file);
            } else {
                return false;
            }
            String opfPath = attribute(read("META-INF/container.xml"), "rootfile", "full-path");
            byte[] opf = read(opfPath);
            if (opfPath == null || opf == null) {
                freeEpub();
                return false;
            }
            readPackage(opfPath, opf);
            return !spine.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
            freeEpub();
            return false;
        }
    }

    public static synchronized void freeEpub() {
        if (zip != null) {
            try {
                zip.close();
            } catch (Exception ignored) {
            }
        }
        zip = null;
        rootDir = null;
        spine.clear();
        toc.clear();
        rtl = fixedLayout = audio = video = false;
        contents.clear();
        layouts.clear();
        sectionNum = 0;
        sectionPages = null;
        freeEpubPage();
    }

    private static void readPackage(String opfPath, byte[] opf) throws Exception {
        String dir = parentDir(opfPath);
        Map<String, String[]> manifest = new HashMap<>();  // id -> {path, media-type, properties}
        ArrayList<String> refs = new ArrayList<>();
        String ncxId = null;
        XmlPullParser p = parser(opf);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e != XmlPullParser.START_TAG) {
                continue;
            }
            String name = localName(p.getName());
            if (name.equals("item")) {
                String type = attr(p, "media-type");
                String[] item = {resolve(dir, attr(p, "href")), type, attr(p, "properties")};
                manifest.put(attr(p, "id"), item);
                audio |= type.startsWith("audio/");
                video |= type.startsWith("video/");
            } else if (name.equals("itemref")) {
                refs.add(attr(p, "idref"));
            } else if (name.equals("spine")) {
                ncxId = attr(p, "toc");
                rtl = "rtl".equals(attr(p, "page-progression-direction"));
            } else if (name.equals("meta") && "rendition:layout".equals(attr(p, "property"))) {
                fixedLayout = "pre-paginated".equals(p.nextText().trim());
            }
        }
        for (String id : refs) {
            String[] item = manifest.get(id);
            if (item != null) {
                spine.add(item[0]);
            }
        }
        String[] ncx = ncxId != null ? manifest.get(ncxId) : null;
        String[] nav = null;
        for (String[] item : manifest.values()) {
            if (ncx == null && "application/x-dtbncx+xml".equals(item[1])) {
                ncx = item;
            }
            if ((" " + item[2] + " ").contains(" nav ")) {
                nav = item;
            }
        }
        if (ncx != null && read(ncx[0]) != null) {
            readNcx(ncx[0]);
        } else if (nav != null && read(nav[0]) != null) {
            readNav(nav[0]);
        }
    }

    private static void readNcx(String path) throws Exception {
        XmlPullParser p = parser(read(path));
        String dir = parentDir(path);
        int depth = -1;
        EpubToc entry = null;
        boolean inLabel = false;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            String name = p.getName() == null ? "" : localName(p.getName());
            if (e == XmlPullParser.START_TAG) {
                if (name.equals("navPoint")) {
                    depth++;
                    entry = new EpubToc();
                    entry.m_nLevel = depth;
                    entry.m_szText = "";
                    entry.m_szAnchor = "";
                    String order = attr(p, "playOrder");
                    entry.m_nPlayOrder = order.isEmpty() ? toc.size() + 1 : Integer.parseInt(order.trim());
                    toc.add(entry);
                } else if (name.equals("navLabel")) {
                    inLabel = true;
                } else if (name.equals("text") && inLabel && entry != null) {
                    entry.m_szText = collapse(p.nextText());
                } else if (name.equals("content") && entry != null) {
                    setTarget(entry, resolve(dir, attr(p, "src")));
                }
            } else if (e == XmlPullParser.END_TAG) {
                if (name.equals("navPoint")) {
                    depth--;
                } else if (name.equals("navLabel")) {
                    inLabel = false;
                }
            }
        }
    }

    private static void readNav(String path) throws Exception {
        XmlPullParser p = parser(read(path));
        String dir = parentDir(path);
        int navDepth = 0, olDepth = 0;
        boolean inToc = false;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            String name = p.getName() == null ? "" : localName(p.getName()).toLowerCase(Locale.US);
            if (e == XmlPullParser.START_TAG) {
                if (name.equals("nav")) {
                    navDepth++;
                    String type = attr(p, "epub:type") + attr(p, "type");
                    inToc = navDepth == 1 && (type.contains("toc") || toc.isEmpty());
                } else if (inToc && name.equals("ol")) {
                    olDepth++;
                } else if (inToc && name.equals("a")) {
                    EpubToc entry = new EpubToc();
                    entry.m_nLevel = Math.max(0, olDepth - 1);
                    entry.m_nPlayOrder = toc.size() + 1;
                    entry.m_szAnchor = "";
                    setTarget(entry, resolve(dir, attr(p, "href")));
                    entry.m_szText = collapse(textOf(p));
                    toc.add(entry);
                }
            } else if (e == XmlPullParser.END_TAG) {
                if (name.equals("nav")) {
                    navDepth--;
                    if (navDepth == 0 && inToc && !toc.isEmpty()) {
                        return;
                    }
                } else if (inToc && name.equals("ol")) {
                    olDepth--;
                }
            }
        }
    }

    private static void setTarget(EpubToc entry, String target) {
        int hash = target.indexOf('#');
        entry.m_szAnchor = hash >= 0 ? target.substring(hash + 1) : "";
        entry.m_nChapter = spine.indexOf(hash >= 0 ? target.substring(0, hash) : target) + 1;
    }

    // =============== book facts ===============

    public static synchronized ArrayList<EpubToc> getEpubTocList() {
        return new ArrayList<>(toc);
    }

    public static synchronized int getEpubSectionSum() {
        return spine.size();
    }

    static synchronized ArrayList<String> getSectionPaths() {
        return new ArrayList<>(spine);
    }

    public static synchronized int getReadDirection() {
        return rtl ? 1 : 0;
    }

    public static synchronized boolean isRenditionLayout() {
        return fixedLayout;
    }

    public static synchronized boolean hasAudio() {
        return audio;
    }

    public static synchronized boolean hasVideo() {
        return video;
    }

    public static synchronized byte[] getHtmlContent(int section) {
        byte[] data = section >= 1 && section <= spine.size() ? read(spine.get(section - 1)) : null;
        return data != null ? data : new byte[0];
    }

    public static synchronized byte[] getFileContent(String path) {
        return read(path);
    }

    public static synchronized String getBaseFileDir(int section) {
        return section >= 1 && section <= spine.size() ? parentDir(spine.get(section - 1)) : "";
    }

    // =============== current section ===============

    public static synchronized void setEpubSectionNum(int section) {
        if (section != sectionNum) {
            sectionPages = null;
            freeEpubPage();
        }
        sectionNum = section;
    }

    public static synchronized void setEpubSectionNumByPath(String path) {
        String wanted = normalize(path == null ? "" : path.split("#")[0]);
        for (int i = 0; i < spine.size(); i++) {
            if (spine.get(i).equals(wanted) || wanted.endsWith("/" + spine.get(i))) {
                setEpubSectionNum(i + 1);
                return;
            }
        }
    }

    public static synchronized int getEpubSectionNum() {
        return sectionNum;
    }

    public static synchronized String getEpubSectionPath() {
        return sectionNum >= 1 && sectionNum <= spine.size() ? spine.get(sectionNum - 1) : "";
    }

    /** Lays the current section out in pages of w x h. */
    public static synchronized void parseEpubPage(int w, int h) {
        pageWidth = w;
        pageHeight = h;
        sectionPages = layout(sectionNum, w, h);
        freeEpubPage();
    }

    public static synchronized int getEpubPageSum() {
        return sectionPages == null ? 0 : sectionPages.size();
    }

    public static synchronized int getEpubPageNum() {
        return pageNum;
    }

    /** Number of pages of a section laid out in w x h with the present settings. */
    public static synchronized int computeEpubPage(int w, int h, int section) {
        return layout(section, w, h).size();
    }

    // =============== settings ===============

    public static synchronized void setFontFilePath(String path) {
        typeface = Typeface.DEFAULT;
        if (path != null && new File(path).isFile()) {
            try {
                typeface = Typeface.createFromFile(path);
            } catch (Exception ignored) {
            }
        }
        layouts.clear();
    }

    public static synchronized void setEpubFontSize(int size) {
        fontSize = size;
        layouts.clear();
    }

    public static synchronized void setEpubCharSpace(int space) {
        charSpace = space;
        layouts.clear();
    }

    public static synchronized void setEpubLineSpace(int space) {
        lineSpace = space;
        layouts.clear();
    }

    public static synchronized void setEpubParagraphSpace(int space) {
        paragraphSpace = space;
        layouts.clear();
    }

    public static synchronized void setEpubBorder(int x, int y) {
        borderX = x;
        borderY = y;
        layouts.clear();
    }

    public static synchronized void setEpubParseLink(boolean parse) {
        parseLink = parse;
    }

    public static synchronized void setEpubLinkColor(int r, int g, int b, int a) {
        linkColor = Color.argb(a, r, g, b);
    }

    public static synchronized void setEpubFontColor(int r, int g, int b, int a) {
        fontColor = Color.argb(a, r, g, b);
    }

    public static synchronized void setEpubBackColor(int r, int g, int b, int a) {
        backColor = Color.argb(a, r, g, b);
    }

    // =============== freeing ===============

    public static synchronized void freeEpubPage() {
        currentPage = null;
        pageNum = 0;
    }

    public static synchronized void clearSection() {
        layouts.clear();
        sectionPages = null;
        freeEpubPage();
    }

    public static synchronized void preClearKeepedEpubPage() {
        layouts.clear();
    }

    public static synchronized void freeTextInfo() {
        contents.clear();
    }

    // =============== pages ===============

    /** Draws a page of the current section (laid out by parseEpubPage) and keeps it as the current page. */
    public static synchronized Bitmap getEpubBitmap(int page, int x, int y) {
        if (sectionPages == null || page < 1 || page > sectionPages.size() || pageWidth <= 0 || pageHeight <= 0) {
            return null;
        }
        currentPage = sectionPages.get(page - 1);
        pageNum = page;
        List<Block> blocks = content(sectionNum);
        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backColor);
        Paint paint = textPaint();
        for (Line line : currentPage.lines) {
            Block block = blocks.get(line.block);
            float left = line.x;
            for (int i = line.start; i < line.end; i++) {
                paint.setColor(parseLink && block.hrefs.get(i) != null ? linkColor : fontColor);
                paint.setFakeBoldText(block.heading);
                canvas.drawText(block.text, i, i + 1, left, line.baseline, paint);
                left += paint.measureText(block.text, i, i + 1) + charSpace;
            }
        }
        for (ImageValue.EpubImage image : currentPage.images) {
            Bitmap picture = decode(image.imgkey);
            if (picture != null) {
                canvas.drawBitmap(picture, null, new RectF(image.x0, image.y0, image.x1, image.y1), null);
            }
        }
        return bitmap;
    }

    public static synchronized ArrayList<LinkValue> getEpubLinkList() {
        ArrayList<LinkValue> list = new ArrayList<>();
        if (currentPage != null && parseLink) {
            for (LinkValue link : currentPage.links) {
                LinkValue copy = new LinkValue();
                copy.m_fLeft = link.m_fLeft;
                copy.m_fTop = link.m_fTop;
                copy.m_fWidth = link.m_fWidth;
                copy.m_fHeight = link.m_fHeight;
                copy.m_bIsUrl = link.m_bIsUrl;
                copy.src = link.src;
                copy.m_nChapterNum = link.m_nChapterNum;
                list.add(copy);
            }
        }
        return list;
    }

    public static synchronized void getEpubImage(ImageValue value) {
        value.imglist.clear();
        if (currentPage != null) {
            value.imglist.addAll(currentPage.images);
        }
    }

    /** Draws a picture of the book, whole and centred, into the given bitmap. */
    public static synchronized void renderEpubImage(String imgkey, Bitmap bitmap) {
        Bitmap picture = decode(imgkey);
        if (picture == null || bitmap == null) {
            return;
        }
        float scale = Math.min(bitmap.getWidth() / (float) picture.getWidth(), bitmap.getHeight() / (float) picture.getHeight());
        float w = picture.getWidth() * scale, h = picture.getHeight() * scale;
        float left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
        new Canvas(bitmap).drawBitmap(picture, null, new RectF(left, top, left + w, top + h), null);
    }

    /** The first max characters of a page of the current section. */
    public static synchronized boolean getEpubPageString(int page, int max, Abbreviation abbreviation) {
        if (sectionPages == null || page < 1 || page > sectionPages.size()) {
            return false;
        }
        List<Block> blocks = content(sectionNum);
        StringBuilder text = new StringBuilder();
        for (Line line : sectionPages.get(page - 1).lines) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(blocks.get(line.block).text, line.start, line.end);
        }
        String s = text.toString().trim();
        for (int i = 0; i < s.length() && i < max; i++) {
            abbreviation.wordlist.add((int) s.charAt(i));
        }
        return true;
    }

    // =============== layout ===============

    private static class Block {
        final StringBuilder text = new StringBuilder();
        final ArrayList<String> hrefs = new ArrayList<>();
        String image;
        boolean heading;
    }

    private static class Line {
        int block, start, end;
        float x, baseline;
    }

    private static class Page {
        final ArrayList<Line> lines = new ArrayList<>();
        final ArrayList<ImageValue.EpubImage> images = new ArrayList<>();
        final ArrayList<LinkValue> links = new ArrayList<>();
    }

    private static Paint textPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        return paint;
    }

    private static List<Page> layout(int section, int w, int h) {
        String key = section + ":" + w + "x" + h;
        List<Page> pages = layouts.get(key);
        if (pages != null) {
            return pages;
        }
        pages = new ArrayList<>();
        List<Block> blocks = content(section);
        float contentW = Math.max(1, w - 2 * borderX), contentH = Math.max(1, h - 2 * borderY);
        float lineHeight = fontSize + lineSpace;
        Paint paint = textPaint();
        Page page = new Page();
        float y = 0;
        for (int b = 0; b < blocks.size(); b++) {
            Block block = blocks.get(b);
            if (block.image != null) {
                int[] size = imageSize(block.image);
                if (size == null) {
                    continue;
                }
                float scale = Math.min(1f, Math.min(contentW / size[0], contentH / size[1]));
                float iw = size[0] * scale, ih = size[1] * scale;
                if (y + ih > contentH && !isEmpty(page)) {
                    pages.add(page);
                    page = new Page();
                    y = 0;
                }
                ImageValue.EpubImage image = new ImageValue.EpubImage();
                image.imgkey = block.image;
                image.width = size[0];
                image.height = size[1];
                image.x0 = borderX + (contentW - iw) / 2;
                image.y0 = borderY + y;
                image.x1 = image.x0 + iw;
                image.y1 = image.y0 + ih;
                page.images.add(image);
                y += ih + paragraphSpace;
                continue;
            }
            paint.setFakeBoldText(block.heading);
            String text = block.text.toString();
            int start = 0;
            while (start < text.length()) {
                int end = start, lastSpace = -1;
                float width = 0;
                while (end < text.length()) {
                    float cw = paint.measureText(text, end, end + 1) + charSpace;
                    if (width + cw > contentW && end > start) {
                        break;
                    }
                    if (text.charAt(end) == ' ') {
                        lastSpace = end;
                    }
                    width += cw;
                    end++;
                }
                if (end < text.length() && lastSpace > start && text.charAt(end) != ' ') {
                    end = lastSpace + 1;
                }
                if (y + fontSize > contentH && !isEmpty(page)) {
                    pages.add(page);
                    page = new Page();
                    y = 0;
                }
                Line line = new Line();
                line.block = b;
                line.start = start;
                line.end = end;
                line.x = borderX;
                line.baseline = borderY + y + fontSize;
                page.lines.add(line);
                addLinks(page, block, line, paint, lineHeight);
                y += lineHeight;
                start = end;
                while (start < text.length() && text.charAt(start) == ' ') {
                    start++;
                }
            }
            y += paragraphSpace;
        }
        pages.add(page);
        layouts.put(key, pages);
        return pages;
    }

    private static boolean isEmpty(Page page) {
        return page.lines.isEmpty() && page.images.isEmpty();
    }

    private static void addLinks(Page page, Block block, Line line, Paint paint, float lineHeight) {
        float left = line.x;
        LinkValue link = null;
        for (int i = line.start; i < line.end; i++) {
            String href = block.hrefs.get(i);
            float cw = paint.measureText(block.text, i, i + 1) + charSpace;
            if (href != null && link != null && href.equals(link.src)) {
                link.m_fWidth += cw;
            } else if (href != null) {
                link = new LinkValue();
                link.src = href;
                link.m_bIsUrl = href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
                if (!link.m_bIsUrl) {
                    int hash = href.indexOf('#');
                    link.m_nChapterNum = spine.indexOf(hash >= 0 ? href.substring(0, hash) : href) + 1;
                }
                link.m_fLeft = left;
                link.m_fTop = line.baseline - paint.getTextSize();
                link.m_fWidth = cw;
                link.m_fHeight = lineHeight;
                page.links.add(link);
            } else {
                link = null;
            }
            left += cw;
        }
    }

    // =============== chapter text ===============

    private static final String BLOCKS = " p div h1 h2 h3 h4 h5 h6 li ul ol blockquote section article header footer "
            + "tr table dt dd dl pre figure figcaption hr body aside center ";
    private static final String SKIPPED = " head script style title ";

    private static List<Block> content(int section) {
        List<Block> blocks = contents.get(section);
        if (blocks != null) {
            return blocks;
        }
        blocks = new ArrayList<>();
        contents.put(section, blocks);
        if (section < 1 || section > spine.size()) {
            return blocks;
        }
        String path = spine.get(section - 1);
        byte[] html = read(path);
        if (html == null) {
            return blocks;
        }
        String dir = parentDir(path);
        Block block = new Block();
        ArrayList<String> links = new ArrayList<>();
        int skip = 0;
        int heading = 0;
        try {
            XmlPullParser p = parser(html);
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                String name = p.getName() == null ? "" : p.getName().toLowerCase(Locale.US);
                String local = localName(name);
                if (e == XmlPullParser.START_TAG) {
                    if (SKIPPED.contains(" " + local + " ")) {
                        skip++;
                    } else if (skip > 0) {
                        continue;
                    } else if (BLOCKS.contains(" " + local + " ") || local.equals("br")) {
                        block = flush(blocks, block);
                        if (local.matches("h[1-6]")) {
                            heading++;
                        }
                        block.heading = heading > 0;
                    } else if (local.equals("img") || local.equals("image")) {
                        String src = attr(p, "src");
                        if (src.isEmpty()) {
                            src = attr(p, "xlink:href");
                        }
                        if (src.isEmpty()) {
                            src = attr(p, "href");
                        }
                        if (!src.isEmpty()) {
                            block = flush(blocks, block);
                            block.image = resolve(dir, src);
                            block = flush(blocks, block);
                            block.heading = heading > 0;
                        }
                    } else if (local.equals("a")) {
                        String href = attr(p, "href");
                        links.add(href.isEmpty() ? null : href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? href
                                : href.startsWith("#") ? path + href : resolve(dir, href));
                    }
                } else if (e == XmlPullParser.END_TAG) {
                    if (SKIPPED.contains(" " + local + " ")) {
                        skip--;
                    } else if (skip > 0) {
                        continue;
                    } else if (BLOCKS.contains(" " + local + " ")) {
                        block = flush(blocks, block);
                        if (local.matches("h[1-6]")) {
                            heading--;
                        }
                        block.heading = heading > 0;
                    } else if (local.equals("a") && !links.isEmpty()) {
                        links.remove(links.size() - 1);
                    }
                } else if (e == XmlPullParser.TEXT && skip == 0) {
                    String href = links.isEmpty() ? null : links.get(links.size() - 1);
                    for (char c : p.getText().toCharArray()) {
                        boolean space = Character.isWhitespace(c) || c == '\u00a0';
                        if (space && (block.text.length() == 0 || block.text.charAt(block.text.length() - 1) == ' ')) {
                            continue;
                        }
                        block.text.append(space ? ' ' : c);
                        block.hrefs.add(href);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        flush(blocks, block);
        return blocks;
    }

    private static Block flush(List<Block> blocks, Block block) {
        while (block.text.length() > 0 && block.text.charAt(block.text.length() - 1) == ' ') {
            block.text.setLength(block.text.length() - 1);
            block.hrefs.remove(block.hrefs.size() - 1);
        }
        if (block.text.length() == 0 && block.image == null) {
            return block;
        }
        blocks.add(block);
        return new Block();
    }

    // =============== pictures ===============

    private static int[] imageSize(String path) {
        byte[] data = read(path);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options.outWidth > 0 && options.outHeight > 0 ? new int[]{options.outWidth, options.outHeight} : null;
    }

    private static Bitmap decode(String path) {
        byte[] data = path == null ? null : read(path);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    // =============== files and XML ===============

    private static byte[] read(String path) {
        if (path == null) {
            return null;
        }
        String name = normalize(path);
        try {
            InputStream in;
            if (zip != null) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    return null;
                }
                in = zip.getInputStream(entry);
            } else if (rootDir != null) {
                File file = new File(rootDir, name);
                if (!file.isFile()) {
                    return null;
                }
                in = new FileInputStream(file);
            } else {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String normalize(String path) {
        String p = path.replace('\\', '/');
        if (rootDir != null && p.startsWith(rootDir.getPath())) {
            p = p.substring(rootDir.getPath().length());
        }
        ArrayList<String> parts = new ArrayList<>();
        for (String part : p.split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    private static String parentDir(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash + 1) : "";
    }

    private static String resolve(String dir, String href) {
        try {
            href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
        }
        int hash = href.indexOf('#');
        String file = hash >= 0 ? href.substring(0, hash) : href;
        String fragment = hash >= 0 ? href.substring(hash) : "";
        return normalize(file.startsWith("/") ? file : dir + file) + fragment;
    }

    private static final String[][] ENTITIES = {{"nbsp", "160"}, {"ensp", "8194"}, {"emsp", "8195"},
            {"thinsp", "8201"}, {"copy", "169"}, {"reg", "174"}, {"mdash", "8212"}, {"ndash", "8211"},
            {"hellip", "8230"}, {"lsquo", "8216"}, {"rsquo", "8217"}, {"ldquo", "8220"}, {"rdquo", "8221"},
            {"middot", "183"}, {"laquo", "171"}, {"raquo", "187"}};

    private static XmlPullParser parser(byte[] data) throws Exception {
        // HTML's named entities become character references, which every XML parser knows
        String text = new String(data, StandardCharsets.ISO_8859_1);
        for (String[] entity : ENTITIES) {
            text = text.replace("&" + entity[0] + ";", "&#" + entity[1] + ";");
        }
        XmlPullParser p = Xml.newPullParser();
        try {
            p.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (Exception ignored) {
        }
        p.setInput(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), null);
        return p;
    }

    private static String localName(String name) {
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static String attr(XmlPullParser p, String name) {
        for (int i = 0; i < p.getAttributeCount(); i++) {
            if (p.getAttributeName(i).equalsIgnoreCase(name)) {
                return p.getAttributeValue(i);
            }
        }
        return "";
    }

    private static String attribute(byte[] xml, String tag, String name) throws Exception {
        if (xml == null) {
            return null;
        }
        XmlPullParser p = parser(xml);
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && localName(p.getName()).equals(tag)) {
                return attr(p, name);
            }
        }
        return null;
    }

    private static String textOf(XmlPullParser p) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int e = p.next();
            if (e == XmlPullParser.START_TAG) {
                depth++;
            } else if (e == XmlPullParser.END_TAG) {
                depth--;
            } else if (e == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (e == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString();
    }

    private static String collapse(String text) {
        return text == null ? "" : text.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }
}
