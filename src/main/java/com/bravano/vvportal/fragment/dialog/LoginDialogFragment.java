package com.bravano.vvportal.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.activity.LoginActivity;

// asks the user to log in (DialogHelper.showLoginDialog, tag "FRAG_LOGIN_DIALOG"); the answer goes to LoginDialogListener
public class LoginDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private LoginDialogListener listener;

    public interface LoginDialogListener {
        void onLoginSelected(boolean showQrLogin, boolean hasOtherLogin);

        void onLoginCanceled(boolean backToPreviousPage);
    }

    public static LoginDialogFragment newInstance(boolean showQrLogin, boolean backToPreviousPage, boolean hasOtherLogin) {
        LoginDialogFragment f = new LoginDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_SHOW_QR_LOGIN", showQrLogin);
        bundle.putBoolean("KEY_BACK_TO_PREVIOUS", backToPreviousPage);
        bundle.putBoolean("KEY_HAS_OTHER_LOGIN", hasOtherLogin);
        f.setArguments(bundle);
        return f;
    }

    public void setListener(LoginDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sts_12018)
                .setPositiveButton(R.string.sts_14008, this)
                .setNegativeButton(R.string.sts_14027, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // "log in" opens the login page; the caller's listener hears the answer too
        if (which == DialogInterface.BUTTON_POSITIVE) LoginActivity.start(getActivity());
        if (listener == null) return;
        Bundle args = getArguments();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onLoginSelected(args.getBoolean("KEY_SHOW_QR_LOGIN"), args.getBoolean("KEY_HAS_OTHER_LOGIN"));
        } else {
            listener.onLoginCanceled(args.getBoolean("KEY_BACK_TO_PREVIOUS"));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
