package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FragmentNavigator;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.helper2.BookshelfWorker;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.recyclerview.adapter.BookShelfAdapter;

import java.util.ArrayList;

/**
 * The Shelf tab: the books and series the member put on the shelf, with their download states, and the recently
 * read books in the header (bs_get_data / bs_return_data through DataFragment). A tile can be removed from the
 * shelf; a series tile shows how many books came since it was last opened.
 */
public class ShelfFragment extends BaseFragment {

    private Activity activity;
    private ShelfReceiver receiver;
    private BookShelfAdapter adapter;
    private View tvEmpty;

    // the adapter posts the position of a series tile whose aggregate state changed
    private final Handler positionHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (adapter != null && msg.obj instanceof Integer) {
            adapter.notifyItemChanged((Integer) msg.obj);
        }
        return true;
    });
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ShelfFragment newInstance() {
        return new ShelfFragment();
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new ShelfReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("bs_return_data");
        filter.addAction("add_coll_to_bs");
        filter.addAction("rec_refresh_data_to_bs");
        filter.addAction("download_start");
        filter.addAction("download_wait");
        filter.addAction("download_update_progress");
        filter.addAction("download_ok");
        filter.addAction("download_stop");
        filter.addAction("download_error");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shelf, container, false);
        tvEmpty = view.findViewById(R.id.tv_shelf_empty);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_shelf);

        // as many tiles a row as BookViewUtils.getBookLayoutSizes makes room for; the header takes a whole row
        final int span = DisplayUtils.isPad() ? (DisplayUtils.isLandscape() ? 6 : 4) : 3;
        GridLayoutManager layoutManager = new GridLayoutManager(activity, span);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? span : 1;
            }
        });
        rv.setLayoutManager(layoutManager);
        adapter = new BookShelfAdapter(activity, handler, positionHandler, new TileCallback(), this::openRecent);
        rv.setAdapter(adapter);

        requestShelf(false);
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        positionHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void requestShelf(boolean update) {
        Intent intent = new Intent("bs_get_data");
        intent.putExtra("KEY_BS_UPDATE_FLAG", update);
        BroadcastHelper.sendBroadcast(intent);
    }

    public BookShelfAdapter getAdapter() {
        return adapter;
    }

    /** Takes a book or series off the shelf (its downloaded files go with it). */
    public void remove(ItemRecord item) {
        adapter.removeBookAt(item.owner.type, item.kind);
        ArrayList<ItemRecord> removed = new ArrayList<>();
        removed.add(item);
        DatabaseTasks.deleteShelfItems(removed);
        tvEmpty.setVisibility(adapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** A tile: a book opens when the member may read it; a series loses its "new books" badge and opens its screen. */
    public void open(ItemRecord item) {
        if (item.kind == 2) {
            adapter.resetCategoryFlag(item.owner.type);
            // over the tabs, as the store opens a series (the shelf is a tab of BookStoreActivity)
            BookStoreActivity store = (BookStoreActivity) activity;
            FragmentNavigator.showSeriesDetail(getFragmentManager(), item.owner.type, item.owner.cover, -1, null, null,
                    R.id.fl_book_store_container, store, store, store);
        } else if (BookshelfWorker.canOpenEntry(item) && activity != null) {
            BookLauncher.getInstance().openBook(activity, item.owner.type, ((Section) item.owner).columns);
        }
    }

    // a recently read book of the header
    private void openRecent(Section book) {
        if (BookshelfWorker.canOpenItem(book) && activity != null) {
            BookLauncher.getInstance().openBook(activity, book.type, book.columns);
        }
    }

    class TileCallback implements com.bravano.vvportal.recyclerview.viewholder.ViewCallbacks.Callback {
        @Override
        public void onItemClick(ItemRecord item, int position) {
            open(item);
        }

        @Override
        public void onItemDelete(ItemRecord item, int position) {
            remove(item);
        }
    }

    class ShelfReceiver extends BroadcastReceiver {

        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || adapter == null) {
                return;
            }
            int id = intent.getIntExtra("KEY_DOWNLOAD_ID", -1);
            switch (action) {
                case "bs_return_data":
                    ArrayList<ItemRecord> items = (ArrayList<ItemRecord>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA");
                    adapter.setData(items, (ArrayList<Section>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA_2"));
                    tvEmpty.setVisibility(adapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
                    break;
                case "add_coll_to_bs":
                    requestShelf(false);
                    break;
                case "rec_refresh_data_to_bs":
                    requestShelf(true);
                    break;
                case "download_start":
                case "download_wait":
                    adapter.markDownloading(id);
                    break;
                case "download_update_progress":
                    adapter.updateProgress(id, intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", 0));
                    break;
                case "download_ok":
                    adapter.markReady(id);
                    break;
                case "download_stop":
                case "download_error":
                    adapter.markPaused(id);
                    break;
            }
        }
    }
}
