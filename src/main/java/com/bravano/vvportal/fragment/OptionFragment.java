package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper2.LoginWorker;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.task.IdDownloadTask;
import com.bravano.vvportal.task.SyncCountTask;

/**
 * The settings: download over Wi-Fi only (AppPrefs mobile network state 2, changed in SwitchFragment), the size
 * of the cached books and clearing them (IdDownloadTask measures, SyncCountTask clears the book files and their
 * records), the help text, and a member's log-out. The host opens the sub-screens and logs out through the Callback.
 */
public class OptionFragment extends BaseFragment {

    public interface Callback {
        void onNetworkOptionClick(boolean wifiOnly);

        void onClearCacheClick();

        void onHelpClick();

        void onLogoutClick();
    }

    private Activity activity;
    private Callback callback;
    private RefreshListener refreshListener;

    private TextView networkView;
    private TextView cacheView;
    private IdDownloadTask sizeTask;
    private SyncCountTask clearTask;

    public static OptionFragment newInstance() {
        OptionFragment fragment = new OptionFragment();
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
    protected void onAttachContext(Context context) {
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_option, container, false);
        view.findViewById(R.id.tv_option_back).setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        networkView = view.findViewById(R.id.tv_option_network);
        cacheView = view.findViewById(R.id.tv_option_cache);
        networkView.setOnClickListener(v -> {
            if (callback != null) callback.onNetworkOptionClick(isWifiOnly());
        });
        cacheView.setOnClickListener(v -> {
            if (callback != null) callback.onClearCacheClick();
        });
        view.findViewById(R.id.tv_option_help).setOnClickListener(v -> {
            if (callback != null) callback.onHelpClick();
        });
        // a guest has nothing to log out of
        View logoutView = view.findViewById(R.id.tv_option_logout);
        boolean guest = VVPApplication.instance.member == null || LoginWorker.isUserTypeTwo();
        logoutView.setVisibility(guest ? View.GONE : View.VISIBLE);
        logoutView.setOnClickListener(v -> {
            if (callback != null) callback.onLogoutClick();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showNetworkOption();
        measureCache();
    }

    @Override
    public void onDestroyView() {
        if (sizeTask != null) sizeTask.setListener(null);
        if (clearTask != null) clearTask.setListener(null);
        super.onDestroyView();
    }

    static boolean isWifiOnly() {
        return AppPrefs.getMobileNetworkState() == 2;
    }

    public void showNetworkOption() {
        if (networkView != null) {
            networkView.setText(isWifiOnly() ? R.string.personal_option_wifi_only : R.string.personal_option_mobile_allowed);
        }
    }

    private void measureCache() {
        if (clearTask != null && clearTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        cacheView.setText(R.string.personal_option_cache_measuring);
        sizeTask = new IdDownloadTask(size -> {
            if (cacheView != null) {
                cacheView.setText(getString(R.string.personal_option_cache, Formatter.formatFileSize(activity, size)));
            }
        });
        sizeTask.execute();
    }

    // clears the cached books (after the host's confirmation)
    public void clearCache() {
        if (clearTask != null && clearTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        cacheView.setText(R.string.personal_option_cache_clearing);
        clearTask = new SyncCountTask(result -> {
            clearTask = null;
            if (result == 1) {
                Toast.makeText(activity, R.string.personal_option_cache_cleared, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.personal_option_cache_failed, Toast.LENGTH_SHORT).show();
            }
            if (cacheView != null) measureCache();
        });
        clearTask.execute();
    }
}
