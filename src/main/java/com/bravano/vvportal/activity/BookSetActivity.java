package com.bravano.vvportal.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.FragmentNavigator;
import com.bravano.vvportal.helper2.DialogHelper;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.ProgressListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.listener.ResultListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BookData;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.recyclerview.adapter.BookSetAdapter;
import com.bravano.vvportal.recyclerview.viewholder.BookPackageCoverHolder;

import java.util.ArrayList;

/**
 * The book-set (book package) screen: the channels of location 5 from the local database. On a tablet
 * (role 4) a package shows its cover first (pageType 0) and its contents after "open" (pageType 1).
 * A book or a series of a set opens its detail over the list (FragmentNavigator).
 */
public class BookSetActivity extends BaseActivity implements ProgressListener, PageListener, ItemActionListener,
        ActionListener, BookPackageCoverHolder.BookPackageCallback, DownloadListener, ResultListener, RefreshListener,
        ItemOpenListener {

    public int pageType;

    private final SparseIntArray pagePositions = new SparseIntArray();
    private BookSetAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookSetAdapter(this, pagePositions, this, this, this, this, this);
        list.setAdapter(adapter);
        setContentView(list);
        refresh();
    }

    /** Reads the book sets again and shows them. */
    public void refresh() {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                ArrayList<Channel> bookSets = ContentDao.getInstance().loadChannelsByLocation(db, tdb, 5);
                runOnUiThread(() -> adapter.setBookSets(bookSets, true));
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    /** Back to the package's cover page. */
    public void reset() {
        pageType = 0;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPackageOpen(Channel channel) {
        pageType = 1;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProgressChanged(int page, int position) {
        pagePositions.put(position, page);
    }

    @Override
    public void onPageSelected(int pageIndex, boolean isImageSwitching) {
    }

    // a big cover's log-in and buy, as on the store's main screen (BookStoreActivity)
    @Override
    public void onDataLoaded() {
        DialogHelper.showLoginDialog(getFragmentManager(), "FRAG_LOGIN_DIALOG", false, true, true, null);
    }

    @Override
    public void onBookListUpdated(int channelId, int channelType, int topicId, String bookListName, String bookListImage,
                                  String backgroundColor, int displayType, String description, ArrayList<PeriodGoods> period,
                                  String productPrice, String originalPrice) {
        DialogHelper.showPayDialog(getFragmentManager(), channelType, topicId, channelId, bookListName, -1, null,
                description, null, null, false, period, PayFlow.findDefaultOrder(period), productPrice, null);
    }

    @Override
    public void onPageRefreshed(Channel channel, Series series, boolean isEditing, int groupIndex) {
    }

    @Override
    public void onBookClick(Section book) {
        onBookDownloaded(book);
    }

    @Override
    public void onPageOpened(Channel channel, Series series, boolean isEditing, int groupIndex) {
        if (series != null) {
            FragmentNavigator.showSeriesDetail(getFragmentManager(), series.type, series.cover, channel.channelId, null, null,
                    android.R.id.content, this, this, this);
        }
    }

    @Override
    public void onBookDownloaded(Section book) {
        FragmentNavigator.showBookDetail(getFragmentManager(), book.type, book.categoryId, null, null,
                android.R.id.content, this, this, this, this);
    }

    @Override
    public void onItemOpened(int channelId, String channelName, int channelType, String channelCode, int bookId, String bookName, Channel channel) {
        FragmentNavigator.showMoreBook(getFragmentManager(), channelId, bookName != null ? bookName : channelName,
                bookId > 0 ? bookId : channelId, null, channelType, null, android.R.id.content, this, this, this, channel);
    }

    @Override
    public void onResultReceived(String result, int requestCode) {
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        getFragmentManager().popBackStack();
    }

    // a detail screen's return
    @Override
    public void onRefresh() {
        getFragmentManager().popBackStack();
    }

    public BookSetAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onPageClosed(Channel channel, Series series) {
    }

    @Override
    public boolean canEdit(BookData book) {
        return false;
    }

    @Override
    public boolean canDownload(BookData book) {
        return false;
    }

    @Override
    public void onItemClick(Channel channel) {
    }

    @Override
    public void onItemDelete(BookData book) {
    }

    @Override
    public void onAction(Channel channel, Group group) {
    }
}
