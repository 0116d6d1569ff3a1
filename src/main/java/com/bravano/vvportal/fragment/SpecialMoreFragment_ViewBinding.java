/*
 * Sets the special-more fragment's list, title bar and touch layer fields from the inflated layout
 * by id, and nulls them again on unbind.
 */
package com.bravano.vvportal.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.multimedia.video.TouchHelperView;

public class SpecialMoreFragment_ViewBinding implements Unbinder {
  private SpecialMoreFragment target;

  public SpecialMoreFragment_ViewBinding(SpecialMoreFragment target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view has another type.
    target.rv = Utils.findRequiredViewAsType(source, R.id.rv_special_more, "field 'rv'", RecyclerView.class);
    target.stb = Utils.findRequiredViewAsType(source, R.id.stb_special_more, "field 'stb'", SuperTitleBar.class);
    target.mTouchLayer = Utils.findRequiredViewAsType(source, R.id.touch_layer_special_more, "field 'mTouchLayer'", TouchHelperView.class);
  }

  @Override
  public void unbind() {
    SpecialMoreFragment target = this.target;
    // Unbinding twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rv = null;
    target.stb = null;
    target.mTouchLayer = null;
  }
}
