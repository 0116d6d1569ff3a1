package com.bravano.vvportal.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper2.DialogHelper;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.viewer.ViewerState;
import com.bravano.vvportal.viewer.fragment.ViewerRetainFragment;
import com.bravano.vvportal.viewer.pdf.PageDataLoader;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.util.HashMap;

// base of the readers' activities
public class BaseActivity2 extends BaseActivity implements PageDataLoader.LoadCallback {

    @Override
    public boolean hasCustomOrientation() {
        return true;
    }

    // the readers' trial gate (log-in and buy buttons of the bars): the reader marks the request as its own
    // (the log-in / purchase broadcasts then go back to the reader) and shows the page
    public void openLoginPage(boolean fromViewer) {
        VVPApplication.instance.loginFromViewer = fromViewer;
        LoginActivity.start(this);
    }

    public void openBuyPage(ViewerState state) {
        VVPApplication.instance.payFromViewer = true;
        Section book = state.book;
        if (book != null) {
            DialogHelper.showPayDialog(getFragmentManager(), 1, book.columns, book.type, book.cover, -1, null,
                    book.summary, null, null, false, book.items, PayFlow.findDefaultOrder(book.items), book.author, null);
        }
    }

    // ---- the readers' book data: loaded from the local database (PageDataLoader), reloaded when the book is updated ----

    public int currentBookId;
    public int currentItemType;
    protected PageDataLoader pageDataLoader;
    private ProgressDialog loadingDialog;

    private final BroadcastReceiver bookUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBookChanged(intent.getIntExtra("ITEM_ID", -1), intent.getIntExtra("ITEM_TYPE", -1));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(bookUpdateReceiver, new IntentFilter("update_item_success"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookUpdateReceiver);
        hideLoadingDialog();
        super.onDestroy();
    }

    /** The retained fragment that keeps the reader's background tasks across a rotation. */
    public ViewerRetainFragment getTaskHolder() {
        FragmentManager fm = getFragmentManager();
        ViewerRetainFragment holder = (ViewerRetainFragment) fm.findFragmentByTag("tag_frag_viewer_retain");
        if (holder == null) {
            holder = new ViewerRetainFragment();
            fm.beginTransaction().add(holder, "tag_frag_viewer_retain").commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        return holder;
    }

    /** Loads the book's data (bookmarks for the member) with a waiting dialog; the result comes to onSectionLoaded. */
    protected void loadSection(Section section, int openType) {
        loadingDialog = ProgressDialog.show(this, null, null, true, false);
        reloadPageData();
    }

    protected void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /** Starts the reader's PageDataLoader. */
    protected void reloadPageData() {
    }

    @Override
    public void onDataLoaded(Section section, Object extra, int itemType, boolean isQuestionBank,
                             HashMap<Integer, Boolean> pageCheck, HashMap<String, Question> questions) {
        onSectionLoaded(section, extra, itemType, isQuestionBank, pageCheck, questions);
    }

    public void onSectionLoaded(Section section, Object extra, int itemType, boolean isLocal,
                                HashMap<Integer, Boolean> statusMap, HashMap<String, Question> questionMap) {
    }

    /** A book (mode 1) or series (mode 2) was updated. */
    protected void onBookChanged(int bookId, int mode) {
    }

    protected void onForceClose() {
    }

    public void updateToolBar() {
    }

    public int[] getToolBarLocation() {
        return null;
    }

    public void setNightMode(boolean nightMode) {
    }

    public void startSearch(String text) {
    }

    public void openWebPage(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Opens the book again from the start (the loading screen), e.g. after its file was updated. */
    public void restartReader(ViewerState state) {
        startActivity(new Intent(this, ViewerLoadingActivity.class)
                .putExtra("KEY_BOOK_ID", state.bookId).putExtra("KEY_BOOK_TYPE", currentItemType));
        finish();
    }

    /** Marks the book as closed before the reader leaves. */
    protected void prepareExit() {
        VVPApplication.setBookOpened(currentBookId, false);
    }

    protected void finishExit() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("quit_viewer"));
    }
}
