package com.bravano.vvportal.epubx;

import com.SafetyFile.StsFSCNativeClass;
import com.bravano.vvportal.helper.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a small EPUB for the WebView reader the way the app keeps it: unpacked under <book>/bookdata/, the
 * contents plain, the chapters ciphered with the book key and the pictures with their per-file keys (as the
 * reader's EpubDocument expects them). Three chapters; the second holds a picture whose .webp twin is there too.
 */
public class TestEpubX {

    public static final String KEY = "k1";
    public static final String[] TITLES = {"Chapter One", "Chapter Two", "Chapter Three"};
    public static final byte[] PNG = "png-bytes".getBytes(StandardCharsets.UTF_8);
    public static final byte[] WEBP = "webp-bytes".getBytes(StandardCharsets.UTF_8);
    public static final byte[] GIF = "gif-bytes".getBytes(StandardCharsets.UTF_8);

    /** the book folder (the reader's bookPath is this path and "/") */
    public static File write(File dir) throws Exception {
        File book = new File(dir, "book");
        File data = new File(book, "bookdata");
        put(data, "META-INF/container.xml", plain("<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>"));
        put(data, "OEBPS/content.opf", plain("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                + "version=\"2.0\"><metadata/><manifest>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c3\" href=\"text/ch3.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"i1\" href=\"images/pic.png\" media-type=\"image/png\"/>"
                + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/>"
                + "<itemref idref=\"c3\"/></spine></package>"));
        StringBuilder ncx = new StringBuilder("<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
                + "version=\"2005-1\"><navMap>");
        for (int i = 0; i < TITLES.length; i++) {
            ncx.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1).append("\">")
                    .append("<navLabel><text>").append(TITLES[i]).append("</text></navLabel>")
                    .append("<content src=\"text/ch").append(i + 1).append(".xhtml\"/></navPoint>");
        }
        put(data, "OEBPS/toc.ncx", plain(ncx.append("</navMap></ncx>").toString()));
        put(data, "OEBPS/text/ch1.xhtml", chapter(TITLES[0], "<p>The first chapter.</p>"));
        put(data, "OEBPS/text/ch2.xhtml", chapter(TITLES[1], "<p>A lighthouse keeper.</p><img src=\"../images/pic.png\" alt=\"a lamp\"/>"
                + "<p>The lighthouse at night.</p>"));
        put(data, "OEBPS/text/ch3.xhtml", chapter(TITLES[2], "<p>The end.</p>"));
        put(data, "OEBPS/images/pic.png", fileCipher("OEBPS/images/pic.png", PNG));
        put(data, "OEBPS/images/pic.webp", fileCipher("OEBPS/images/pic.png", WEBP));
        put(data, "OEBPS/images/anim.gif", fileCipher("OEBPS/images/anim.gif", GIF));
        return book;
    }

    /** the resource url prefix the reader is given (EpubState.fontPath) */
    public static String prefix(File book) {
        return "file://" + book.getAbsolutePath();
    }

    private static String chapter(String title, String body) {
        String html = "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        String key = "examplevendor" + KEY;
        return new String(cipher(html.getBytes(StandardCharsets.UTF_8), key + key), StandardCharsets.ISO_8859_1);
    }

    private static String plain(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    private static String fileCipher(String pathInBook, byte[] data) {
        String fileKey = "examplevendor" + Md5Utils.md5String(pathInBook + "examplevendor");
        return new String(cipher(data, fileKey + fileKey), StandardCharsets.ISO_8859_1);
    }

    // the stand-in's cipher is its own inverse
    private static byte[] cipher(byte[] data, String key) {
        return StsFSCNativeClass.getDeCryptData(data, data.length, key);
    }

    private static void put(File root, String name, String bytesAsLatin1) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytesAsLatin1.getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
