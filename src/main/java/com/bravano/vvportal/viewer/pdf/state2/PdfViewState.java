/*
 * Holds the serializable viewing state of one PDF book, covering identity and paths, page layout
 * and zoom, transform values, crop box, media and question maps, and display flags. The
 * constructor sets the defaults, taking the user id from the application's member or -1 when there
 * is none. applyBaseMatrix and applyViewMatrix unpack fixed-length float arrays into the transform
 * fields. A base array carries two sets of values, and the set for the current orientation is
 * picked on each call. MediaLoader reads bookId, pageScale, viewWidth, mediaPages and the media
 * and question maps from this state.
 */
package com.bravano.vvportal.viewer.pdf.state2;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.viewer.ViewerState;
import com.bravano.vvportal.viewer.pdf.model.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PdfViewState extends ViewerState implements Serializable {
    public float viewA, viewB, viewC, viewD;
    public float baseE, baseF, baseG, baseH;
    public float baseA, baseB, baseC, baseD;
    public String pageLabel;
    public HashMap<Integer, Integer> pageIndexMap;
    public float pageRotation;
    public int columnCount;
    public int rowCount;
    public int lastPage;
    public boolean isSwipeMode;
    public HashMap<Integer, Boolean> pageFlags;
    public ArrayList<Integer> pageList;
    public ArrayList<BookMenuItem> pageElements;
    public HashMap<String, ArrayList<Object>> mediaDataMap;
    public HashMap<String, Question> questionDataMap;
    public boolean isLoaded;
    public boolean isSinglePage;
    public HashMap<Integer, LinkInfo> mediaPages;
    public String pageTitle;
    public boolean isCropMode;
    public boolean isDoublePage;
    public float scale;
    public float screenWidth, screenHeight;
    /**
     * final fixes only the array reference; its three entries can still be overwritten.
     */
    public final float[] zoomSteps = new float[] {
            1.0f,
            2.0f,
            4.0f
    };
    public int pageCount;
    public String bookPath;
    public int pageScale;
    public String bookKey;
    public String bookName;
    public boolean isRotated;
    public int currentPage;
    public int offsetX;
    public int offsetY;
    public int viewWidth;
    public int pageWidth;
    public int pageHeight;
    public int firstPage;
    public boolean isAnimating;
    public int maxZoom;
    public int minZoom;
    public float cropLeft, cropTop, cropRight, cropBottom;
    public boolean isTouchEnabled;
    public boolean isAutoPlay;
    // the book's kind (item type) and its owner for the statistics
    public int bookType;
    public BookOwner bookInfo = new BookOwner();
    // spreads start with the book's first page alone on the right; the last page is left out of marks and checks
    public boolean flipRight;
    public boolean fitWidth;
    public int requestedPage;
    public int nextPage;
    public boolean needsRefresh;
    public boolean clickDisabled;
    public boolean isZoomDisabled;
    public boolean hasMenu;
    // trial reading: pages after offsetY are closed
    public boolean pageLimited;
    public boolean offlineRead;
    // text size of the question blanks
    public int questionBankInfo;
    /**
     * Transient, so it is not serialized and is null after deserialization until it is set again.
     */
    public transient android.graphics.Point screenSize;

    /**
     * Must be Serializable because it is held in a field of the serializable state.
     */
    public static class BookOwner implements Serializable {
        public int ownerId;
        public int viewMode;
    }

    /**
     * VVPApplication.instance must already be set, because the constructor dereferences it to read
     * the member.
     */
    public PdfViewState() {
        viewType = 0;
        bookId = -1;
        VVPApplication app = VVPApplication.instance;
        userId = (app.member == null) ? -1 : app.member.id;
        isClosed = false;
        isFirstOpen = true;
        offsetX = 0;
        offsetY = 0;
        viewWidth = 0;
        pageWidth = 0;
        pageHeight = 0;
        isFullScreen = false;
        isMenuShown = false;
        bookName = "";
        bookKey = "";
        bookPath = "";
        pageScale = 1;
        pageLabel = "";
        columnCount = 1;
        rowCount = 1;
        baseD = 0.0f;
        baseC = 0.0f;
        baseB = 0.0f;
        baseA = 0.0f;
        baseH = 0.0f;
        baseG = 0.0f;
        baseF = 0.0f;
        baseE = 0.0f;
        viewD = 0.0f;
        viewC = 0.0f;
        viewB = 0.0f;
        viewA = 0.0f;
        trialMode = false;
        isDownloaded = false;
        pageTitle = "";
        isSinglePage = false;
        scale = 1.0f;
        cropLeft = 0.0f;
        cropTop = 0.0f;
        cropRight = 0.0f;
        cropBottom = 0.0f;
        screenWidth = 0.0f;
        screenHeight = 0.0f;
        isRotated = false;
        pageRotation = 1.0f;
        isPageTurning = false;
        isDoublePage = false;
        readProgress = 0.0f;
        minZoom = 1;
        maxZoom = 2;
        isTouchEnabled = false;
        isAnimating = false;
        isCropMode = false;
        isSwipeMode = false;
        lastPage = 0;
        firstPage = 0;
        isAutoPlay = true;
        startTime = 0L;
    }

    /**
     * Takes two sets of four base values, the screen width and height, and one rotation per set;
     * the second set is applied in landscape unless cropping.
     */
    public void applyBaseMatrix(float[] values) {
        // Any length other than 12 leaves every field unchanged. Indices 0–3 and 4–7 are the two
        // sets, 8–9 the screen size, 10 the rotation for the first set and 11 the rotation for the
        // second.
        if (values.length != 12) return;
        baseA = values[0];
        baseB = values[1];
        baseC = values[2];
        baseD = values[3];
        baseE = values[4];
        baseF = values[5];
        baseG = values[6];
        baseH = values[7];
        screenWidth = values[8];
        screenHeight = values[9];
        float rot = values[10];
        float fixedRot = values[11];
        // Orientation is read at call time, so after rotating the array must be applied again to
        // switch sets. In portrait, with values[10] = 0.5 and values[11] = 0.8, pageRotation
        // becomes 0.5.
        if (com.bravano.vvportal.config.DisplayUtils.isLandscape() && !isCropMode) {
            viewA = baseE;
            viewB = baseF;
            viewC = baseG;
            viewD = baseH;
            pageRotation = fixedRot;
        } else {
            viewA = baseA;
            viewB = baseB;
            viewC = baseC;
            viewD = baseD;
            pageRotation = rot;
        }
    }

    /**
     * Needs exactly six values, four view values and the screen size, and leaves the base values
     * and pageRotation as they are.
     */
    public void applyViewMatrix(float[] values) {
        if (values.length != 6) return;
        viewA = values[0];
        viewB = values[1];
        viewC = values[2];
        viewD = values[3];
        screenWidth = values[4];
        screenHeight = values[5];
    }
}
