package com.bravano.vvportal.viewer.pdf.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.viewer.fragment.ViewerBarsFragment;
import com.bravano.vvportal.viewer.fragment.ViewerMenuDialog;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

/**
 * The PDF reader's header and footer bars: book name and page number, quit, search, share, bookmark, the menu
 * (contents, thumbnails, bookmarks) and, in trial reading, the log-in or buy button.
 */
public class PdfBarsFragment extends ViewerBarsFragment {

    private PdfViewState pdfViewState;

    public static PdfBarsFragment newInstance() {
        return new PdfBarsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_pdf_bars, container, false);
        BookActivity bookActivity = (BookActivity) activity;
        pdfViewState = bookActivity.pdfViewState;
        viewerState = pdfViewState;
        listener = bookActivity;
        findViews(view);
        initVolleyTag(savedInstanceState);
        restoreBars();
        bindClickListeners();
        showSwitchTool();
        bookNameText.setText(pdfViewState.bookName);
        updatePageNumber();
        return view;
    }

    public void updatePageNumber() {
        if (pageNumberText != null && pdfViewState != null) {
            pageNumberText.setText(getString(R.string.sts_11024, pdfViewState.pageScale) + "/" + pdfViewState.viewWidth);
        }
    }

    public void setMarked(boolean marked) {
        if (bookMarkButton != null) bookMarkButton.setSelected(marked);
    }

    @Override
    public void onClick(View v) {
        onButtonClicked(v);
    }

    @Override
    protected void onFooterMenuClicked() {
        ((BookActivity) activity).showMenu();
    }

    @Override
    protected void onSearchClicked() {
        ((BookActivity) activity).showSearch();
    }

    @Override
    protected void onShareClicked() {
        ((BookActivity) activity).shareBook();
    }

    @Override
    protected boolean isMenuOpen() {
        return !ViewerMenuDialog.menuClosed;
    }
}
