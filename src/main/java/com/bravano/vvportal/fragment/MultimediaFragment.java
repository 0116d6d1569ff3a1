package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.ResultListener;
import com.bravano.vvportal.model.Catalog;

// first page of a course (MediaPagerAdapter): its title, author and introduction, and the download button
public class MultimediaFragment extends BaseFragment implements View.OnClickListener {

    private Catalog catalog;
    private DownloadListener downloadListener;

    public static MultimediaFragment newInstance(Catalog catalog) {
        MultimediaFragment fragment = new MultimediaFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_CATALOG", catalog);
        fragment.setArguments(args);
        return fragment;
    }

    // the pager hands all the page listeners; this page uses the download one
    public void setListeners(DownloadListener downloadListener, ResultListener resultListener, ItemOpenListener itemOpenListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) catalog = (Catalog) getArguments().getSerializable("KEY_CATALOG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_detail, container, false);
        if (catalog != null && catalog.section != null) {
            TextUtil.setTextOrEmpty(view.findViewById(R.id.tv_multimedia_detail_title), catalog.section.cover);
            TextUtil.setTextOrEmpty(view.findViewById(R.id.tv_multimedia_detail_author), catalog.section.author);
            TextUtil.setTextOrEmpty(view.findViewById(R.id.tv_multimedia_detail_intro), catalog.section.title2);
        }
        view.findViewById(R.id.btn_multimedia_detail_download).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_multimedia_detail_download && downloadListener != null && catalog != null) {
            downloadListener.onBookDownloaded(catalog.section);
        }
    }

    @Override
    public void onDestroy() {
        downloadListener = null;
        super.onDestroy();
    }
}
