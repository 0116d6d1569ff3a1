package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.SearchWorker;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.recyclerview.adapter.BookListAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * A search over the page it was opened from (FragmentNavigator.showSearch): the books the server finds for the
 * keyword (searchByKeyWord) in a book grid, or a line saying nothing was found. The keyword goes into the
 * member's recent searches. A book tap goes to the DownloadListener.
 */
public class SearchFragment2 extends BaseFragment implements DownloadListener {

    private static final int FLAG_SEARCH = 91;

    private DownloadListener downloadListener;
    private String volleyTag;
    private String key;
    private int configColorId;
    private SearchReceiver receiver;

    private EditText etKey;
    private TextView tvNone;
    private BookListAdapter adapter;
    private boolean searched;

    public static SearchFragment2 newInstance(String key, long time, String tag, int configColorId) {
        SearchFragment2 fragment = new SearchFragment2();
        Bundle args = new Bundle();
        args.putString("KEY_SEARCH_KEY", key);
        args.putLong("KEY_TAG", time);
        args.putString("KEY_FRAG_TAG", tag);
        args.putInt("KEY_COLOR_ID", configColorId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        key = args.getString("KEY_SEARCH_KEY");
        volleyTag = args.getString("KEY_FRAG_TAG") + args.getLong("KEY_TAG");
        configColorId = args.getInt("KEY_COLOR_ID");

        receiver = new SearchReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("search_search_success" + volleyTag);
        filter.addAction("search_search_fail" + volleyTag);
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search2, container, false);
        if (configColorId != 0) {
            view.findViewById(R.id.ll_search2_bar).setBackgroundColor(configColorId);
        }
        etKey = (EditText) view.findViewById(R.id.et_search2_key);
        tvNone = (TextView) view.findViewById(R.id.tv_search2_none);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_search2_result);
        rv.setLayoutManager(new GridLayoutManager(getActivity(), DisplayUtils.isPad() ? 5 : 3));
        adapter = new BookListAdapter(getActivity(), null, this);
        rv.setAdapter(adapter);

        view.findViewById(R.id.btn_search2_go).setOnClickListener(v -> search(etKey.getText().toString().trim()));
        etKey.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(etKey.getText().toString().trim());
                return true;
            }
            return false;
        });
        view.findViewById(R.id.btn_search2_close).setOnClickListener(v -> getFragmentManager().popBackStack());
        view.setOnTouchListener((v, event) -> true);

        if (!TextUtils.isEmpty(key)) {
            etKey.setText(key);
            search(key);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(volleyTag);
        super.onDestroy();
    }

    /** Asks the server for the books of a keyword; the keyword is kept among the recent searches. */
    public void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        key = keyword;
        DatabaseTasks.saveSearchWord(keyword);
        try {
            ApiClient.requestSearchByKeyWord(volleyTag, keyword, VVPApplication.instance.appInfo.companyId, new ResponseCallback() {
                @Override
                public void onSuccess(String json, Map<String, String> params) {
                    SearchWorker.searchAsync(FLAG_SEARCH, json, volleyTag);
                }

                @Override
                public void onError(Throwable throwable) {
                    ApiClient.handleRequestError(throwable);
                    showResults(new ArrayList<>());
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
            showResults(new ArrayList<>());
        }
    }

    private void showResults(ArrayList<Section> books) {
        if (adapter == null) {
            return;
        }
        searched = true;
        adapter.replaceBooks(books);
        tvNone.setText(getString(R.string.detail_search_none, key));
        tvNone.setVisibility(books == null || books.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public boolean hasSearched() {
        return searched;
    }

    public ArrayList<Section> getResults() {
        return adapter == null ? new ArrayList<>() : adapter.getBooks();
    }

    @Override
    public void onBookDownloaded(Section book) {
        if (downloadListener != null) downloadListener.onBookDownloaded(book);
    }

    class SearchReceiver extends BroadcastReceiver {

        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("search_search_success" + volleyTag).equals(action)) {
                showResults((ArrayList<Section>) intent.getSerializableExtra("KEY_WORKER_DATA"));
            } else if (("search_search_fail" + volleyTag).equals(action)) {
                showResults(new ArrayList<>());
            }
        }
    }
}
