package com.bravano.vvportal.fragment.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;

// where the new head picture comes from: camera or album (DialogHelper.showOptionDialog, added into R.id.rl_login_dialog_root)
public class OptionDialogFragment extends BaseFragment implements View.OnClickListener {

    private OptionDialogListener listener;
    private Button cameraButton, albumButton;

    public interface OptionDialogListener {
        void onTakePhoto();

        void onPickPhoto();
    }

    public static OptionDialogFragment newInstance() {
        return new OptionDialogFragment();
    }

    public void setListener(OptionDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.BOTTOM);
        layout.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        layout.setOnClickListener(this);
        cameraButton = addButton(layout, R.string.option_take_photo);
        albumButton = addButton(layout, R.string.option_pick_photo);
        addButton(layout, android.R.string.cancel);
        return layout;
    }

    private Button addButton(LinearLayout layout, int text) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(this);
        layout.addView(button);
        return button;
    }

    @Override
    public void onClick(View v) {
        getFragmentManager().popBackStack();
        if (listener == null) return;
        if (v == cameraButton) listener.onTakePhoto();
        else if (v == albumButton) listener.onPickPhoto();
    }
}
