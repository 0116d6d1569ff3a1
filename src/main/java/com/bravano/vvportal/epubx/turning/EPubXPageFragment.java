package com.bravano.vvportal.epubx.turning;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.viewer.epub.state.EpubState;

public class EPubXPageFragment extends Fragment {

    public EpubState epubState;

    @BindView(R.id.chapter_name1)
    public TextView mChapterNameView;
    @BindView(R.id.page_num_left1)
    public TextView mPageNumViewL;
    @BindView(R.id.page_num_right1)
    public TextView mPageNumViewR;
    @BindView(R.id.draw_webview1)
    public WebView mDrawView;
    @BindView(R.id.compute_webview1)
    public WebView mComputeView;
    @BindView(R.id.left_bookmark1)
    public ImageView mLeftBookmark;
    @BindView(R.id.show_webimage_imageview1)
    public ImageView mImageView;

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_epubx_page, container, false);
        unbinder = ButterKnife.bind(this, fragmentView);
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            epubState = (EpubState) args.getSerializable("epubState");
        }
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
