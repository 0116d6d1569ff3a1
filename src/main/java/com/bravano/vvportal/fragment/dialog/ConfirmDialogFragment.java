package com.bravano.vvportal.fragment.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;

// an information with an OK button over the login screen (DialogHelper.showInfoDialog, added into R.id.rl_login_dialog_root)
public class ConfirmDialogFragment extends BaseFragment implements View.OnClickListener {

    private ConfirmDialogListener listener;

    public interface ConfirmDialogListener {
        void onConfirm(int key);
    }

    public static ConfirmDialogFragment newInstance(String info, int key, boolean isNoShScreen) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_INFO", info);
        bundle.putInt("KEY_KEY", key);
        bundle.putBoolean("KEY_NO_SHADOW", isNoShScreen);
        f.setArguments(bundle);
        return f;
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        if (!getArguments().getBoolean("KEY_NO_SHADOW")) layout.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        TextView info = new TextView(getActivity());
        info.setText(getArguments().getString("KEY_INFO"));
        layout.addView(info);
        Button ok = new Button(getActivity());
        ok.setText(R.string.sts_14028);
        ok.setOnClickListener(this);
        layout.addView(ok);
        return layout;
    }

    @Override
    public void onClick(View v) {
        getFragmentManager().popBackStack();
        if (listener != null) listener.onConfirm(getArguments().getInt("KEY_KEY"));
    }
}
