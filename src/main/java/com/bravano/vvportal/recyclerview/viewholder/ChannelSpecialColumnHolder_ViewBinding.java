/*
 * Looks up the title bar and book list views by ID in the row view and assigns them to a
 * ChannelSpecialColumnHolder's fields; unbind clears those fields and drops the holder reference.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;

import com.qianhuaz.app.R;
import com.bravano.vvportal.customview.ChannelTitleBar;

public class ChannelSpecialColumnHolder_ViewBinding implements Unbinder {
    private ChannelSpecialColumnHolder target;

    public ChannelSpecialColumnHolder_ViewBinding(ChannelSpecialColumnHolder target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when a view is absent or of another type, so the row
        // layout must contain both IDs.
        target.ctb = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.ctb_special_column, "field 'ctb'", ChannelTitleBar.class);
        target.rv = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.rv_special_column, "field 'rv'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ChannelSpecialColumnHolder target = this.target;
        // A second unbind throws, since the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ctb = null;
        target.rv = null;
    }
}
