package com.bravano.vvportal.microlib.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.dao.KeywordDao;
import com.bravano.vvportal.microlib.event.CacheFlag;
import com.bravano.vvportal.microlib.event.GroupList;
import com.bravano.vvportal.microlib.model.CacheKey;
import com.bravano.vvportal.microlib.model.PageInfo;
import com.bravano.vvportal.microlib.page.LibItemAdapter;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Searches the micro library (the server's getSearchData) with the hot words and the member's own
 * search history from ml.db; every search is kept in the history (the newest 30).
 */
public class SearchFragment extends BaseFragment {

    private static final String TAG = "SearchFragment";
    private static final int PAGE_RECORD = 20;

    private MicroLibActivity activity;
    private CacheKey component;

    private EditText etKeyword;
    private FlowLayout flHotWords;
    private FlowLayout flHistory;
    private TextView tvEmpty;
    private LibItemAdapter adapter;

    private String keyword;

    public static SearchFragment newInstance(CacheKey component, String keyword) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_COMPONENT", component);
        args.putString("KEY_KEYWORD", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (MicroLibActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        component = (CacheKey) getArguments().getSerializable("KEY_COMPONENT");
        keyword = getArguments().getString("KEY_KEYWORD");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_lib_search, container, false);
        view.setOnTouchListener((v, event) -> true);
        view.findViewById(R.id.btn_micro_lib_search_back).setOnClickListener(v -> getFragmentManager().popBackStack());
        etKeyword = view.findViewById(R.id.et_micro_lib_search);
        if (component != null) etKeyword.setHint(component.componentPlaceHolder);
        view.findViewById(R.id.btn_micro_lib_search_go).setOnClickListener(v -> search(etKeyword.getText().toString()));
        flHotWords = view.findViewById(R.id.fl_micro_lib_search_hot);
        flHistory = view.findViewById(R.id.fl_micro_lib_search_history);
        tvEmpty = view.findViewById(R.id.tv_micro_lib_search_empty);

        RecyclerView rv = view.findViewById(R.id.rv_micro_lib_search);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new LibItemAdapter(activity);
        rv.setAdapter(adapter);

        EventBus.getDefault().register(this);
        loadKeywords();
        if (!TextUtils.isEmpty(keyword)) {
            search(keyword);
        }
        return view;
    }

    // hot words and the member's history, as ml.db keeps them
    private void loadKeywords() {
        final int memberId = VVPApplication.instance.member != null ? VVPApplication.instance.member.id : -1;
        VVPApplication.instance.ioExecutor.execute(() -> {
            List<PageInfo> hotWords = KeywordDao.getInstance().getKeywords(activity.getLibraryId(), activity.getLibraryIdentifier(), -1);
            List<PageInfo> history = memberId != -1 ? KeywordDao.getInstance().getKeywords(activity.getLibraryId(),
                    activity.getLibraryIdentifier(), memberId) : new ArrayList<>();
            activity.runOnUiThread(() -> {
                if (!isAdded()) return;
                BookDataHelper.bindHistoryTags(hotWords, flHotWords, v -> search(((PageInfo) v.getTag()).word));
                BookDataHelper.bindHistoryTags(history, flHistory, v -> search(((PageInfo) v.getTag()).word));
            });
        });
    }

    private void search(String text) {
        final String word = text.trim();
        if (word.isEmpty()) return;
        keyword = word;
        etKeyword.setText(word);
        recordKeyword(word);
        try {
            ApiClient.requestSearchData(TAG, new ResponseCallback() {
                        @Override
                        public void onSuccess(String result, Map<String, String> tag) {
                            ApiResponseParser.searchLibItems(result, activity.getLibraryId(), activity.getLibraryIdentifier(), word);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            ErrorLogger.log(throwable);
                        }
                    }, String.valueOf(activity.getLibraryId()), component != null ? component.searchScope : "", word, 1,
                    PAGE_RECORD, component != null ? component.componentId : 0);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // the word goes to the top of the member's history, counted once more
    private void recordKeyword(String word) {
        if (VVPApplication.instance.member == null) return;
        final int memberId = VVPApplication.instance.member.id;
        final int libraryId = activity.getLibraryId();
        final String libraryIdentifier = activity.getLibraryIdentifier();
        final int companyId = activity.getCompanyId();
        VVPApplication.instance.ioExecutor.execute(() -> {
            int count = 0;
            for (PageInfo p : KeywordDao.getInstance().getKeywords(libraryId, libraryIdentifier, memberId)) {
                if (p.word.equals(word)) count = p.searchCount;
            }
            List<PageInfo> list = new ArrayList<>();
            list.add(new PageInfo(0, word, count + 1, System.currentTimeMillis(), libraryId, companyId, memberId, 0));
            KeywordDao.getInstance().upsertKeywords(list, libraryId, libraryIdentifier);
            loadKeywords();
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchResult(GroupList event) {
        if (event.ready) {
            adapter.setItems(event.groups);
        } else {
            adapter.setItems(null);
        }
        tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    // the hot words were refreshed from the server
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHotWordsLoaded(CacheFlag event) {
        if (event.enabled) loadKeywords();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        VVPApplication.instance.cancelRequests(TAG);
        super.onDestroyView();
    }
}
