/*
 * Computes how many display pages each chapter of an EPUB book takes. It loads chapters one at a
 * time into a WebView and measures the rendered content with page-side JavaScript. init configures
 * the WebView and its request interception, and setSource supplies the chapter source.
 * computeBookPages then restores any stored result for the current font and orientation, and
 * reloadLayout starts or resumes measurement. Each finished page load triggers checkPageSize,
 * whose measurement feeds recordSectionPages; that appends a page range, advances currentSection
 * and loads the next chapter. After the last chapter it saves the gathered JSON through
 * PageRecordTask and posts the book's total page count on the EventBus.
 */
package com.bravano.vvportal.epubx.content;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.epubx.activity.model.ContentCallback;
import com.bravano.vvportal.epubx.event.IntValue;
import com.bravano.vvportal.util.FontResources;
import com.bravano.vvportal.viewer.epub.model.EpubPageRange;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paging fields below move together: currentSection, pageCount, sectionRecords and
 * computeRecordJson grow as chapters are measured, and resetState or resetCompute clears them
 * together, so any change to one must keep the others in step.
 */
@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class PageLayoutHelper {

    /*---状态相关---*/
    // 解析方式
    private boolean autoPaging = true;
    // 解析完成
    private boolean computeFinished = false;

    /*---WebView相关---*/
    private WebView webView = null;
    // 字号
    private int pageHeight;
    // WebView-page文字间隔系数
    private float fontScale;
    // WebView-page宽度
    private int viewWidth = 0;
    // WebView-page高度
    private int viewHeight = 0;
    // 页面渲染设置
    private ContentCallback renderSettings;

    /*---书信息相关---*/
    // 书id
    private int bookId = 0;
    // 章节数
    private int sectionCount = 0;
    // 当前章节
    private int currentSection = 0;
    // 总页数
    private int pageCount = 0;
    // 章节页数记录
    private SparseArray<EpubPageRange> sectionRecords = new SparseArray<>();
    // 解析结果json
    private String computeRecordJson = "";
    // 等待保存页码数据
    private boolean pendingSave = false;

    /*---章节文件相关---*/
    // 独立章节文件列表
    private ArrayList<String> chapterUrls = null;

    /*---视图相关---*/
    // 当前是横屏
    private boolean landscape = false;
    // 书是大屏
    private boolean isWide = false;
    // 阅读模式 < 1:翻页 2:滑动>
    private int viewMode = 1;

    /*---资源相关---*/
    // 章节内容来源
    private EpubDocument pageSource = null;
    // 使用独立章节文件
    private boolean useSplitFiles = false;
    // bookPath
    private String bookPath;

    /*---其他相关---*/
    private Handler handler = new Handler(Looper.getMainLooper());
    // js加载完成
    private boolean jsLoaded = false;
    // sdk版本
    final int sdkVersion = Build.VERSION.SDK_INT;

    // Must run before the other public calls, since most of them return early while webView is
    // null. The wide-viewport branch only takes effect if setSource has already supplied a
    // document whose isRenditionLayout is true.
    public void init(
            WebView myWebView, final int bookId, ArrayList<String> chapterUrls,
            int viewMode, boolean isHorizonScreen, boolean isWideScreen,
            int fontSize, float fontScale, String fontFamily,
            int pageWidth, int pageHeight, String bookPath
    ) {
        if (myWebView == null) return;

        this.webView = myWebView;
        this.bookId = bookId;
        this.viewMode = viewMode;
        this.landscape = isHorizonScreen;
        this.isWide = isWideScreen;
        this.viewWidth = pageWidth;
        this.viewHeight = pageHeight;
        this.bookPath = bookPath;

        renderSettings = new ContentCallback(fontSize, fontScale, fontFamily, false, 0.0F, 1);

        // Passing isInit as true only stores the computed sizes in renderSettings, which must
        // already exist here; no JavaScript is sent because no page has been loaded yet.
        applyTextLayout(false, true, fontSize, fontScale);

        WebSettings settings = webView.getSettings();
        // 宽屏宽视口
        if (pageSource != null && pageSource.isRenditionLayout()) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }
        // 布局调整，适应屏幕大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 允许执行js脚本
        settings.setJavaScriptEnabled(true);
        // 允许js自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 独立章节文件列表
        if (chapterUrls != null) {
            this.chapterUrls = chapterUrls;
        }
        setupWebViewClient();
        // js桥
        this.webView.addJavascriptInterface(new JsBridge(), "imagelistner");
    }

    private void setupWebViewClient() {
        if (webView == null) return;

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Rendition-layout pages are scaled to 0.8 in landscape or on wide books and to 1
                // otherwise; every finished load then schedules a page-size measurement.
                if (pageSource != null && pageSource.isRenditionLayout()) {
                    String tem = (landscape || isWide) ? "javascript:adjustRenditionLayout(0.8)" : "javascript:adjustRenditionLayout(1)";
                    view.loadUrl(tem);
                }

                // 获取本章页数据
                checkPageSize();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // On API 21 and later this overload does the work; the String overload below is
                // then reached only through super and just returns the default.
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = request.getUrl().toString();

                    // 屏蔽多媒体
                    if (url.contains(".mp3") || url.contains(".mp4") || url.contains(".ogg")) {
                        return new WebResourceResponse(
                                "text/plain",
                                "UTF-8",
                                new ByteArrayInputStream(new byte[]{0x01}));
                    } else {
                        // 书文件夹
                        if (pageSource != null) {
                            // Other URLs are resolved against the book folder by the source; a
                            // null answer lets WebView fetch the URL normally.
                            WebResourceResponse webResourceResponse = pageSource.interceptRequest(bookPath, url, 0);
                            if (webResourceResponse != null) {
                                return webResourceResponse;
                            } else {
                                return super.shouldInterceptRequest(view, request);
                            }
                        } else {
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Devices before API 21 only call this overload, so the book-folder lookup is
                // repeated here, without the media filter.
                if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                    // 书文件夹
                    if (pageSource != null) {
                        WebResourceResponse webResourceResponse = pageSource.interceptRequest(bookPath, url, 0);
                        if (webResourceResponse != null) {
                            return webResourceResponse;
                        } else {
                            return super.shouldInterceptRequest(view, url);
                        }
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }


        });
    }

    // 创建js和native通信接口
    public class JsBridge {

        JsBridge() {
        }

        // 供javascript来调用
        @JavascriptInterface
        public void loadFinished(boolean isLoadSuccess) {
            // Called by page JavaScript with the load outcome; WebView runs bridge methods on its
            // own background thread, not the main thread.
            jsLoaded = isLoadSuccess;
        }
    }

    // 加载章节
    private void loadSection(int index) {
        // Does nothing until setSource has supplied a document. index is zero-based: split files
        // use it directly, while the built-page path passes index + 1, so section 0 is requested
        // as 1 from both buildPageFromSection and getBaseDir.
        if (pageSource != null) {
            EpubDocument epubDocument = pageSource;

            if (useSplitFiles && chapterUrls != null) {
                // 使用章节文件夹
                String url = chapterUrls.get(index);

                // The chapter URL is the file prefix, then that chapter's base directory, then the
                // file name from chapterUrls.
                String baseUrl = epubDocument.getFileUrlPrefix() + epubDocument.getBaseDir(index);
                url = baseUrl + url;

                // On this path the page learns about landscape only through this query parameter;
                // the built-page path passes landscape to buildPageFromSection instead.
                if (landscape) {
                    url += "?isLand=1";
                }
                webView.loadUrl(url);
            } else {
                int input = index + 1;
                String data = epubDocument.buildPageFromSection(
                        input,
                        landscape,
                        true,
                        "",
                        renderSettings
                );
                String baseUrl = epubDocument.getResourcePrefix() + epubDocument.getBaseDir(
                        input
                );
                // Relative links in the built HTML resolve against the resource prefix plus the
                // chapter's base directory.
                webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
            }
        }
    }

    // 设置存储目录
    public void setSource(boolean useSplitFiles, EpubDocument epubDocument) {
        this.useSplitFiles = useSplitFiles;
        // Only the first document is kept; later calls just change useSplitFiles until release
        // clears pageSource.
        if (pageSource == null) {
            pageSource = epubDocument;
        }
    }

    // 重新加载书
    public void reloadLayout(boolean isReloadFont) {
        // A font reload wipes the WebView cache and history so chapters render again. autoPaging
        // is true again before the recursive call, so the current section is always reloaded.
        if (isReloadFont) {
            // 重载字体
            autoPaging = false;
            webView.clearCache(true);
            webView.clearHistory();
            webView.getSettings().setJavaScriptEnabled(true);

            autoPaging = true;

            reloadLayout(false);
        } else {
            if (autoPaging) {
                // Normally reloads currentSection. When a partial stored record left pendingSave
                // set and currentSection is 0, section 1 is loaded instead. Example: pendingSave
                // true and currentSection 0 loads 1; currentSection 4 loads 4.
                int section = !pendingSave || currentSection >= 1 ? currentSection : 1;
                loadSection(section);
            }
        }
    }

    // 停止解析
    public void finishComputing() {
        // Clearing autoPaging stops recordSectionPages from loading more chapters; whatever has
        // been measured so far is then saved as a partial record.
        autoPaging = false;

        saveComputeRecord();
    }

    private void saveComputeRecord() {
        // Nothing is saved when no chapter has been recorded or bookId is not positive. One
        // trailing comma is dropped before wrapping, so "{sectionNum:0,...},{sectionNum:1,...},"
        // becomes "{computeRecord:[{sectionNum:0,...},{sectionNum:1,...}]}".
        if (!computeRecordJson.isEmpty() && bookId > 0) {
            String until = computeRecordJson.substring(computeRecordJson.length() - 1, computeRecordJson.length());
            if (until.equals(",")) {
                computeRecordJson = computeRecordJson.substring(0, computeRecordJson.length() - 1);
            }
            computeRecordJson = "{computeRecord:[" + computeRecordJson;
            computeRecordJson = computeRecordJson + "]}";

            // The record is keyed by font size (held in pageHeight), scale, font index and
            // orientation, matching the lookup in computePageRecord; pendingSave is passed on as
            // the task's needSave flag.
            int fontType = FontResources.getFontIndex(renderSettings.getFontFamily());
            new PageRecordTask(bookId, pageHeight, fontScale, fontType, landscape, computeRecordJson, pendingSave).executeOnExecutor(VVPApplication.instance.executor);

            // Emptying the buffer keeps a later save from writing the same sections twice.
            pendingSave = false;
            computeRecordJson = "";
        }
    }

    // 检测计算页数
    private void checkPageSize() {
        // Both branches wait 300 ms after the load before asking the page for its content size;
        // release cancels a pending wait through removeCallbacksAndMessages.
        if (viewMode == 2) {
            // 滑动阅读
            handler.postDelayed(() -> {
                // The WebView may have been released during the delay.
                if (webView == null) return;

                webView.evaluateJavascript("javascript:getPageHeight()", result -> {
                    int pageSum = 1;
                    // With no measurement, or a view too short to take off the 20 px margin, the
                    // chapter counts as one page, or two in landscape.
                    if (result.equals("null") || viewHeight <= 20) {
                        if (landscape) {
                            pageSum = 2;
                        }
                    } else {
                        int pageHeight = Integer.parseInt(result);
                        // 默认page高
                        int defaultHeight = viewHeight - 20;
                        int userHeight = defaultHeight;
                        // 是横屏需要/2
                        if (landscape) {
                            userHeight = defaultHeight / 2;
                        }
                        // Example: viewHeight 1020 leaves 1000 usable, or 500 in landscape. A
                        // content height of 1234 then gives ceil(2.468) = 3 pages, raised to 4 in
                        // landscape so the count stays even.
                        float pageFloatSum = pageHeight / (float) userHeight;
                        pageSum = (int) Math.ceil(pageFloatSum);
                        if (pageSum % 2 == 1 && landscape) {
                            pageSum++;
                        }

                        // 记录页数
                        recordPageSize(renderSettings.getFontSize(), renderSettings.getFontScale(), renderSettings.getFontFamily(), currentSection, pageHeight, userHeight, pageSum);
                    }
                    // Every outcome, measured or fallback, goes to recordSectionPages, which
                    // drives the move to the next chapter.
                    recordSectionPages(pageSum);
                });
            }, 300);
        } else {
            // 翻页阅读
            handler.postDelayed(() -> {
                if (webView == null) return;

                webView.evaluateJavascript("javascript:getPageWidth()", result -> {
                    int pageSum = 1;
                    // Paged mode falls back the same way when the width is unknown or the view has
                    // no width.
                    if (result.equals("null") || viewWidth <= 0) {
                        if (landscape) {
                            pageSum = 2;
                        }
                    } else {
                        int pageWidth = Integer.parseInt(result);
                        // 默认page宽
                        int defaultWidth = viewWidth;
                        int userWidth = defaultWidth;
                        //是横屏需要/2
                        if (landscape) {
                            userWidth = defaultWidth / 2;
                        }
                        // Example: viewWidth 1080 and a content width of 5400 give 5 pages. In
                        // landscape each page is 540 wide, which gives 10, already even.
                        float pageFloatSum = pageWidth / (float) userWidth;
                        pageSum = (int) Math.ceil(pageFloatSum);
                        if (pageSum % 2 == 1 && landscape) {
                            pageSum++;
                        }

                        // 记录页数
                        recordPageSize(renderSettings.getFontSize(), renderSettings.getFontScale(), renderSettings.getFontFamily(), currentSection, pageWidth, userWidth, pageSum);
                    }
                    recordSectionPages(pageSum);
                });

            }, 300);
        }
    }

    // 记录字体页数据
    private void recordPageSize(int baseFont, float scaleFont, String fontFamily, int sectionIndex, int sourceSize, int displaySize, int sumPage) {
    }

    // 重置状态信息
    private void resetState() {
        // Unlike resetCompute, this also clears the WebView cache and history, so measured
        // chapters render again.
        currentSection = 0;
        pageCount = 0;
        if (sectionRecords != null && sectionRecords.size() != 0) {
            sectionRecords.clear();
        }
        if (!computeRecordJson.isEmpty()) {
            computeRecordJson = "";
        }
        computeFinished = false;
        pendingSave = false;
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
        }
    }

    // 应用文字布局
    public void applyTextLayout(boolean renew, boolean isInit, int fontSize, float fontScale) {
        // Returns before touching renderSettings when init has not run, so init must come first.
        if (webView == null) return;

        if (renew) {
            // renew discards all measured pages so the book is paged again at the new size.
            resetState();
        }

        // h uses integer division, rounding toward zero: font size 20 gives 3, 21 gives 3, 12
        // gives -1. At size 20 and scale 1.5 the line height is 0.67*3+5+20 = 27.01 and the
        // paragraph height 3*0.92+10 = 12.76. Any scale other than exactly 1.5, 2.0 or 2.5 uses
        // the last branch, giving a line height of 20+3+8 = 31.
        int h = (fontSize - 14) / 2;
        float lineHeight = 0;
        float pHeight = 0;
        if (fontScale == 1.5F) {
            lineHeight = (float) (0.67 * h + 5.0) + fontSize;
            pHeight = (float) (h * 0.92 + 10.0);

        } else if (fontScale == 2.0F) {
            lineHeight = (float) (1.33 * h + 11.0) + fontSize;
            pHeight = (float) (h * 0.92 + 10.0);

        } else if (fontScale == 2.5F) {
            lineHeight = (float) (1.33 * h + 11.0) + fontSize;
            pHeight = (float) (h * 2.5 + 19.0);

        } else {
            lineHeight = fontSize + (h * 1.0F + 8.0F);
            pHeight = (float) (h * 0.92 + 10.0);
        }

        // pageHeight receives the font size; with fontScale it forms the key under which
        // saveComputeRecord stores page counts.
        pageHeight = fontSize;
        this.fontScale = fontScale;

        // renderSettings feeds buildPageFromSection, so the next chapter loaded picks up these
        // values even without the JavaScript below.
        renderSettings.setFontSize(fontSize);
        renderSettings.setLineHeight(lineHeight);
        renderSettings.setParagraphHeight(pHeight);

        if (!isInit) {
            // On a live page the values are pushed through page functions as Java's string form of
            // the float, for example '27.01'.
            String fontLineHeightJS = "javascript:setFontLineHeight('" + lineHeight + "')";
            String paragraphHeightJS = "javascript:setParagraphHeight('" + pHeight + "')";
            String fontSizeJS = "javascript:setFontSize('" + fontSize + "')";

            webView.loadUrl(fontLineHeightJS);
            webView.loadUrl(paragraphHeightJS);
            webView.loadUrl(fontSizeJS);
        }
    }

    // 记录页数
    private void recordSectionPages(int pages) {
        // After a finished computation, a chapter that already has a range starting above page 0
        // is skipped entirely, so reloading it neither changes totals nor chains to another load.
        if (computeFinished) {
            EpubPageRange record = sectionRecords.get(currentSection);
            if (record != null && record.startPage != 0) return;
        }

        int pageSum = pages;
        if (pageSum % 2 == 1 && landscape) {
            pageSum++;
        }
        // Ranges are one-based and contiguous. With 12 pages already recorded and 4 new ones, the
        // chapter spans 13 to 16 and pageCount becomes 16.
        int from = pageCount + 1;
        int to = pageCount + pageSum;

        EpubPageRange record = new EpubPageRange(currentSection, from, to, pageSum);
        sectionRecords.put(currentSection, record);

        // The comma is left off after the final chapter; saveComputeRecord strips one left by a
        // partial run.
        computeRecordJson += "{sectionNum:" + currentSection + ",startPageNum:" + from + ",endPageNum:" + to + ",pageSum:" + pageSum + "}";
        if (currentSection < (sectionCount - 1)) {
            computeRecordJson += ",";
        }
        pageCount += pageSum;

        // Only in auto-paging mode does recording chain to the next chapter load, whose
        // onPageFinished leads back into this method.
        if (autoPaging) {
            currentSection++;
            if (currentSection < sectionCount) {
                loadSection(currentSection);
            } else {
                // Past the last chapter, currentSection steps back to the last valid index, the
                // result is saved once and the total is posted as an IntValue. With bookId 0 or
                // zero pages, nothing is saved or posted.
                if (!computeFinished && pageCount != 0 && bookId > 0) {
                    currentSection--;
                    computeFinished = true;
                    saveComputeRecord();
                    EventBus.getDefault().post(new IntValue(pageCount));
                }
            }
        }
    }

    // 应用字体
    public void applyFontFamily(boolean renew, int which, String fontFamily) {
        if (webView == null) return;

        if (renew) {
            resetState();
        }

        renderSettings.setFontFamily(fontFamily);

        // which picks the WebView font slot: 1 standard, 2 fantasy, 3 fixed, 5 cursive, 6 or 7
        // serif. 4 and any other value only update renderSettings.
        if (which == 1) {
            webView.getSettings().setStandardFontFamily(fontFamily);
        } else if (which == 2) {
            webView.getSettings().setFantasyFontFamily(fontFamily);
        } else if (which == 3) {
            webView.getSettings().setFixedFontFamily(fontFamily);
        } else if (which == 5) {
            webView.getSettings().setCursiveFontFamily(fontFamily);
        } else if (which == 6 || which == 7) {
            webView.getSettings().setSerifFontFamily(fontFamily);
        }
    }

    // 额外的字体设定
    public void applyFontLayout(boolean renew, int fontSize, float fontScale) {
        if (webView == null) return;

        if (renew) {
            resetState();
        }

        // Uses the same size formulas as applyTextLayout, but always pushes line and paragraph
        // heights to the page and never sends setFontSize.
        int h = (fontSize - 14) / 2;
        float lineHeight = 0;
        float pHeight = 0;
        if (fontScale == 1.5F) {
            lineHeight = (float) (0.67 * h + 5.0) + fontSize;
            pHeight = (float) (h * 0.92 + 10.0);

        } else if (fontScale == 2.0F) {
            lineHeight = (float) (1.33 * h + 11.0) + fontSize;
            pHeight = (float) (h * 0.92 + 10.0);

        } else if (fontScale == 2.5F) {
            lineHeight = (float) (1.33 * h + 11.0) + fontSize;
            pHeight = (float) (h * 2.5 + 19.0);

        } else {
            pHeight = (float) (h * 0.92 + 10.0);
            lineHeight = h * 1.0F + 8.0F + fontSize;
        }

        pageHeight = fontSize;
        this.fontScale = fontScale;

        renderSettings.setFontSize(fontSize);
        renderSettings.setLineHeight(lineHeight);
        renderSettings.setParagraphHeight(pHeight);

        String fontLineHeightJS = "javascript:setFontLineHeight('" + lineHeight + "')";
        String paragraphHeightJS = "javascript:setParagraphHeight('" + pHeight + "')";

        webView.loadUrl(fontLineHeightJS);
        webView.loadUrl(paragraphHeightJS);
    }

    // 获取某章节页数
    public int getSectionPageCount(int sectionIndex) {
        // Looks up by position in the key-sorted records, not by section number; the two agree
        // only while sections were recorded from 0 without gaps. Empty or out-of-range input gives
        // 0.
        if (sectionRecords.size() == 0 || sectionIndex < 0 || sectionIndex >= sectionRecords.size())
            return 0;

        return sectionRecords.valueAt(sectionIndex).pageCount;
    }

    // 获取某章节位置
    public EpubPageRange getSectionRecord(int sectionIndex) {
        // Same position-based lookup, but it returns null instead of 0 when out of range.
        if (sectionIndex < 0 || sectionIndex >= sectionRecords.size()) return null;

        return sectionRecords.valueAt(sectionIndex);
    }

    // 计算书页数
    public int computeBookPages(int bookId, int fontSize, float fontScale, String fontFamily, boolean landscape, int sectionCount) {
        // Restores a stored result for this format and returns the total only when it covers every
        // chapter. Otherwise it returns 0 and leaves currentSection at the first unmeasured
        // chapter for reloadLayout to resume from.
        this.sectionCount = sectionCount;
        if (bookId > 0) {
            resetCompute();
            String json = computePageRecord(bookId, fontSize, fontScale, fontFamily, landscape);
            // An empty lookup skips the finally block, so the reset state stays: the return is 0
            // and paging starts at section 0.
            if (!json.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray array = jsonObject.getJSONArray("computeRecord");
                    int length = array.length();
                    // Reads at most sectionCount records, even if more were stored.
                    int maxLength = sectionCount;
                    if (sectionCount > length) {
                        maxLength = length;
                    }

                    for (int i = 0; i < maxLength; i++) {
                        JSONObject temRecord = array.getJSONObject(i);
                        if (temRecord == null) break;
                        int section = temRecord.getInt("sectionNum");
                        int from = temRecord.getInt("startPageNum");
                        int to = temRecord.getInt("endPageNum");
                        int pages = temRecord.getInt("pageSum");

                        pageCount += pages;
                        currentSection = section;
                        // Restored records are written back into computeRecordJson so a later save
                        // stores the full list, not just the newly measured chapters.
                        computeRecordJson += temRecord.toString();
                        if (currentSection < (sectionCount - 1)) {
                            computeRecordJson += ",";
                        }
                        EpubPageRange record = new EpubPageRange(section, from, to, pages);
                        sectionRecords.put(section, record);
                    }
                } catch (JSONException e) {
                    Log.i("getBookPageSum", e.toString());
                } finally {
                    // Runs even after a JSON error, using whatever sections were read. Example:
                    // with 10 sections and stored records 0 to 3, currentSection goes from 3 to 4,
                    // pendingSave is set and 0 is returned; records 0 to 9 mark it finished and
                    // return the summed pages.
                    if (currentSection == sectionCount - 1) {
                        computeFinished = true;
                    } else {
                        currentSection++;
                        computeFinished = false;
                        pendingSave = true;
                    }
                }
            }
        }
        return computeFinished ? pageCount : 0;
    }

    // 查询当前格式下阅读保存的数据
    private String computePageRecord(int bookId, int fontSize, float fontScale, String fontFamily, boolean isLandscape) {
        // The database manager is released in finally on every path; any failure yields an empty
        // string, which computeBookPages treats as no stored record.
        TertiaryDatabase database = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            // Fonts are stored by index, the same index saveComputeRecord writes.
            int familyResId = FontResources.getFontIndex(fontFamily);

            return ContentDao2.getInstance().queryComputeResult(database, bookId, fontSize, fontScale, familyResId, isLandscape);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
        return "";
    }

    // 重置计算状态
    private void resetCompute() {
        currentSection = 0;
        pageCount = 0;
        if (sectionRecords.size() != 0) {
            sectionRecords.clear();
        }
        if (!computeRecordJson.isEmpty()) {
            computeRecordJson = "";
        }
        computeFinished = false;
        pendingSave = false;
    }

    // 获取总章节数
    public int getSectionCount() {
        return sectionCount;
    }

    // 释放资源
    public void release() {
        if (this == null) return;

        // Drops pending measurement callbacks before the WebView goes away.
        handler.removeCallbacksAndMessages(null);
        bookId = 0;
        landscape = false;
        sectionCount = 0;
        viewMode = 1;
        viewWidth = 0;
        viewHeight = 0;

        // This is the same list object that was passed to init, so the caller's list is emptied
        // too.
        if (chapterUrls != null && !chapterUrls.isEmpty()) {
            chapterUrls.clear();
        }
        // resetState clears the WebView cache, so it runs before the WebView teardown below.
        resetState();
        renderSettings.reset();

        autoPaging = true;
        useSplitFiles = false;
        if (pageSource != null) {
            pageSource = null;
        }

        // Detaches the client, disables JavaScript, blanks the page, removes the view from its
        // parent and destroys it; the field becomes null so later calls return early.
        if (webView != null) {
            webView.setWebViewClient(null);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearCache(true);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ViewGroup parent = (ViewGroup) (webView.getParent());
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
