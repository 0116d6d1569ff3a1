package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.ServiceWorker;
import com.bravano.vvportal.listener.RefreshListener;

/**
 * Activation by code: the code goes to the server's active action (ServiceWorker.activateAsync); what it unlocks
 * is saved as a purchase and the purchase list is shown (personal_switch_to_purchase), a refusal shows the
 * server's status. Independent: opened from the title bar menu, else from the personal centre.
 */
public class ActivateFragment extends BaseFragment {

    private Activity activity;
    private RefreshListener refreshListener;
    private boolean independent;
    private EditText codeView;
    private TextView resultView;
    private View activateButton;
    private ActivateReceiver receiver;

    public static ActivateFragment newInstance(boolean independent) {
        ActivateFragment fragment = new ActivateFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_INDEPENDENT", independent);
        fragment.setArguments(args);
        return fragment;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        independent = getArguments().getBoolean("KEY_INDEPENDENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate, container, false);
        view.findViewById(R.id.tv_activate_back).setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        codeView = view.findViewById(R.id.et_activate_code);
        resultView = view.findViewById(R.id.tv_activate_result);
        activateButton = view.findViewById(R.id.btn_activate);
        activateButton.setOnClickListener(v -> activate());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        receiver = new ActivateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("activate_success");
        filter.addAction("activate_fail");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroyView() {
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void activate() {
        String code = codeView.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            resultView.setText(R.string.personal_activate_empty);
            return;
        }
        activateButton.setEnabled(false);
        resultView.setText(R.string.personal_activate_running);
        // no bound company, user or role: a plain code
        ServiceWorker.activateAsync(code, -1, -1, -1, 0, "", "", null);
    }

    // the server's status of a refused code: 1302 no such code, 1303 used by another member, 4005 activated already
    String failText(int status) {
        switch (status) {
            case 1302:
                return activity.getString(R.string.personal_activate_no_code);
            case 1303:
                return activity.getString(R.string.personal_activate_used);
            case 4005:
                return activity.getString(R.string.personal_activate_owned);
            default:
                return activity.getString(R.string.personal_activate_fail, status);
        }
    }

    class ActivateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            activateButton.setEnabled(true);
            if ("activate_success".equals(intent.getAction())) {
                codeView.setText("");
                resultView.setText(R.string.personal_activate_success);
                BroadcastHelper.sendSwitchToPurchase(independent);
            } else {
                resultView.setText(failText(intent.getIntExtra("API_RESULT", 0)));
            }
        }
    }
}
