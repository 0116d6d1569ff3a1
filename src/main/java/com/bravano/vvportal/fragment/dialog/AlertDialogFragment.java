package com.bravano.vvportal.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bravano.vvportal.BaseDialogFragment;

// the app's message / question dialog (DialogHelper): up to three buttons, the answer goes to AlertDialogListener with the tag
public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private AlertDialogListener listener;
    private String resultExtra, confirmExtra, extra;
    private int fromType;
    private boolean choiceMode;

    public interface AlertDialogListener {
        // which: DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE / BUTTON_NEUTRAL
        void onAlertDialogClick(String tag, int which, boolean choiceMode, String resultExtra, String confirmExtra, int fromType, String extra);
    }

    public static AlertDialogFragment newInstance(String tag, String title, String content, String positive, String negative, boolean cancelable, boolean cancelOnTouchOutside) {
        return newInstance(tag, title, content, positive, negative, null, cancelable, cancelOnTouchOutside);
    }

    public static AlertDialogFragment newInstance(String tag, String title, String content, String positive, String negative, String neutral, boolean cancelable, boolean cancelOnTouchOutside) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_TAG", tag);
        bundle.putString("KEY_TITLE", title);
        bundle.putString("KEY_CONTENT", content);
        bundle.putString("KEY_POSITIVE", positive);
        bundle.putString("KEY_NEGATIVE", negative);
        bundle.putString("KEY_NEUTRAL", neutral);
        bundle.putBoolean("KEY_OUTSIDE", cancelOnTouchOutside);
        f.setArguments(bundle);
        f.setCancelable(cancelable);
        return f;
    }

    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    public void setExtras(String resultExtra, String confirmExtra, int fromType, String extra) {
        this.resultExtra = resultExtra;
        this.confirmExtra = confirmExtra;
        this.fromType = fromType;
        this.extra = extra;
    }

    public void setChoiceMode(boolean choiceMode) {
        this.choiceMode = choiceMode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("KEY_TITLE"))
                .setMessage(args.getString("KEY_CONTENT"));
        if (args.getString("KEY_POSITIVE") != null) builder.setPositiveButton(args.getString("KEY_POSITIVE"), this);
        if (args.getString("KEY_NEGATIVE") != null) builder.setNegativeButton(args.getString("KEY_NEGATIVE"), this);
        if (args.getString("KEY_NEUTRAL") != null) builder.setNeutralButton(args.getString("KEY_NEUTRAL"), this);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean("KEY_OUTSIDE"));
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAlertDialogClick(getArguments().getString("KEY_TAG"), which, choiceMode, resultExtra, confirmExtra, fromType, extra);
        }
    }
}
