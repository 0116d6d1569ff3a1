package com.bravano.vvportal.epubx.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.epubx.activity.view.CustomViewPager;

// the view binding ButterKnife.bind(EPubX2Activity) looks up (what butterknife-compiler would generate)
public class EPubX2Activity_ViewBinding implements Unbinder {
    private EPubX2Activity target;

    public EPubX2Activity_ViewBinding(EPubX2Activity target, View source) {
        this.target = target;

        target.mLeftBookmark = Utils.findRequiredViewAsType(source, R.id.epubx2_left_bookmark, "field 'mLeftBookmark'", ImageView.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.epub_wv_view_pager, "field 'mViewPager'", CustomViewPager.class);
        target.rootGroup = Utils.findRequiredViewAsType(source, R.id.epubx2_root_group, "field 'rootGroup'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        EPubX2Activity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLeftBookmark = null;
        target.mViewPager = null;
        target.rootGroup = null;
    }
}
