/*
 * Connects the page fragment's seven view fields to the views with matching ids in the inflated
 * layout and clears the fields again on unbind. ButterKnife.bind in the fragment's onCreateView
 * creates it by its name.
 */
package com.bravano.vvportal.epubx.turning;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qianhuaz.axvNOY2.R;

public class EPubXPageFragment_ViewBinding implements Unbinder {
    private EPubXPageFragment target;

    /**
     * Each lookup throws if its id is missing from the layout or the view has another type. The
     * layout must therefore hold all seven views, even those the fragment only hides.
     */
    public EPubXPageFragment_ViewBinding(EPubXPageFragment target, View source) {
        this.target = target;

        target.mChapterNameView = Utils.findRequiredViewAsType(source, R.id.chapter_name1, "field 'mChapterNameView'", TextView.class);
        target.mPageNumViewL = Utils.findRequiredViewAsType(source, R.id.page_num_left1, "field 'mPageNumViewL'", TextView.class);
        target.mPageNumViewR = Utils.findRequiredViewAsType(source, R.id.page_num_right1, "field 'mPageNumViewR'", TextView.class);
        target.mDrawView = Utils.findRequiredViewAsType(source, R.id.draw_webview1, "field 'mDrawView'", WebView.class);
        target.mComputeView = Utils.findRequiredViewAsType(source, R.id.compute_webview1, "field 'mComputeView'", WebView.class);
        target.mLeftBookmark = Utils.findRequiredViewAsType(source, R.id.left_bookmark1, "field 'mLeftBookmark'", ImageView.class);
        target.mImageView = Utils.findRequiredViewAsType(source, R.id.show_webimage_imageview1, "field 'mImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        EPubXPageFragment target = this.target;
        // A second unbind throws, because target is cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Afterwards every view field is null, so the fragment destroys mDrawView before calling
        // unbind.
        target.mChapterNameView = null;
        target.mPageNumViewL = null;
        target.mPageNumViewR = null;
        target.mDrawView = null;
        target.mComputeView = null;
        target.mLeftBookmark = null;
        target.mImageView = null;
    }
}
