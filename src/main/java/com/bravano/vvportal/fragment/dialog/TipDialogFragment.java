package com.bravano.vvportal.fragment.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.BaseFragment;

// a tip shown over the login screen (DialogHelper.showTipDialog, added into R.id.rl_login_dialog_root); a tap closes it
public class TipDialogFragment extends BaseFragment implements View.OnClickListener {

    private TipDialogListener listener;

    public interface TipDialogListener {
        void onTipDismiss();
    }

    public static TipDialogFragment newInstance(int txt, boolean isNoShScreen) {
        TipDialogFragment f = new TipDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_TEXT", txt);
        bundle.putBoolean("KEY_NO_SHADOW", isNoShScreen);
        f.setArguments(bundle);
        return f;
    }

    public void setListener(TipDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setText(getArguments().getInt("KEY_TEXT"));
        view.setGravity(Gravity.CENTER);
        if (!getArguments().getBoolean("KEY_NO_SHADOW")) view.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        getFragmentManager().popBackStack();
        if (listener != null) listener.onTipDismiss();
    }
}
