package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarClickListener;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.helper2.BookshelfWorker;
import com.bravano.vvportal.helper2.DialogHelper;
import com.bravano.vvportal.helper2.MediaToolbarUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.SortKey;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.recyclerview.adapter.SpecialDetailAdapter;
import com.bravano.vvportal.recyclerview.adapter.SpecialFilterAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A special column's detail (a course book of a special column, from the server through BookDataHelper): its
 * media in order of their number, ascending or descending, filtered by the year and month they came out
 * (SpecialFilterAdapter: the book's groups, year rows and month rows, the first month selected). A media row
 * opens the media in the player while the column can be opened or the media is within its trial; past the
 * trial of a column not bought it asks for the purchase. The rows follow the media downloads.
 */
public class SpecialDetailFragment extends BaseFragment {

    private static final int WORKER_SPECIAL = 3;

    private String volleyTag;
    private int bookId;
    private int bookType;
    private Section column;
    private SpecialDetailAdapter adapter;
    private SpecialFilterAdapter filterAdapter;
    private SortKey selectedKey;
    private DetailReceiver receiver;

    private SuperTitleBar titleBar;
    private TextView tvIntro;
    private TextView tvSort;
    private TextView tvNone;

    public static SpecialDetailFragment newInstance(int id, int categoryId, String fontColor, String oddLineColor, long time) {
        SpecialDetailFragment fragment = new SpecialDetailFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_BOOK_ID", id);
        args.putInt("KEY_CATEGORY_ID", categoryId);
        args.putString("KEY_FONT_COLOR", fontColor);
        args.putString("KEY_ODD_LINE_COLOR", oddLineColor);
        args.putLong("KEY_TAG", time);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        bookId = args.getInt("KEY_BOOK_ID");
        bookType = args.getInt("KEY_CATEGORY_ID");
        volleyTag = getClass().getSimpleName() + args.getLong("KEY_TAG");

        receiver = new DetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("detail_success" + volleyTag);
        filter.addAction("detail_fail" + volleyTag);
        filter.addAction("book_pay_success");
        filter.addAction("login_success");
        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");
        filter.addAction("lesson_download_update_progress");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_special_detail, container, false);
        titleBar = (SuperTitleBar) view.findViewById(R.id.stb_special_detail);
        titleBar.setTitleClickListener(new TitleBarClickListener() {
            @Override
            public void onReturnClick() {
                getFragmentManager().popBackStack();
            }
        });
        tvIntro = (TextView) view.findViewById(R.id.tv_special_detail_intro);
        tvNone = (TextView) view.findViewById(R.id.tv_special_detail_none);
        tvSort = (TextView) view.findViewById(R.id.tv_special_detail_sort);
        tvSort.setOnClickListener(v -> setDescending(!adapter.descending));

        RecyclerView rvFilter = (RecyclerView) view.findViewById(R.id.rv_special_detail_filter);
        rvFilter.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        filterAdapter = new SpecialFilterAdapter(getActivity());
        rvFilter.setAdapter(filterAdapter);
        onRowClick(rvFilter, position -> selectFilter(position));

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_special_detail);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SpecialDetailAdapter(getActivity());
        rv.setAdapter(adapter);
        onRowClick(rv, position -> openItem(adapter.getItems().get(position)));
        view.setOnTouchListener((v, event) -> true);

        loadColumn();
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(volleyTag);
        super.onDestroy();
    }

    private interface RowClick {
        void onClick(int position);
    }

    // the rows of the adapters here have no listener of their own: a tap on a row is taken where it is shown
    private static void onRowClick(RecyclerView rv, RowClick click) {
        rv.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    int position = rv.getChildAdapterPosition(v);
                    if (position != RecyclerView.NO_POSITION) click.onClick(position);
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }

    private void loadColumn() {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                Section kept = ContentDao.getInstance().loadBookById(db, tdb, bookId);
                int companyId = kept != null ? kept.status : VVPApplication.instance.appInfo.companyId;
                String companyIdentifier = kept != null ? kept.url : VVPApplication.instance.appInfo.companyIdentifier;
                String identifier = kept != null ? kept.title : "";
                BookDataHelper.requestAsyncAlt(false, companyId, companyIdentifier, identifier, bookId, volleyTag, new ResponseCallback() {
                    @Override
                    public void onSuccess(String json, Map<String, String> params) {
                        int member = VVPApplication.instance.member != null ? VVPApplication.instance.member.id : -1;
                        BookDataHelper.loadBookAsync(volleyTag, WORKER_SPECIAL, json, member, true);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ApiClient.handleRequestError(throwable);
                        showNone();
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    private void showNone() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (tvNone != null && (column == null || adapter.getItemCount() == 0)) tvNone.setVisibility(View.VISIBLE);
            });
        }
    }

    private void showColumn(Catalog catalog) {
        if (catalog == null || catalog.level != 1 || catalog.section == null) {
            showNone();
            return;
        }
        column = catalog.section;
        bookType = column.columns;
        titleBar.setTitle(column.cover);
        TextUtil.setTextOrEmpty(tvIntro, column.title2);
        List<SortKey> groups = column.groups != null ? column.groups : new ArrayList<>();
        selectedKey = null;
        for (SortKey key : groups) {
            if (key.selected) selectedKey = key;
        }
        filterAdapter.setItems(groups);
        showItems();
    }

    private void selectFilter(int position) {
        if (column == null || column.groups == null) return;
        for (int i = 0; i < column.groups.size(); i++) {
            column.groups.get(i).selected = i == position;
        }
        selectedKey = column.groups.get(position);
        filterAdapter.notifyDataSetChanged();
        showItems();
    }

    /** The column's media of the selected year (and month, unless all the year's are asked for). */
    private void showItems() {
        List<MultimediaItem> shown = new ArrayList<>();
        if (column.multimediaItems != null) {
            for (MultimediaItem item : column.multimediaItems) {
                if (selectedKey == null || (item.startPage == selectedKey.value
                        && (selectedKey.group == 1 || selectedKey.rank == Integer.MAX_VALUE || item.endPage == selectedKey.rank))) {
                    shown.add(item);
                }
            }
        }
        adapter.setData(shown, column, adapter.descending);
        tvNone.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void setDescending(boolean descending) {
        adapter.setDescending(descending);
        tvSort.setText(descending ? R.string.detail_sort_descending : R.string.detail_sort_ascending);
    }

    /** A media row: the player, or within the gate of a column not bought the purchase. */
    private void openItem(MultimediaItem item) {
        if (column == null) return;
        if (BookshelfWorker.canOpenItem(column) || item.rank <= column.rows) {
            BookLauncher.getInstance().openBookLesson(getActivity(), bookId, 0, "", "", bookType, item.rank, false);
        } else {
            DialogHelper.showPayDialog(getFragmentManager(), 1, column.columns, column.type, column.cover, -1, null,
                    column.summary, null, null, false, column.items, PayFlow.findDefaultOrder(column.items), column.author, null);
        }
    }

    public Section getColumn() {
        return column;
    }

    public SpecialDetailAdapter getAdapter() {
        return adapter;
    }

    public SpecialFilterAdapter getFilterAdapter() {
        return filterAdapter;
    }

    class DetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("detail_success" + volleyTag)) {
                showColumn((Catalog) intent.getSerializableExtra("KEY_WORKER_DATA"));
            } else if (action.equals("detail_fail" + volleyTag)) {
                showNone();
            } else if (action.equals("book_pay_success") || action.equals("login_success")) {
                loadColumn();
            } else if (column != null && intent.getIntExtra("KEY_PARAM_COURSE_ID", -1) == bookId) {
                int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
                switch (action) {
                    case "lesson_download_start":
                        MediaToolbarUtil.updateItemState(lessonNo, 1, column, adapter);
                        break;
                    case "lesson_download_stop":
                        MediaToolbarUtil.updateItemState(lessonNo, 2, column, adapter);
                        break;
                    case "lesson_download_wait":
                        MediaToolbarUtil.updateItemState(lessonNo, 4, column, adapter);
                        break;
                    case "lesson_download_error":
                        MediaToolbarUtil.updateItemState(lessonNo, 5, column, adapter);
                        break;
                    default:
                        MediaToolbarUtil.updateItemProgress(lessonNo, intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0), column, adapter);
                        break;
                }
            }
        }
    }
}
