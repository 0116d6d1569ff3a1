// Stand-in for the native PDF engine (libstspdf, class PDFDocument), which is not served. It hands on to Apache
// PDFBox: a page file is opened with PDFBox, its page sizes are the PDF's own, drawPage renders the page into the
// caller's bitmap, and extractTextJSON gives the page text with one box per character in the engine's JSON form.
// Pages are numbered from 1. Error codes of open(): 0 ok, 70001 no file, 70104 the file lacks its PDF head
// (the caller merges the head back in and retries), 70107 the file can't be parsed as a PDF.
package com.stspdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PDFDocument {

    public static final int ERROR_NO_FILE = 70001;
    public static final int ERROR_NO_HEAD = 70104;
    public static final int ERROR_PARSE = 70107;

    private static String fontResourcePath;
    private static char fontPathSeparator = '/';

    private final boolean forEdit;
    private String fontFilePath;
    private String[] fc;
    private PDDocument document;
    private int openedPage = -1;

    public PDFDocument(boolean forEdit) {
        this.forEdit = forEdit;
    }

    public static void initFontFileResource(String path, char separator) {
        fontResourcePath = path;
        fontPathSeparator = separator;
    }

    public void setFontFilePath(String path) {
        fontFilePath = path;
    }

    /** The reader's keys: app key, user key and the page's extra key. */
    public void setFC(String appKey, String userKey, String extraKey) {
        fc = new String[]{appKey, userKey, extraKey};
    }

    public int open(String path) {
        free();
        File file = new File(path);
        if (!file.isFile()) return ERROR_NO_FILE;
        if (!hasPdfHead(file)) return ERROR_NO_HEAD;
        try {
            document = Loader.loadPDF(file);
            return 0;
        } catch (IOException e) {
            return ERROR_PARSE;
        }
    }

    private static boolean hasPdfHead(File file) {
        byte[] head = new byte[5];
        try (InputStream in = new FileInputStream(file)) {
            return in.read(head) == 5 && new String(head, StandardCharsets.US_ASCII).equals("%PDF-");
        } catch (IOException e) {
            return false;
        }
    }

    private PDPage page(int pageNo) {
        if (document == null || pageNo < 1 || pageNo > document.getNumberOfPages()) return null;
        return document.getPage(pageNo - 1);
    }

    public float getPageWidth(int pageNo) {
        PDPage page = page(pageNo);
        if (page == null) return 0;
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? box.getWidth() : box.getHeight();
    }

    public float getPageHeight(int pageNo) {
        PDPage page = page(pageNo);
        if (page == null) return 0;
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? box.getHeight() : box.getWidth();
    }

    public int openPage(int pageNo) {
        if (page(pageNo) == null) return -1;
        openedPage = pageNo;
        return 0;
    }

    /** Draws the page at {@code scale} (pixels per PDF point) with its top-left corner at (x, y) of the bitmap. */
    public int drawPage(int pageNo, float scale, int x, int y, Bitmap bitmap) {
        if (page(pageNo) == null || bitmap == null || scale <= 0) return -1;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            // renderPageToGraphics clears the page with the background colour (black unless set)
            g.setBackground(java.awt.Color.WHITE);
            g.translate(x, y);
            new PDFRenderer(document).renderPageToGraphics(pageNo - 1, g, scale);
        } catch (IOException e) {
            return -2;
        } finally {
            g.dispose();
        }
        int[] pixels = new int[w * h];
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return 0;
    }

    /**
     * The page text as the engine gives it: {"MediaBox":"0,0,w,h","Content":[{"t":hex(line),"c":[{"r":"l,t,r,b",
     * "s":"n"},...]},...]}: one entry per text line, "t" the line in UTF-8 hex, and per character its box in page
     * points (top-left origin) and its 1-based place in the page text.
     */
    public String extractTextJSON(int pageNo) {
        if (page(pageNo) == null) return null;
        final List<List<TextPosition>> lines = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) throws IOException {
                    lines.add(new ArrayList<>(positions));
                    texts.add(text);
                    super.writeString(text, positions);
                }
            };
            stripper.setStartPage(pageNo);
            stripper.setEndPage(pageNo);
            stripper.getText(document);
        } catch (IOException e) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{\"MediaBox\":\"0,0,").append((int) getPageWidth(pageNo)).append(',')
                .append((int) getPageHeight(pageNo)).append("\",\"Content\":[");
        int index = 0;
        for (int i = 0; i < lines.size(); i++) {
            List<TextPosition> positions = lines.get(i);
            StringBuilder line = new StringBuilder();
            StringBuilder chars = new StringBuilder();
            for (TextPosition p : positions) {
                String unicode = p.getUnicode();
                if (unicode == null || unicode.isEmpty()) continue;
                line.append(unicode);
                for (int k = 0; k < unicode.length(); k++) {
                    index++;
                    if (chars.length() > 0) chars.append(',');
                    int left = Math.round(p.getXDirAdj());
                    int bottom = Math.round(p.getYDirAdj());
                    int top = Math.round(p.getYDirAdj() - p.getHeightDir());
                    int right = Math.round(p.getXDirAdj() + p.getWidthDirAdj());
                    chars.append("{\"r\":\"").append(left).append(',').append(top).append(',').append(right)
                            .append(',').append(bottom).append("\",\"s\":\"").append(index).append("\"}");
                }
            }
            if (line.length() == 0) continue;
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append("{\"t\":\"").append(hex(line.toString())).append("\",\"c\":[").append(chars).append("]}");
        }
        sb.append("]}");
        return sb.toString();
    }

    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public void enforcementClear() {
        openedPage = -1;
    }

    public void free() {
        openedPage = -1;
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
            document = null;
        }
    }
}
