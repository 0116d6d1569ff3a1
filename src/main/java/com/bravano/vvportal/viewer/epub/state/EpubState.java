package com.bravano.vvportal.viewer.epub.state;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.preference.EpubPrefs;
import com.bravano.vvportal.viewer.ViewerState;
import com.bravano.vvportal.viewer.epub.model.EpubBookmark;
import com.bravano.vvportal.viewer.epub.model.EpubMenuItem;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Epub 阅读器的状态：由载入页 (KEY_EPUB_STATE_DATA / KEY_EPUBX_STATE_DATA) 交给阅读器，旋转屏幕时保存。
 */
public class EpubState extends ViewerState implements Serializable {

    // ---- 书 ----
    public Section section;
    public Section linkedSection;
    public int openType;
    /** 书文件路径 */
    public String bookPath;
    public long fileId;
    /** 试读书文件的密钥 */
    public String fileKey;
    public String fontFilePath;
    /** 分享对话框的两项附加参数 */
    public int shareUrl;
    public long shareSource;

    // ---- 目录、书签 ----
    public ArrayList<EpubMenuItem> menuItems = new ArrayList<>();
    public boolean hasMenu;
    public ArrayList<EpubBookmark> bookmarks = new ArrayList<>();
    /** 试读时可读的章节数 */
    public int trialPageLimit;

    // ---- 阅读位置（章节从 1 起，章内比例 0..1） ----
    public int chapterIndex = 1;
    public float chapterRatio;
    public int sectionSum;

    // ---- 翻页 ----
    /** 横屏双页 */
    public boolean doublePage;
    /** 双页时页对错开一页（封面单独一页） */
    public boolean pagingMode;
    public boolean pageJumping;

    // ---- 版面 ----
    public int pageLeft;
    public int pageTop;
    public int pageWidth;
    public int pageHeight;
    public int borderLeftRight;
    public int borderTopBottom;
    public int shadowMargin;

    // ---- 显示设置 ----
    public int fontSize;
    public float fontSizeFactor;
    public boolean nightMode;
    public String pageColor;
    public String textColor;
    public int brightness;
    public boolean settingBarShown;
    public boolean showSectionInfo;
    public boolean alwaysShowSection;

    // ---- EPUBX (EPubX2Activity) ----
    public int itemType;
    public int itemId;
    public String resourcePath;
    public String fontPath;
    public String stylePath;
    public String contentPath;
    public boolean pageShifted;
    public boolean paged;
    public int pageTotal;
    public int pageCount;
    public int pageNo;
    public float pageProgress;
    public float chapterProgress;
    public String fontFamily;
    public boolean bookmarkOnPage;
    public ArrayList<String> altItems = new ArrayList<>();
    public boolean showMenuOnBack;
    public boolean progressShown;
    public int screenWidth;
    public int screenHeight;
    public int wvMarginH;
    public int topMargin;
    public int bottomMargin;
    public int searchIndex;
    public String searchQuery;

    public EpubState() {
        bookId = -1;
        userId = VVPApplication.instance.member == null ? -1 : VVPApplication.instance.member.id;
        isFirstOpen = true;
        startTime = System.currentTimeMillis();
        nightMode = EpubPrefs.isNightMode();
        pageColor = EpubPrefs.getPageColor();
        textColor = nightMode ? "#666666" : "#333333";
        brightness = EpubPrefs.getBrightness();
        fontSize = EpubPrefs.getFontSize();
        fontSizeFactor = VVPApplication.instance.getResources().getDisplayMetrics().density;
        fontFamily = EpubPrefs.getFontFamily();
    }

    /** 分页从头重建：页码从新窗口的第一页起算，页对不再错开。 */
    public void onPagesReset() {
        pagingMode = false;
    }

    /** 窗口前面插入了奇数页：切换错开，使已显示的页对保持不变。 */
    public void onOddPagesPrepended() {
        pagingMode = !pagingMode;
    }
}
