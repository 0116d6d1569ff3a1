package com.bravano.vvportal.viewer.epub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a small EPUB 2 book for the tests: three chapters (the second one long), an NCX contents and links.
 */
public class TestEpub {

    public static final String[] TITLES = {"Chapter One", "Chapter Two", "Chapter Three"};

    public static File write(File dir) throws Exception {
        File file = new File(dir, "book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "version=\"2.0\"><metadata/><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c3\" href=\"text/ch3.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/>"
                    + "<itemref idref=\"c3\"/></spine></package>");
            StringBuilder ncx = new StringBuilder("<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
                    + "version=\"2005-1\"><navMap>");
            for (int i = 0; i < TITLES.length; i++) {
                ncx.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1).append("\">")
                        .append("<navLabel><text>").append(TITLES[i]).append("</text></navLabel>")
                        .append("<content src=\"text/ch").append(i + 1).append(".xhtml\"/></navPoint>");
            }
            put(zip, "OEBPS/toc.ncx", ncx.append("</navMap></ncx>").toString());
            put(zip, "OEBPS/text/ch1.xhtml", chapter(TITLES[0], "<p>The first chapter. Go on to the "
                    + "<a href=\"ch3.xhtml\">last chapter</a>&nbsp;or read the "
                    + "<a href=\"http://api.ebookportal.example/help\">help</a>.</p>"));
            StringBuilder longText = new StringBuilder();
            for (int i = 1; i <= 80; i++) {
                longText.append("<p>Paragraph ").append(i)
                        .append(" of the second chapter, long enough to fill a few lines of a page.</p>");
            }
            put(zip, "OEBPS/text/ch2.xhtml", chapter(TITLES[1], longText.toString()));
            put(zip, "OEBPS/text/ch3.xhtml", chapter(TITLES[2], "<p>The end.</p>"));
        }
        return file;
    }

    private static String chapter(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
