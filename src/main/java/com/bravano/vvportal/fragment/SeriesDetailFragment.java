package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarClickListener;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.helper2.DialogHelper;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.listener.ResultListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.model.SeriesSlot;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.recyclerview.adapter.SeriesDetailAdapter;
import com.bravano.vvportal.recyclerview.viewholder.SeriesHeaderViewHolder;

import java.util.Map;

/**
 * A series' detail from the server (getSeriesInfo through BookDataHelper, which also keeps the series): its
 * head (cover, name, introduction, and the buy button while it is for sale and not bought) and its books
 * (SeriesDetailAdapter). A book tap goes to the DownloadListener.
 */
public class SeriesDetailFragment extends BaseFragment implements SeriesHeaderViewHolder.SeriesHeaderListener {

    public static final int RESULT_LOAD_FAILED = 64;
    private static final int WORKER_SERIES = 2;

    private DownloadListener downloadListener;
    private ResultListener resultListener;
    private RefreshListener refreshListener;

    private String volleyTag;
    private int seriesId;
    private String seriesName;
    private SeriesDetailAdapter adapter;
    private SeriesSlot slot;
    private DetailReceiver receiver;

    public static SeriesDetailFragment newInstance(int lvIndex, String catalogName, int categoryId, String fontColor,
                                                   String oddLineColor, long time) {
        SeriesDetailFragment fragment = new SeriesDetailFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_SERIES_ID", lvIndex);
        args.putString("KEY_NAME", catalogName);
        args.putInt("KEY_CATEGORY_ID", categoryId);
        args.putString("KEY_FONT_COLOR", fontColor);
        args.putString("KEY_ODD_LINE_COLOR", oddLineColor);
        args.putLong("KEY_TAG", time);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListeners(DownloadListener downloadListener, ResultListener resultListener, RefreshListener refreshListener) {
        this.downloadListener = downloadListener;
        this.resultListener = resultListener;
        this.refreshListener = refreshListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        seriesId = args.getInt("KEY_SERIES_ID");
        seriesName = args.getString("KEY_NAME");
        volleyTag = getClass().getSimpleName() + args.getLong("KEY_TAG");

        receiver = new DetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("detail_success" + volleyTag);
        filter.addAction("detail_fail" + volleyTag);
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("series_pay_success");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_detail, container, false);
        SuperTitleBar titleBar = (SuperTitleBar) view.findViewById(R.id.stb_series_detail);
        titleBar.setTitle(seriesName);
        titleBar.setTitleClickListener(new TitleBarClickListener() {
            @Override
            public void onReturnClick() {
                if (refreshListener != null) refreshListener.onRefresh();
            }
        });

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_series_detail);
        int span = DisplayUtils.isPad() ? 5 : 3;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), span);
        // the head takes the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? span : 1;
            }
        });
        rv.setLayoutManager(layoutManager);
        adapter = new SeriesDetailAdapter(getActivity(), null, book -> {
            if (downloadListener != null) downloadListener.onBookDownloaded(book);
        }, this);
        rv.setAdapter(adapter);
        view.setOnTouchListener((v, event) -> true);

        loadSeries();
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(volleyTag);
        super.onDestroy();
    }

    /** Asks the server for the series, with the identifiers the database keeps for it (else the app's company). */
    private void loadSeries() {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                Series kept = ContentDao.getInstance().loadSeries(db, tdb, seriesId, false, false, null, false, 0);
                int companyId = kept != null ? kept.status : VVPApplication.instance.appInfo.companyId;
                String companyIdentifier = kept != null ? kept.url : VVPApplication.instance.appInfo.companyIdentifier;
                String identifier = kept != null ? kept.title : "";
                BookDataHelper.requestAsync(false, seriesId, identifier, companyId, companyIdentifier, volleyTag, new ResponseCallback() {
                    @Override
                    public void onSuccess(String json, Map<String, String> params) {
                        BookDataHelper.loadSeriesAsync(volleyTag, WORKER_SERIES, json, memberId(), true);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ApiClient.handleRequestError(throwable);
                        onLoadFailed();
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
                onLoadFailed();
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    private static int memberId() {
        return VVPApplication.instance.member != null ? VVPApplication.instance.member.id : -1;
    }

    private void onLoadFailed() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (resultListener != null && isAdded()) {
                resultListener.onResultReceived(getString(R.string.detail_load_failed), RESULT_LOAD_FAILED);
            }
        });
    }

    private void showSeries(SeriesSlot slot) {
        if (slot == null || slot.series == null || slot.order != 1) {
            onLoadFailed();
            return;
        }
        this.slot = slot;
        adapter.setSeries(slot);
    }

    /** The head's buy button: the pay dialog for the series. */
    @Override
    public void onSeriesBuy(SeriesSlot slot) {
        Series series = slot.series;
        DialogHelper.showPayDialog(getFragmentManager(), 2, series.type2, -1, null, series.type, series.summary,
                null, series.url2, null, false, series.items, PayFlow.findDefaultOrder(series.items), series.cover, null);
    }

    public SeriesSlot getSeries() {
        return slot;
    }

    public SeriesDetailAdapter getAdapter() {
        return adapter;
    }

    class DetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("detail_success" + volleyTag)) {
                showSeries((SeriesSlot) intent.getSerializableExtra("KEY_WORKER_DATA"));
            } else if (action.equals("detail_fail" + volleyTag)) {
                onLoadFailed();
            } else {
                // logged in or out, or bought: the buy button may have changed
                loadSeries();
            }
        }
    }
}
