/*
 * Shows the books of a channel's first section in a vertical list under a title bar that carries
 * the channel's title. The channel and a numeric tag arrive as arguments from newInstance and are
 * read in onCreate; onCreateView then binds the views and fills them from that channel. Tapping
 * the title asks the host activity, as a RefreshListener, to refresh. Touches on the touch layer
 * are reported to the host when it is a BookStoreActivity, and the root view consumes every touch.
 */
package com.bravano.vvportal.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarClickListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.multimedia.video.TouchHelperView;
import com.bravano.vvportal.recyclerview.adapter.base.SpecialColumnAdapter;

public class SpecialMoreFragment extends BaseFragment {
    /**
     * Cleared in onDetach; the touch callbacks then do nothing.
     */
    private BaseActivity activity;
    private RefreshListener callback;

    /**
     * The class's simple name followed by the tag number, for example SpecialMoreFragment12 for
     * tag 12.
     */
    private String tag;
    private Channel channel;

    private SpecialColumnAdapter adapter;

    @BindView(R.id.rv_special_more)
    RecyclerView rv;
    @BindView(R.id.stb_special_more)
    SuperTitleBar stb;
    @BindView(R.id.touch_layer_special_more)
    TouchHelperView mTouchLayer;
    private Unbinder unbinder;

    /**
     * Must be used to create the fragment, because onCreate reads both keys from the arguments
     * without a null check.
     */
    public static SpecialMoreFragment newInstance(long tag, Channel channel) {
        SpecialMoreFragment specialMoreFragment = new SpecialMoreFragment();

        Bundle args = new Bundle();
        args.putLong("KEY_TAG", tag);
        args.putSerializable("KEY_CHANNEL", channel);
        specialMoreFragment.setArguments(args);

        return specialMoreFragment;
    }

    private void setupViews() {
        setupTitleBar();
        setupTouchLayer();

        // Fixed size lets the list skip relayout when its items change, and the vertical linear
        // layout stacks the books.
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity));

        // 仅展示第一个栏目下的书籍
        if (channel.sections != null && !channel.sections.isEmpty()) {
            Series series = channel.sections.get(0);
            // With no sections, a null first section, or an empty book list, no adapter is set and
            // the list stays blank.
            if (series != null && series.bookList != null && !series.bookList.isEmpty()) {
                adapter = new SpecialColumnAdapter(activity, true, channel, series.bookList);
                rv.setAdapter(adapter);
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {

    }

    private void setupTitleBar() {
        stb.setTitle(channel.title);

        stb.setTitleClickListener(new TitleBarClickListener() {
            @Override
            public void onTitleClick() {
                // Throws NullPointerException if callback was never set; it comes from the host in
                // onAttachContext.
                callback.onRefresh();
            }
        });
    }

    private void setupTouchLayer() {
        mTouchLayer.setCallback(new TouchHelperView.TouchCallback() {
            @Override
            public void onTouchStart() {
                // Touch start and end reach only a BookStoreActivity host; with any other host, or
                // after detach, they are dropped.
                if (activity instanceof BookStoreActivity) {
                    ((BookStoreActivity) activity).onTouchLayerStart();
                }
            }

            @Override
            public void onTouchEnd() {
                if (activity instanceof BookStoreActivity) {
                    ((BookStoreActivity) activity).onTouchLayerEnd();
                }
            }
        });
    }

    @Override
    protected void onAttachContext(Context context) {
        // Both casts throw ClassCastException unless the host is a BaseActivity that also
        // implements RefreshListener.
        activity = (BaseActivity) getActivity();
        callback = (RefreshListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        Bundle args = getArguments();
        // Needs the arguments from newInstance; without them, getArguments returns null and this
        // line throws.
        tag = getClass().getSimpleName() + args.getLong("KEY_TAG");
        channel = (Channel) args.getSerializable("KEY_CHANNEL");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_special_more, container, false);
        unbinder = ButterKnife.bind(this, fragmentView);

        // Needs channel from onCreate and activity from onAttachContext, since the title, adapter
        // and touch layer all use them.
        setupViews();

        // 拦截触摸事件，避免传递到下层视图
        fragmentView.setOnTouchListener((v, event) -> true);
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views, so nothing may touch rv, stb or mTouchLayer after this.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
