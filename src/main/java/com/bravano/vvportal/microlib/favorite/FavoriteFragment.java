package com.bravano.vvportal.microlib.favorite;

import android.content.Context;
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
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.dao.ItemDao;
import com.bravano.vvportal.microlib.event.FavChangedEvent;
import com.bravano.vvportal.microlib.model.ChannelInfo;
import com.bravano.vvportal.microlib.page.LibItemAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The member's favourite items of the micro library the host shows, newest first.
 */
public class FavoriteFragment extends BaseFragment {

    private MicroLibActivity activity;
    private RefreshListener refreshListener;

    private LibItemAdapter adapter;
    private TextView tvEmpty;

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (MicroLibActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_lib_favorite, container, false);
        view.setOnTouchListener((v, event) -> true);
        view.findViewById(R.id.btn_micro_lib_favorite_back).setOnClickListener(v -> {
            getFragmentManager().popBackStack();
            if (refreshListener != null) refreshListener.onRefresh();
        });
        tvEmpty = view.findViewById(R.id.tv_micro_lib_favorite_empty);
        RecyclerView rv = view.findViewById(R.id.rv_micro_lib_favorite);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new LibItemAdapter(activity);
        rv.setAdapter(adapter);

        EventBus.getDefault().register(this);
        loadFavorites();
        return view;
    }

    private void loadFavorites() {
        if (VVPApplication.instance.member == null) return;
        final int memberId = VVPApplication.instance.member.id;
        VVPApplication.instance.ioExecutor.execute(() -> {
            List<ChannelInfo> list = ItemDao.getInstance().fetchFavItems(activity.getLibraryId(),
                    activity.getLibraryIdentifier(), memberId);
            activity.runOnUiThread(() -> {
                if (!isAdded()) return;
                adapter.setItems(list);
                tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            });
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteChanged(FavChangedEvent event) {
        if (event.libraryId == activity.getLibraryId()) loadFavorites();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
