package com.ebookportal.stub;

import com.SafetyFile.StsFSCNativeClass;
import com.android.awsomedemo.DemoTool;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Made the stand-in server's PDF book files once (they are checked in): {@code PdfBookFiles [data folder] [test
 * resources]}. A book is a small real PDF of a few pages with distinct words, one one-page PDF a page, kept as the
 * publisher's server hands it out in files/c8001demo/pdf/&lt;book&gt;/: pdf_nm, the page bodies without their
 * first bytes, in page order; keya_nm, a zip of auth_mapping_nm and pdf_mapping_nm (each
 * {"md5","filesize","pagenumber","pages":[{"page","start","end","md5"}]}, ciphered with the book key); font_nm
 * "&lt;md5&gt;.font", a zip of the book's fonts (a copy of the machine's DejaVu Sans: the PDF stand-in reads none); for a sold book the
 * trial's trial_auth_keya_nm, a zip of the heads of its trial pages. The heads of all pages are what the licence
 * answer (getAuthKey, refused by the stand-in) carries: they are not server files and go to the test resources as
 * that answer, for the tests that start behind the licence. Kept with the tests, since it makes the heads.
 */
public final class PdfBookFiles {

    /** How many first bytes of each page the licence answer carries. */
    private static final int HEAD = 64;
    /** The book key, as ImageUtils gives it. */
    private static final String KEY = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1,
            25, 34, 22, 1, 12, 14, 27, 34});

    private PdfBookFiles() {
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : StubServer.DEFAULT_DATA);
        File resources = new File(args.length > 1 ? args[1] : "src/test/resources/com/ebookportal/stub");
        write(data, resources, "b101river", 0, new String[]{
                "The River Atlas: springs in the hills",
                "Meanders cross the wide delta",
                "Floods come with the spring thaw"});
        write(data, resources, "b108coast", 2, new String[]{
                "Coast Charts: capes and bays",
                "Tides along the harbour wall",
                "Lighthouses of the northern shore",
                "Reefs and sandbanks at low water"});
    }

    private static void write(File data, File resources, String book, int trial, String[] pages) throws Exception {
        File dir = new File(data, "files/files/c8001demo/pdf/" + book);
        dir.mkdirs();
        resources.mkdirs();
        ByteArrayOutputStream heads = new ByteArrayOutputStream();
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        StringBuilder authPages = new StringBuilder();
        StringBuilder pdfPages = new StringBuilder();
        for (int p = 1; p <= pages.length; p++) {
            byte[] pdf = page(pages[p - 1]);
            byte[] head = Arrays.copyOf(pdf, HEAD);
            byte[] body = Arrays.copyOfRange(pdf, HEAD, pdf.length);
            authPages.append(p > 1 ? "," : "").append(entry(p, heads.size(), head));
            pdfPages.append(p > 1 ? "," : "").append(entry(p, bodies.size(), body));
            heads.write(head);
            bodies.write(body);
            if (p == trial) {
                Files.write(new File(dir, book + "_trial.keya").toPath(), zip(book + "_trial.autha", heads.toByteArray()));
            }
        }
        Files.write(new File(dir, book + ".pdf").toPath(), bodies.toByteArray());
        Files.write(new File(dir, book + ".keya").toPath(), zip(
                book + "_auth.map", cipher(map(heads.toByteArray(), pages.length, authPages)),
                book + "_pdf.map", cipher(map(bodies.toByteArray(), pages.length, pdfPages))));
        byte[] fonts = zip("fonts.ttf", Files.readAllBytes(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath()));
        Files.write(new File(dir, md5(fonts) + ".font").toPath(), fonts);
        System.out.println(book + ": font_nm " + md5(fonts) + ".font");
        Files.write(new File(resources, book + "-auth.json").toPath(),
                ("{\"auth\":\"" + Base64.getEncoder().encodeToString(heads.toByteArray()) + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    // a one-page PDF with the line in large type near the top
    private static byte[] page(String line) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(384, 512));
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 18);
                text.newLineAtOffset(24, 440);
                text.showText(line);
                text.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static String entry(int page, int start, byte[] part) throws Exception {
        return "{\"page\":" + page + ",\"start\":" + start + ",\"end\":" + (start + part.length - 1) + ",\"md5\":\"" + md5(part) + "\"}";
    }

    private static byte[] map(byte[] file, int count, StringBuilder pages) throws Exception {
        return ("{\"md5\":\"" + md5(file) + "\",\"filesize\":" + file.length + ",\"pagenumber\":" + count
                + ",\"pages\":[" + pages + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] cipher(byte[] plain) {
        return StsFSCNativeClass.getDeCryptData(plain, plain.length, KEY);
    }

    // a zip of (name, content) pairs, with fixed times so that a zip is the same each run
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry e = new ZipEntry((String) entries[i]);
                e.setTime(1700000000000L);
                zip.putNextEntry(e);
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
