package com.bravano.vvportal.microlib.item;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.microlib.dao.FavoriteDao;
import com.bravano.vvportal.microlib.event.CacheStatus;
import com.bravano.vvportal.microlib.event.FavChangedEvent;
import com.bravano.vvportal.microlib.model.ChannelInfo;
import com.bravano.vvportal.microlib.model.ChannelItem;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Map;

/**
 * A library item: its content fields from the server's getItem, and the member's favourite switch.
 */
public class ItemFragment extends BaseFragment {

    private static final String TAG = "ItemFragment";

    private MicroLibActivity activity;
    private ChannelInfo item;

    private TextView tvFavorite;
    private LinearLayout llContents;

    public static ItemFragment newInstance(ChannelInfo item) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_ITEM", item);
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
        item = (ChannelInfo) getArguments().getSerializable("KEY_ITEM");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_lib_item, container, false);
        view.setOnTouchListener((v, event) -> true);
        view.findViewById(R.id.btn_micro_lib_item_back).setOnClickListener(v -> getFragmentManager().popBackStack());
        ((TextView) view.findViewById(R.id.tv_micro_lib_item_title)).setText(item.name);
        ((TextView) view.findViewById(R.id.tv_micro_lib_item_description)).setText(item.description);
        llContents = view.findViewById(R.id.ll_micro_lib_item_contents);
        tvFavorite = view.findViewById(R.id.btn_micro_lib_item_favorite);
        tvFavorite.setOnClickListener(v -> toggleFavorite());
        // favourites belong to a member
        tvFavorite.setVisibility(View.GONE);

        EventBus.getDefault().register(this);
        requestContents();
        return view;
    }

    private void requestContents() {
        final int memberId = VVPApplication.instance.member != null ? VVPApplication.instance.member.id : 0;
        try {
            ApiClient.requestMicroLibItem(TAG, new ResponseCallback() {
                @Override
                public void onSuccess(String result, Map<String, String> tag) {
                    ApiResponseParser.loadLibItemContents(result, item, memberId, activity.getCompanyId(),
                            activity.getLibraryIdentifier());
                }

                @Override
                public void onError(Throwable throwable) {
                    ErrorLogger.log(throwable);
                }
            }, String.valueOf(activity.getLibraryId()), item.identify);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContentsLoaded(CacheStatus event) {
        if (!event.valid || event.item == null || event.item.id != item.id) return;
        item = event.item;
        llContents.removeAllViews();
        if (item.contents != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            for (ChannelItem content : item.contents) {
                // a content field: title holds the field name, coverUrl its html
                View row = inflater.inflate(R.layout.holder_micro_lib_content, llContents, false);
                ((TextView) row.findViewById(R.id.tv_micro_lib_content_name)).setText(content.title);
                ((TextView) row.findViewById(R.id.tv_micro_lib_content_html)).setText(Html.fromHtml(content.coverUrl));
                llContents.addView(row);
            }
        }
        if (VVPApplication.instance.member != null) {
            tvFavorite.setVisibility(View.VISIBLE);
            showFavorite();
        }
    }

    private void toggleFavorite() {
        int memberId = VVPApplication.instance.member.id;
        if (item.favorite == 1) {
            FavoriteDao.getInstance().removeFavorite(item, activity.getCompanyId(), activity.getLibraryIdentifier(), memberId);
        } else {
            FavoriteDao.getInstance().addFavorite(item, activity.getCompanyId(), activity.getLibraryIdentifier(), memberId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteChanged(FavChangedEvent event) {
        if (event.libraryId == item.libraryId && event.itemId == item.id) {
            item.favorite = event.added ? 1 : 0;
            showFavorite();
        }
    }

    private void showFavorite() {
        tvFavorite.setText(item.favorite == 1 ? R.string.micro_lib_favorite_remove : R.string.micro_lib_favorite_add);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        VVPApplication.instance.cancelRequests(TAG);
        super.onDestroyView();
    }
}
