package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper2.LoginWorker;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.model.Member;

/**
 * The personal centre: the member, and the choice of its screens, handed to the host through the Callback. The
 * member's entry opens the login page for a guest, the profile for a member.
 */
public class ChooseFragment extends BaseFragment {
    public static final int CHOOSE_PURCHASE = 0;
    public static final int CHOOSE_MESSAGE = 1;
    public static final int CHOOSE_SERVICE = 2;
    public static final int CHOOSE_ACTIVATE = 3;
    public static final int CHOOSE_SCAN = 4;
    public static final int CHOOSE_OPTION = 5;
    public static final int CHOOSE_MEMBER = 6;

    private static final int[] ROWS = {R.id.tv_choose_purchase, R.id.tv_choose_message, R.id.tv_choose_service,
            R.id.tv_choose_activate, R.id.tv_choose_scan, R.id.tv_choose_option, R.id.tv_choose_member};

    public interface Callback {
        void onChoose(int which);
    }

    private Callback callback;
    private RefreshListener refreshListener;
    private TextView memberView;

    public static ChooseFragment newInstance() {
        ChooseFragment fragment = new ChooseFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose, container, false);
        view.findViewById(R.id.tv_choose_back).setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        for (int i = 0; i < ROWS.length; i++) {
            final int which = i;
            view.findViewById(ROWS[i]).setOnClickListener(v -> {
                if (callback != null) callback.onChoose(which);
            });
        }
        memberView = view.findViewById(R.id.tv_choose_member);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showMember();
    }

    // the member's name (again after a login, a log-out or a profile change)
    public void showMember() {
        Member member = VVPApplication.instance.member;
        if (member == null || LoginWorker.isUserTypeTwo()) {
            memberView.setText(R.string.personal_choose_guest);
        } else {
            memberView.setText(TextUtils.isEmpty(member.nickname) ? member.phone : member.nickname);
        }
    }
}
