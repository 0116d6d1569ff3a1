package com.bravano.vvportal.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.bravano.vvportal.BaseDialogFragment;

// shown while the pay order is asked for (PayFlow.startPay); not cancelable, PayFlow dismisses it
public class PayProgressDialog extends BaseDialogFragment {

    public static PayProgressDialog newInstance() {
        PayProgressDialog fragment = new PayProgressDialog();
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
