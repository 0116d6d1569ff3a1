package com.bravano.vvportal.epubx.activity;

import com.bravano.vvportal.epub.EpubContract;
import com.bravano.vvportal.epubx.activity.model.PagePosition;
import com.bravano.vvportal.epubx.menu.BookmarkFragment;
import com.bravano.vvportal.epubx.menu.BookmarkMenuFragment;

// What the WebView reader (EPubX2Activity) offers its menu, toolbar and page fragments.
public interface EpubActivity2 {

    // turnType: 1 next chapter, 2 previous chapter, 3 chapter start, 4 a page, 5 an anchor or a search hit
    void goToPage(int turnType, PagePosition pageTarget, boolean animate);

    void searchText(int fromPage, String pattern, boolean autoJump, boolean backward);

    void openScrollPage(int pageNo);

    boolean isToolBarShown();

    void onMenuOpened();

    EpubContract.EpubView getEpubView();

    void setPageBackground(int color);

    void onToolBarClosed();

    void showMenu();

    void closeToolBarPanels();

    int[] getToolBarLocation();

    BookmarkFragment.OnBookmarkClickListener getScrollListener();

    BookmarkMenuFragment.OnBookmarkClickListener getPageDataListener();
}
