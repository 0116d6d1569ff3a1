/*
 * Returns pdfViewState.rowCount when the screen is landscape, image mode is off and
 * PageLayout.isRatioCloseToScreen holds; otherwise it returns columnCount.
 */
package com.bravano.vvportal.helper;

import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

public class PdfLayoutChooser {
    public static int choosePageSize(boolean isImageMode, PdfViewState pdfViewState) {
        boolean shouldShowTwoPages =
                DisplayUtils.isLandscape() &&
                !isImageMode &&
                PageLayout.isRatioCloseToScreen(pdfViewState.viewWidth, pdfViewState.rowCount, pdfViewState.screenSize);
        if (shouldShowTwoPages) {
            return pdfViewState.rowCount;
        } else {
            return pdfViewState.columnCount;
        }
    }
}
