/*
 * Opens an EPUB through a native library and serves its content to a WebView. Chapters are fetched
 * by section index, decrypted with the book key and passed to PageBuilder to build page HTML.
 * interceptRequest and loadImage map resource URLs back to paths inside the book and return
 * decrypted bytes or a bitmap. openBook must run first: it sets the key, the resource prefix and
 * the file URL prefix that every later path mapping uses, and it caches the table of contents.
 * close clears that state and frees the native document, and the synchronized methods run one at a
 * time per instance.
 */
package com.bravano.vvportal.epubx.content;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.SafetyFile.StsFSCNativeClass;
import com.bravano.vvportal.epubx.activity.model.ContentCallback;
import com.bravano.vvportal.epubx.util.FileDimension;
import com.bravano.vvportal.epubx.util.PageBuilder;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.HexUtils;
import com.bravano.vvportal.helper.Md5Utils;
import com.stsepub.Book;
import com.stsepub.EPUBNativeClass;
import com.stsepub.EpubToc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Holds the state of one open book, which openBook fills and reset clears. The native document is
 * created in the constructor and freed in close.
 */
@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class EpubDocument {

    /**
     * 文件目录
     */
    private String fileUrlPrefix = "";

    /**
     * 资源目录
     */
    private String resourcePrefix = "";

    /**
     * 屏幕大小
     */
    private int screenWidth = 0, screenHeight = 0;

    /**
     * 目录
     */
    private ArrayList<EpubToc> tocList = null;

    /**
     * 解密密钥
     */
    private String decryptKey = "";

    /**
     * epub书信息配置文件
     */
    private String configPath = "";

    /**
     * epub书信息配置json
     */
    private JSONObject configJson = null;

    /**
     * epub文件位置
     */
    private String bookDataDir = "";

    // Head markup that fixes the viewport to the device width and turns off user zoom.
    private String viewportMeta = "<meta name=\"viewport\" content=\"width=device-width,user-scalable=no\" />\r\n";
    // Script tags that load zepto and fx from the app assets, not from the book.
    private String scriptTags = "<script src = \"file:///android_asset/zepto.js\"></script>\r\n<script src = \"file:///android_asset/fx.js\"></script>\r\n";
    // Built from scriptTags once, when the object is created, so later changes to scriptTags do
    // not reach it; that is why reset empties both fields.
    private String scriptTagsWithStyle = scriptTags + "<script src = \"file:///android_asset/epubStyle.js\"></script>";

    // The screen size is kept for PageBuilder.buildPage, which lays pages out to it.
    public EpubDocument(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        EPUBNativeClass.CreateStsEpubDocInstance();
    }

    // A null set means nothing is blocked (see isPathBlocked); reset empties the set but leaves it
    // non-null.
    private HashSet<String> blockedPaths = null;

    // Called only from interceptRequest, after a cached font file has been found and intFontUsed
    // is 1.
    private void markFontUsed(String fontName) {
        // 不做处理
    }

    /**
     * 重置变量，清空缓存
     */
    private void reset() {
        // fileUrlPrefix must be emptied here because openBook rebuilds it only when it is empty;
        // otherwise a reopened book would keep the previous book's prefix.
        bookDataDir = "";
        fileUrlPrefix = "";
        resourcePrefix = "";

        scriptTags = "";
        scriptTagsWithStyle = "";

        // The list is cleared in place, so a caller still holding the list from getTocList sees it
        // empty.
        if (tocList != null && !tocList.isEmpty()) {
            tocList.clear();
        }

        // Nulling the parsed config makes the buildPage methods parse again from the next book's
        // configPath.
        if (null != configJson) {
            configJson = null;
        }
        configPath = "";

        if (null != blockedPaths && !blockedPaths.isEmpty()) {
            blockedPaths.clear();
        }

        // PageBuilder's cache is emptied through its static method, so the next book does not
        // reuse entries from this one.
        PageBuilder.clearCache();
    }

    // Answers a WebView resource request, or returns null so the WebView loads it itself. The two
    // bundled scripts and three fonts come from local cache files, and other known types come from
    // the book. The sdcardPath argument is used only for the scripts; every other branch replaces
    // it.
    public synchronized WebResourceResponse interceptRequest(String sdcardPath, String url, int intFontUsed) {
        if (url.isEmpty()) {
            return null;
        }

        String fontUsed = "";

        // contains matches anywhere in the URL, query string included, so "a.png?v=1" still counts
        // as PNG, and one URL can set several flags.
        boolean isBmp = url.contains(".bmp");
        boolean isGif = url.contains(".gif");
        boolean isPNG = url.contains(".png");
        boolean isWEBP = url.contains(".webp");
        boolean isICO = url.contains(".ico");
        boolean isTiff = url.contains(".tiff") || url.contains(".tif");
        boolean isJPG = url.contains(".jpg") || url.contains(".jpeg") || url.contains(".jpe") || url.contains(".jfif");
        boolean isSvg = url.contains(".svg");

        boolean isXHTML = url.contains(".xhtml") || url.contains(".xml");
        boolean isHTML = url.contains(".html") || url.contains(".htm");

        boolean isMP3 = url.contains(".mp3");
        boolean isMP4 = url.contains(".mp4");
        boolean isWEBM = url.contains(".webm");
        boolean isOGG = url.contains(".ogg");

        boolean isJavaScript = url.contains(".js");
        boolean isStyleSheet = url.contains(".css");
        boolean isWOFF = url.contains(".woff") || url.contains(".woff2");
        boolean isTTF = url.contains(".ttf");
        boolean isTTC = url.contains(".ttc");

        // The first match in this chain wins, so the order sets priority: media, then images, then
        // markup, then CSS before JS, then fonts. Anything unmatched stays text/plain and is
        // refused at the end.
        String mimeType = "text/plain";
        if (isMP3) {
            mimeType = "audio/mpeg";
        } else if (isMP4) {
            mimeType = "video/mp4";
        } else if (isWEBM) {
            mimeType = "video/webm";
        } else if (isOGG) {
            mimeType = "video/ogg";
        } else if (isPNG || isJPG || isWEBP) {
            mimeType = "image/webp";
        } else if (isGif) {
            mimeType = "image/gif";
        } else if (isBmp || isICO || isTiff) {
            mimeType = "image/webp";
        } else if (isSvg) {
            mimeType = "image/xml";
        } else if (isXHTML) {
            mimeType = "application/xhtml+xml";
        } else if (isHTML) {
            mimeType = "text/html";
        } else if (isStyleSheet) {
            mimeType = "text/css";
        } else if (isJavaScript) {
            mimeType = "application/x-javascript";
        } else if (isWOFF) {
            mimeType = "application/font-woff";
        } else if (isTTF) {
            mimeType = "application/font-ttf";
        } else if (isTTC) {
            mimeType = "application/font-ttc";
        }

        boolean isFont = isWOFF || isTTF || isTTC;

        // && binds tighter than ||, so this reads as (script named zepto.js or epubStyle.js) or
        // (font named by one of the six names), with each font in two case-sensitive spellings.
        if (isJavaScript && (url.contains("zepto.js") || url.contains("epubStyle.js")) || isFont
                && (url.contains("simkai.woff2")
                || url.contains("ssjt.woff2")
                || url.contains("simyou.woff2")
                || url.contains("SIMKAI.woff2")
                || url.contains("SSJT.woff2")
                || url.contains("SIMYOU.woff2")
        )) {
            // The stream stays null when epubStyle.js or a cached font file does not exist, and it
            // is passed to the response as it is.
            InputStream inputStream = null;
            try {
                if (url.contains("zepto.js")) {
                    // Cached scripts sit under sdcardPath, with the MD5 of the script name as the
                    // file name. zepto.js is opened without an exists check, so a missing file
                    // throws FileNotFoundException and is caught below.
                    sdcardPath += Md5Utils.md5String("zepto.js");
                    File file = new File(sdcardPath);
                    inputStream = new FileInputStream(file);
                } else if (url.contains("epubStyle.js")) {
                    sdcardPath += Md5Utils.md5String("epubStyle.js");
                    File file = new File(sdcardPath);
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);
                    }
                } else if (url.contains("simkai.woff2") || url.contains("SIMKAI.woff2")) {
                    // Both spellings of the name map to the same upper-case cache file.
                    fontUsed = "SIMKAI.woff2";
                    File file = CacheFileUtils.getFontCacheFile("SIMKAI.woff2");
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);

                        if (intFontUsed == 1) {
                            markFontUsed(fontUsed);
                        }
                    }
                } else if (url.contains("ssjt.woff2") || url.contains("SSJT.woff2")) {
                    fontUsed = "SSJT.woff2";
                    File file = CacheFileUtils.getFontCacheFile("SSJT.woff2");
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);

                        if (intFontUsed == 1) {
                            markFontUsed(fontUsed);
                        }
                    }
                } else if (url.contains("simyou.woff2") || url.contains("SIMYOU.woff2")) {
                    fontUsed = "SIMYOU.woff2";
                    File file = CacheFileUtils.getFontCacheFile("SIMYOU.woff2");
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);

                        if (intFontUsed == 1) {
                            markFontUsed(fontUsed);
                        }
                    }
                }
            } catch (IOException e) {
                // Any failure to open a cached file returns null.
                e.printStackTrace();
                return null;
            }

            return new WebResourceResponse(mimeType, "UTF-8", inputStream);

        } else if (!mimeType.equals("text/plain")) {
            //解压文件
            sdcardPath = getFileUrlPrefix();

            //截取相对路径
            if (url.contains(resourcePrefix)) {
                url = url.substring(url.indexOf(resourcePrefix) + resourcePrefix.length());
            } else {
                return null;
            }

            sdcardPath += url;
            // Decoding after the join turns escapes such as %20 into real characters so the path
            // matches book entries; URLDecoder also turns '+' into a space.
            sdcardPath = URLDecoder.decode(sdcardPath);

            // Cuts from the last '?', so ".../a.png?v=2" becomes ".../a.png".
            int paramsIndex = sdcardPath.lastIndexOf("?");
            if (paramsIndex != -1) {
                sdcardPath = sdcardPath.substring(0, paramsIndex);
            }

            // SVG is treated as a page, so it is decrypted as text with the book key.
            boolean isHtmlPage = (isHTML || isXHTML || isSvg);
            boolean isImage = (isPNG || isJPG || isBmp || isICO || isTiff);
            // GIF and WebP are passed with isImage false, so loadDecryptedFile reads them directly
            // without first trying a .webp copy.
            boolean isAnimatedImage = (isGif || isWEBP);

            // Video passes the outer test but neither inner branch, so it ends at the final return
            // null of this block.
            boolean isVideo = (isMP4 || isWEBM || isOGG);

            if (isHtmlPage || isImage || isAnimatedImage || isMP3 || isVideo) {
                if (isHtmlPage) {
                    byte[] buffer = loadDecryptedText(sdcardPath);
                    if (buffer != null) {
                        InputStream inputStream = new ByteArrayInputStream(buffer);
                        return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                    }

                    return null;
                } else if (isImage || isAnimatedImage || isMP3) {
                    //处理图片文件
                    byte[] buffer = loadDecryptedFile(sdcardPath, isImage);
                    if (buffer != null) {
                        InputStream inputStream = new ByteArrayInputStream(buffer);
                        return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                    }

                    return null;
                }
                return null;
            } else {
                // CSS, scripts and fonts from the book are returned as stored, without decryption.
                byte[] buffer = readRawFile(sdcardPath);
                if (buffer != null) {
                    InputStream inputStream = new ByteArrayInputStream(buffer);
                    return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * 获取当前章节名
     */
    public String getChapterTitle(int currentChapter) {
        // Checks every TOC entry with this chapter number. The last non-empty title wins, unless a
        // title is longer than 30 characters, in which case it is returned at once cut to 30. For
        // example, "Intro" followed by a 40-character title gives the first 30 characters of the
        // second. tocList is null until openBook succeeds.
        String strChapterTitle = "";
        for (int i = 0; i < tocList.size(); i++) {
            EpubToc epubToc = tocList.get(i);
            if (epubToc.m_nChapter == currentChapter) {
                if (null != epubToc.m_szText && !epubToc.m_szText.isEmpty()) {
                    // Spaces at both ends are trimmed before HexUtils.decode.
                    String title = HexUtils.decode(trimSpaces(epubToc.m_szText));

                    if (title.length() > 30) {
                        return title.substring(0, 30);
                    } else {
                        strChapterTitle = title;
                    }
                }
            }
        }
        return strChapterTitle;
    }

    // Same pipeline as buildPageFromSection, but the raw bytes come from a file read through
    // PageBuilder. An unreadable file gives an empty string.
    public synchronized String buildPageFromFile(int sectionIndex, String filePath, boolean landscape, boolean forCounting, String keyword, ContentCallback contentCallback) {
        byte[] encryptData = PageBuilder.readFile(filePath);
        if (null != encryptData) {
            String result = "";
            // After openBook the key always carries a fixed prefix and so is never empty; the
            // plain UTF-8 branch runs only before any book is opened. The key is passed twice,
            // joined end to end.
            if (!decryptKey.isEmpty()) {
                result = StsFSCNativeClass.SimpleDataDeCrypt2(encryptData, encryptData.length, decryptKey + decryptKey);
            } else {
                try {
                    result = new String(encryptData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            int readDirection = getReadDirection();
            boolean isRenditionLayout = isRenditionLayout();

            // The config is parsed once per book on first use and reused; reset nulls it.
            if (!configPath.isEmpty() && configJson == null) {
                configJson = PageBuilder.parseConfig(configPath);
            }

            // The base URL is the file URL prefix plus the section's directory from the native
            // library, so relative links in the page resolve against that section.
            return PageBuilder.buildPage(fileUrlPrefix + getBaseDir(sectionIndex), resourcePrefix, result, configJson, landscape, screenWidth, screenHeight, readDirection, isRenditionLayout, forCounting, keyword, contentCallback);
        }

        return "";
    }

    public synchronized String buildPageFromSection(int sectionIndex, boolean landscape, boolean forCounting, String keyword, ContentCallback contentCallback) {
        // The HTML comes from the native library by section index instead of from a file.
        byte[] encryptData = EPUBNativeClass.getHtmlContent(sectionIndex);
        if (null != encryptData) {
            String result = "";
            if (!decryptKey.isEmpty()) {
                result = StsFSCNativeClass.SimpleDataDeCrypt2(encryptData, encryptData.length, decryptKey + decryptKey);
            } else {
                try {
                    result = new String(encryptData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // An empty or null decryption result is replaced by a blank XHTML page. Its script
            // tags for zepto.js and epubStyle.js are served by interceptRequest from the cache.
            if (result == null || result.isEmpty()) {
                return "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n" +
                        " <head>\n" +
                        "  <script src=\"zepto.js\"></script>\n" +
                        "  <script src=\"epubStyle.js\"></script>\n" +
                        "  <title> Blank Document </title>\n" +
                        "  <meta name=\"Generator\" content=\"EditPlus\">\n" +
                        "  <meta name=\"Author\" content=\"\">\n" +
                        "  <meta name=\"Keywords\" content=\"\">\n" +
                        "  <meta name=\"Description\" content=\"\">\n" +
                        " </head>\n" +
                        "\n" +
                        " <body>\n" +
                        "\n" +
                        " </body>\n" +
                        "</html>";
            }

            int readDirection = getReadDirection();
            boolean isRenditionLayout = isRenditionLayout();

            if (!configPath.isEmpty() && configJson == null) {
                configJson = PageBuilder.parseConfig(configPath);
            }

            return PageBuilder.buildPage(fileUrlPrefix + getBaseDir(sectionIndex), resourcePrefix, result, configJson, landscape, screenWidth, screenHeight, readDirection, isRenditionLayout, forCounting, keyword, contentCallback);
        }

        return "";
    }

    public String trimSpaces(String str) {
        if (str != null) {
            if (str.equals("")) return str;
            return str.replaceAll("^[　 ]+|[　 ]+$", "");
        } else {
            return str;
        }
    }

    /**
     * 获取目录
     */
    public ArrayList<EpubToc> getTocList() {
        // Returns the live list, not a copy: it is null before openBook and is emptied in place by
        // reset.
        return tocList;
    }

    /**
     * 打开epub文件
     */
    public boolean openBook(String bkPath, String configPath, String resourcePrefix, String decryptKey) {

        // The effective decryption key is this prefixed value written twice. resourcePrefix gains
        // a trailing slash, so "res" becomes "res/".
        this.decryptKey = "examplevendor" + decryptKey;
        this.configPath = configPath;
        this.resourcePrefix = resourcePrefix + "/";

        //打开epub文件
        boolean res = EPUBNativeClass.openEpubFile(bkPath);
        // The TOC and data directory are set only when the native open succeeds; the key and
        // prefixes above are changed either way.
        if (res) {
            //缓存toc
            tocList = EPUBNativeClass.getEpubTocList();
            //解压文件夹地址
            bookDataDir = bkPath + "bookdata/";

            if (fileUrlPrefix.isEmpty()) {
                fileUrlPrefix = "file://" + bookDataDir;
            }
        }

        return res;
    }

    /**
     * 加载加密文件
     *
     * @param filePath 文件路径
     * @return 二进制数组
     */
    public byte[] loadDecryptedFile(String filePath, boolean isImage) {
        // Each resource file has its own key: the relative path plus a fixed suffix is hashed with
        // MD5, a fixed prefix is added, and the result is passed twice. Text files use the book
        // key instead.
        String fileName = HexUtils.toRelativePath(filePath);
        fileName += "examplevendor";
        String fileKey = Md5Utils.md5String(fileName);
        fileKey = "examplevendor" + fileKey;

        // 图片优先读取同名的webp文件，失败时读取原文件
        String webpPath = filePath;
        // For still images the extension is swapped and the .webp copy is tried first, so
        // ".../img/a.png" is looked up as ".../img/a.webp".
        if (isImage) {
            webpPath = filePath.substring(0, filePath.lastIndexOf("."));
            webpPath += ".webp";
        }

        byte[] encryptData = EPUBNativeClass.getFileContent(toNativePath(webpPath));
        // Falls back to the original path when no .webp copy exists; if both lookups give null,
        // null is returned.
        if (null == encryptData) {
            encryptData = EPUBNativeClass.getFileContent(toNativePath(filePath));
        }
        if (null != encryptData) {
            // getDeCryptData returns bytes, while text uses SimpleDataDeCrypt2, which returns a
            // String.
            byte[] decryptData = StsFSCNativeClass.getDeCryptData(encryptData, encryptData.length, fileKey + fileKey);
            return decryptData;
        }
        return null;
    }

    /**
     * 直接读取文件内容
     *
     * @param filePath 文件路径
     * @return 二进制数组
     */
    public byte[] readRawFile(String filePath) {
        // The bytes are returned as stored in the book, with no key applied.
        byte[] encryptData = EPUBNativeClass.getFileContent(toNativePath(filePath));

        return encryptData;
    }

    /**
     * 加载加密文本文件
     *
     * @param filePath 文件路径
     * @return 二进制数组
     */
    public byte[] loadDecryptedText(String filePath) {
        byte[] encryptData = EPUBNativeClass.getFileContent(toNativePath(filePath));
        if (null != encryptData) {
            // Decrypted with the book key. The String is turned back into bytes with getBytes(),
            // which uses the platform default charset, UTF-8 on Android.
            String decryptText = StsFSCNativeClass.SimpleDataDeCrypt2(encryptData, encryptData.length, decryptKey + decryptKey);
            return decryptText != null ? decryptText.getBytes() : null;
        }

        return null;
    }

    /**
     * 获取section
     *
     * @param sectionNum 节点编号
     */
    public String getSectionHtml(int sectionNum) {
        // Unlike buildPageFromSection, this has no UTF-8 fallback: without a key, or with no
        // content, it returns an empty string.
        byte[] encryptData = EPUBNativeClass.getHtmlContent(sectionNum);
        if (encryptData != null && encryptData.length > 0) {
            if (!decryptKey.isEmpty()) {
                return StsFSCNativeClass.SimpleDataDeCrypt2(encryptData, encryptData.length, decryptKey + decryptKey);
            }
            return "";
        } else { //不解密
            return "";
        }
    }

    public void setSectionByPath(String path) {
        EPUBNativeClass.setEpubSectionNumByPath(path);
    }

    public int getSectionCount() {
        return EPUBNativeClass.getEpubSectionSum();
    }

    public int getSectionNum() {
        return EPUBNativeClass.getEpubSectionNum();
    }

    // The current section is set first, and only then is its path read from the native library.
    public String gotoSection(int sectionNum) {
        EPUBNativeClass.setEpubSectionNum(sectionNum);
        return EPUBNativeClass.getEpubSectionPath();
    }

    public int getReadDirection() {
        return EPUBNativeClass.getReadDirection();
    }

    // The buildPage methods append this to fileUrlPrefix to form the page's base URL.
    public String getBaseDir(int sectionNum) {
        return EPUBNativeClass.getBaseFileDir(sectionNum);
    }

    public boolean hasVideo() {
        return EPUBNativeClass.hasVideo();
    }

    public boolean hasAudio() {
        return EPUBNativeClass.hasAudio();
    }

    /**
     * 加载图片文件
     *
     * @param url 文件路径
     * @return 位图
     */
    public synchronized Bitmap loadImage(String url) {
        // Uses the same URL-to-path mapping as interceptRequest, limited to images, and decodes
        // the bytes into a Bitmap.
        if (url.isEmpty()) {
            return null;
        }

        boolean isBmp = url.contains(".bmp");
        boolean isGif = url.contains(".gif");
        boolean isPNG = url.contains(".png");
        boolean isWEBP = url.contains(".webp");
        boolean isICO = url.contains(".ico");
        boolean isTiff = url.contains(".tiff") || url.contains(".tif");

        boolean isJPG = url.contains(".jpg") || url.contains(".jpeg") || url.contains(".jpe") || url.contains(".jfif");
        boolean isSvg = url.contains(".svg");

        String mimeType = "text/plain";
        // The MIME value here only marks the URL as an image; it is never returned.
        if (isPNG || isJPG || isWEBP) {
            mimeType = "image/webp";
        } else if (isGif) {
            mimeType = "image/gif";
        } else if (isBmp || isICO || isTiff) {
            mimeType = "image/webp";
        }

         if (!mimeType.equals("text/plain")) {
            //解压文件
            String sdcardPath = getFileUrlPrefix();

            //截取相对路径
            if (url.contains(resourcePrefix)) {
                url = url.substring(url.indexOf(resourcePrefix) + resourcePrefix.length());
            } else {
                return null;
            }

            sdcardPath += url;
            sdcardPath = URLDecoder.decode(sdcardPath);

            int paramsIndex = sdcardPath.lastIndexOf("?");
            if (paramsIndex != -1) {
                sdcardPath = sdcardPath.substring(0, paramsIndex);
            }

            boolean isImage = (isPNG || isJPG || isBmp || isICO || isTiff);
            boolean isAnimatedImage = (isGif || isWEBP);

            if (isImage || isAnimatedImage) {
                //处理图片文件
                byte[] buffer = loadDecryptedFile(sdcardPath, isImage);
                if (buffer != null) {
                    InputStream inputStream = new ByteArrayInputStream(buffer);
                    // Bytes that cannot be decoded give a null Drawable, and then null is
                    // returned.
                    Drawable drawable = Drawable.createFromStream(inputStream, "src");
                    if (drawable == null) {
                        return null;
                    }
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    // Buffers larger than 10,000,000 bytes are scaled to a tenth of the width and
                    // height that the book config lists for this path, so a configured 4000x3000
                    // image becomes 400x300.
                    if (buffer.length > 10000000) {
                        String baseFilePath = HexUtils.toRelativePath(sdcardPath);
                        FileDimension baseFileDimenson = PageBuilder.getFileDimension(configJson, baseFilePath);
                        return Bitmap.createScaledBitmap(bitmap, baseFileDimenson.width / 10, baseFileDimenson.height / 10, false);
                    } else {
                        return bitmap;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 定宽版
     */
    public boolean isRenditionLayout() {
        return EPUBNativeClass.isRenditionLayout();
    }

    /**
     * 路径是否被屏蔽
     *
     * @param url 路径地址
     * @return 路径是否被屏蔽
     */
    public boolean isPathBlocked(String url) {
        // With no set, nothing is blocked; once a set exists, an empty URL counts as blocked.
        if (blockedPaths == null) {
            return false;
        }

        if (TextUtils.isEmpty(url)) {
            return true;
        }

        // Any match returns true. An empty set never enters the loop, so it returns false.
        int size = blockedPaths.size();
        for (int index = 0; index < size; index++) {
            if (blockedPaths.contains(url)) {
                return true;
            }
        }

        return false;
    }

    public ArrayList<String> getSectionPaths2() {
        // A new Book is created on each call, and its section paths are returned.
        return new Book().getSectionPaths();
    }

    private String toNativePath(String url) {
        if (url.contains(fileUrlPrefix)) {
            url = url.substring(url.indexOf(fileUrlPrefix) + fileUrlPrefix.length());
        } else {
            url = HexUtils.toRelativePath(url);
        }
        return url;
    }

    public String getResourcePrefix() {
        return resourcePrefix;
    }

    public String getFileUrlPrefix() {
        return fileUrlPrefix;
    }

    public synchronized void close() {
        // The Java state is reset before the native document is freed.
        reset();
        EPUBNativeClass.freeEpub();
    }
}
