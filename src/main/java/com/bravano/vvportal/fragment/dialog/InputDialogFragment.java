package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseDialogFragment;

/**
 * Asks for the text of a code (what a scan would read: a book link or an activation link); on pads a dialog,
 * elsewhere over the container. The text goes to the Callback and the fragment leaves.
 */
public class InputDialogFragment extends BaseDialogFragment {

    public interface Callback {
        void onInput(String text);
    }

    private Callback callback;

    public static InputDialogFragment newInstance() {
        InputDialogFragment fragment = new InputDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_dialog, container, false);
        final EditText inputView = view.findViewById(R.id.et_input_dialog);
        view.findViewById(R.id.btn_input_dialog_ok).setOnClickListener(v -> {
            String text = inputView.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            close();
            if (callback != null) callback.onInput(text);
        });
        view.findViewById(R.id.btn_input_dialog_cancel).setOnClickListener(v -> close());
        return view;
    }

    private void close() {
        if (getShowsDialog()) {
            dismiss();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
