package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.helper2.ProfileWorker;
import com.bravano.vvportal.helper2.RegisterWorker;
import com.bravano.vvportal.image.ImageUtil;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.recyclerview.adapter.ProvinceAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * A member's profile, opened from the member's entry of the personal centre. Each field is saved on the server
 * by ProfileWorker.requestEditInfo with the type that names it (0 birthday, 1 province, 2 sex, 3 nickname, 4 the
 * head picture picked from the gallery; edit_info_*) and shown again from the member it answers; the password is
 * changed with the old one
 * (ApiClient.requestChangePassword, RegisterWorker flag 44, register_modify_pass_*).
 */
public class ProfileFragment extends BaseFragment {

    private static final String TAG_REQUEST = "FRAG_PROFILE";
    private static final int REQUEST_PICK_LOGO = 1;
    private static final int LOGO_SIZE = 256;

    private Activity activity;
    private RefreshListener refreshListener;
    private EditText nicknameView, birthdayView, oldPwdView, newPwdView;
    private RadioGroup sexView;
    private TextView provinceView, resultView;
    private String[] provinces;
    private ProfileReceiver receiver;

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(new Bundle());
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        view.findViewById(R.id.tv_profile_back).setOnClickListener(v -> {
            if (refreshListener != null) refreshListener.onRefresh();
        });
        resultView = view.findViewById(R.id.tv_profile_result);
        nicknameView = view.findViewById(R.id.et_profile_nickname);
        birthdayView = view.findViewById(R.id.et_profile_birthday);
        sexView = view.findViewById(R.id.rg_profile_sex);
        provinceView = view.findViewById(R.id.tv_profile_province);
        oldPwdView = view.findViewById(R.id.et_profile_old_pwd);
        newPwdView = view.findViewById(R.id.et_profile_new_pwd);
        // the server's province ids follow the order of the array, from 1
        provinces = getResources().getStringArray(R.array.province);
        RecyclerView provinceList = view.findViewById(R.id.rv_profile_province);
        provinceList.setLayoutManager(new LinearLayoutManager(activity));
        provinceList.setAdapter(new ProvinceAdapter(activity, provinces,
                province -> save(1, Arrays.asList(provinces).indexOf(province) + 1)));
        view.findViewById(R.id.btn_profile_nickname).setOnClickListener(v -> save(3, nicknameView.getText().toString().trim()));
        view.findViewById(R.id.btn_profile_birthday).setOnClickListener(v -> save(0, birthdayView.getText().toString().trim()));
        view.findViewById(R.id.btn_profile_password).setOnClickListener(v -> changePassword());
        view.findViewById(R.id.btn_profile_logo).setOnClickListener(v ->
                startActivityForResult(ImageUtil.createImagePickIntent(), REQUEST_PICK_LOGO));
        showMember();
        // sex 1 male, 2 female (as the third-party logins give it)
        sexView.setOnCheckedChangeListener((group, id) -> save(2, id == R.id.rb_profile_male ? 1 : 2));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        receiver = new ProfileReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("edit_info_success");
        filter.addAction("edit_info_fail");
        filter.addAction("register_modify_pass_success");
        filter.addAction("register_modify_pass_fail");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroyView() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(TAG_REQUEST);
        super.onDestroyView();
    }

    private void showMember() {
        Member member = VVPApplication.instance.member;
        nicknameView.setText(member.nickname);
        birthdayView.setText(member.birthday > 0 ? new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(member.birthday)) : "");
        if (member.sex == 1 || member.sex == 2) {
            sexView.check(member.sex == 1 ? R.id.rb_profile_male : R.id.rb_profile_female);
        }
        boolean known = member.provinceId > 0 && member.provinceId <= provinces.length;
        provinceView.setText(getString(R.string.personal_profile_province, known ? provinces[member.provinceId - 1] : ""));
    }

    private void save(int type, Object data) {
        resultView.setText(R.string.personal_profile_saving);
        ProfileWorker.requestEditInfo(type, data);
    }

    // the picked picture, made small, becomes the head picture file that the profile sends (type 4)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_LOGO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        resultView.setText(R.string.personal_profile_saving);
        Uri picked = data.getData();
        VVPApplication.instance.executor.execute(() -> {
            File temp = CacheFileUtils.getTempHeadImgFile();
            try (InputStream in = activity.getContentResolver().openInputStream(picked); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
            Bitmap logo = ImageUtil.decodeSampledBitmap(temp.getPath(), LOGO_SIZE, LOGO_SIZE);
            if (logo == null) {
                ProfileWorker.broadcastEditInfoFail(0, 50, 4);
                return;
            }
            CacheFileUtils.saveBitmapAsJpeg(logo, CacheFileUtils.getHeadImgFile());
            ProfileWorker.requestEditInfo(4, null);
        });
    }

    private void changePassword() {
        String oldPwd = oldPwdView.getText().toString();
        String newPwd = newPwdView.getText().toString();
        if (TextUtils.isEmpty(oldPwd) || !TextUtil.isValidPassword(newPwd)) {
            resultView.setText(R.string.personal_password_invalid);
            return;
        }
        resultView.setText(R.string.personal_profile_saving);
        String account = VVPApplication.instance.member.account;
        VVPApplication.instance.executor.execute(() -> {
            try {
                ApiClient.requestChangePassword(TAG_REQUEST, account, Md5Utils.md5String(oldPwd), Md5Utils.md5String(newPwd), new ResponseCallback() {
                    @Override
                    public void onSuccess(String json, Map<String, String> params) {
                        RegisterWorker.submitModifyPassAsync(44, json, params);
                    }

                    @Override
                    public void onError(Throwable error) {
                        resultView.post(() -> resultView.setText(R.string.personal_profile_failed));
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        });
    }

    class ProfileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int result = intent.getIntExtra("KEY_WORKER_DATA", -1);
            if ("edit_info_success".equals(action) && result == 1) {
                showMember();
                resultView.setText(R.string.personal_profile_saved);
            } else if ("register_modify_pass_success".equals(action) && result == 1) {
                oldPwdView.setText("");
                newPwdView.setText("");
                resultView.setText(R.string.personal_password_changed);
            } else if ("register_modify_pass_success".equals(action) && result == 1110) {
                resultView.setText(R.string.personal_password_wrong_old);
            } else {
                resultView.setText(R.string.personal_profile_failed);
            }
        }
    }
}
