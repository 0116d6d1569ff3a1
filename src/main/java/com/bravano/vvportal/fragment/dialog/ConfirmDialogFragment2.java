package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;

/** Asks to confirm clearing the cached books; the answer goes to the Callback and the fragment leaves. */
public class ConfirmDialogFragment2 extends BaseFragment {

    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    private Callback callback;

    public static ConfirmDialogFragment2 newInstance() {
        ConfirmDialogFragment2 fragment = new ConfirmDialogFragment2();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_dialog2, container, false);
        view.findViewById(R.id.btn_confirm2_ok).setOnClickListener(v -> {
            getFragmentManager().popBackStack();
            if (callback != null) callback.onConfirm();
        });
        view.findViewById(R.id.btn_confirm2_cancel).setOnClickListener(v -> {
            getFragmentManager().popBackStack();
            if (callback != null) callback.onCancel();
        });
        return view;
    }
}
