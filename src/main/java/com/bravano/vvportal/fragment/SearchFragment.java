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
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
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
 * The Search tab: the server's popular keywords (kept in the database for an hour) and the member's recent
 * searches (search_get_keyword / search_get_record through DataFragment), and the books found for a keyword.
 */
public class SearchFragment extends BaseFragment implements DownloadListener {

    private static final int FLAG_KEYWORD = 90;
    private static final int FLAG_SEARCH = 91;
    // api id under which the keywords' request time is kept
    private static final int API_KEYWORD = 6;

    private String volleyTag;
    private SearchReceiver receiver;

    private EditText etKey;
    private FlowLayout flHot;
    private FlowLayout flHistory;
    private View llWords;
    private TextView tvNone;
    private BookListAdapter adapter;
    private String pendingKey;
    private String lastKey;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = getClass().getSimpleName() + System.currentTimeMillis();

        receiver = new SearchReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("search_return_keyword");
        filter.addAction("search_return_record");
        filter.addAction("search_keyword_success" + volleyTag);
        filter.addAction("search_search_success" + volleyTag);
        filter.addAction("search_search_fail" + volleyTag);
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        etKey = (EditText) view.findViewById(R.id.et_search_key);
        flHot = (FlowLayout) view.findViewById(R.id.fl_search_hot);
        flHistory = (FlowLayout) view.findViewById(R.id.fl_search_history);
        llWords = view.findViewById(R.id.ll_search_words);
        tvNone = (TextView) view.findViewById(R.id.tv_search_none);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv_search_result);
        rv.setLayoutManager(new GridLayoutManager(getActivity(), DisplayUtils.isPad() ? 5 : 3));
        adapter = new BookListAdapter(getActivity(), null, this);
        rv.setAdapter(adapter);

        view.findViewById(R.id.btn_search_go).setOnClickListener(v -> search(etKey.getText().toString().trim()));
        etKey.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(etKey.getText().toString().trim());
                return true;
            }
            return false;
        });

        BroadcastHelper.sendBroadcast(new Intent("search_get_keyword"));
        BroadcastHelper.sendBroadcast(new Intent("search_get_record"));
        loadKeywords();
        if (pendingKey != null) {
            search(pendingKey);
            pendingKey = null;
        }
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(volleyTag);
        super.onDestroy();
    }

    // the popular keywords from the server, when the kept ones are older than an hour
    private void loadKeywords() {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                if (ApiClient.isNetworkAvailable() && ApiClient.isCacheExpired(db, API_KEYWORD) && VVPApplication.instance.member != null) {
                    ApiClient.requestKeyword(volleyTag, VVPApplication.instance.member.id, new ResponseCallback() {
                        @Override
                        public void onSuccess(String json, Map<String, String> params) {
                            SearchWorker.loadKeywordsAsync(FLAG_KEYWORD, json, volleyTag);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            ApiClient.handleRequestError(throwable);
                        }
                    });
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /** Looks for books by title or author; the keyword goes into the member's recent searches. */
    public void search(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (etKey == null) {
            pendingKey = key;
            return;
        }
        if (!key.equals(etKey.getText().toString())) {
            etKey.setText(key);
        }
        lastKey = key;
        DatabaseTasks.saveSearchWord(key);
        try {
            ApiClient.requestSearchByKeyWord(volleyTag, key, VVPApplication.instance.appInfo.companyId, new ResponseCallback() {
                @Override
                public void onSuccess(String json, Map<String, String> params) {
                    SearchWorker.searchAsync(FLAG_SEARCH, json, volleyTag);
                }

                @Override
                public void onError(Throwable throwable) {
                    showResults(new ArrayList<>());
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void showResults(ArrayList<Section> books) {
        if (adapter == null) {
            return;
        }
        adapter.replaceBooks(books);
        llWords.setVisibility(View.GONE);
        tvNone.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
        tvNone.setText(getString(R.string.bookstore_search_none, lastKey));
        BroadcastHelper.sendBroadcast(new Intent("search_get_record"));
    }

    private void showWords(FlowLayout layout, ArrayList<String> words) {
        if (layout == null || words == null) {
            return;
        }
        layout.removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.bookstore_keyword_padding);
        for (String word : words) {
            TextView tv = new TextView(getActivity());
            tv.setText(word);
            tv.setPadding(padding, padding, padding, padding);
            tv.setOnClickListener(v -> search(word));
            layout.addView(tv);
        }
    }

    public ArrayList<Section> getResults() {
        return adapter == null ? new ArrayList<>() : adapter.getBooks();
    }

    // a book of the results: its detail screen, opened by the host (FragmentNavigator.showBookDetail)
    @Override
    public void onBookDownloaded(Section book) {
        if (getActivity() instanceof DownloadListener) {
            ((DownloadListener) getActivity()).onBookDownloaded(book);
        }
    }

    class SearchReceiver extends BroadcastReceiver {

        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("search_return_keyword")) {
                showWords(flHot, (ArrayList<String>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA"));
            } else if (action.equals("search_return_record")) {
                showWords(flHistory, (ArrayList<String>) intent.getSerializableExtra("KEY_DATA_FRAG_DATA"));
            } else if (action.equals("search_keyword_success" + volleyTag)) {
                showWords(flHot, (ArrayList<String>) intent.getSerializableExtra("KEY_WORKER_DATA"));
            } else if (action.equals("search_search_success" + volleyTag)) {
                showResults((ArrayList<Section>) intent.getSerializableExtra("KEY_WORKER_DATA"));
            } else if (action.equals("search_search_fail" + volleyTag)) {
                showResults(new ArrayList<>());
            }
        }
    }
}
