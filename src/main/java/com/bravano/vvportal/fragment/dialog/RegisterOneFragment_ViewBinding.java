/*
 * Connects the unbind-phone view of the RegisterOneFragment layout to the fragment's
 * btnUnBindPhone field and its onBindPnJump method, and undoes this on unbind.
 */
package com.bravano.vvportal.fragment.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qianhuaz.axvNOY2.R;

public class RegisterOneFragment_ViewBinding implements Unbinder {
    private RegisterOneFragment target;

    private View imgView;

    /**
     * Finds the required view, casts it to TextView, and routes its clicks through a debouncing
     * listener to onBindPnJump.
     */
    public RegisterOneFragment_ViewBinding(final RegisterOneFragment target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.btn_unbind_phone, "field 'btnUnBindPhone' and method 'onBindPnJump'");
        target.btnUnBindPhone = Utils.castView(view, R.id.btn_unbind_phone, "field 'btnUnBindPhone'", TextView.class);
        imgView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBindPnJump();
            }
        });
    }

    @Override
    public void unbind() {
        RegisterOneFragment target = this.target;
        // A second unbind throws, because the first one clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnUnBindPhone = null;
        imgView.setOnClickListener(null);
        imgView = null;
    }
}
