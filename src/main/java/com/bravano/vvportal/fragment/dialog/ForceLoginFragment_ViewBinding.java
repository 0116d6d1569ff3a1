/*
 * Binds ForceLoginFragment's public view fields for ButterKnife. The constructor looks up each
 * view id in the inflated layout and assigns it, failing if a view is missing or has the wrong
 * type. unbind nulls every field and the target, so a second call throws.
 */
package com.bravano.vvportal.fragment.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.app.R;

public class ForceLoginFragment_ViewBinding implements Unbinder {

    private ForceLoginFragment target;

    public ForceLoginFragment_ViewBinding(ForceLoginFragment target, View source) {
        this.target = target;

        target.ivLogo = Utils.findRequiredViewAsType(source, R.id.iv_force_logo, "field 'ivLogo'", NetworkImageView.class);
        target.etAccount = Utils.findRequiredViewAsType(source, R.id.et_force_account, "field 'etAccount'", EditText.class);
        target.etPwd = Utils.findRequiredViewAsType(source, R.id.et_force_pwd, "field 'etPwd'", EditText.class);
        target.btnLogin = Utils.findRequiredViewAsType(source, R.id.btn_force_login, "field 'btnLogin'", Button.class);
        target.btnGuestLogin = Utils.findRequiredViewAsType(source, R.id.btn_force_guest_login, "field 'btnGuestLogin'", Button.class);
        target.btnForgetPwd = Utils.findRequiredViewAsType(source, R.id.btn_force_forget_pwd, "field 'btnForgetPwd'", Button.class);
        target.btnRegister = Utils.findRequiredViewAsType(source, R.id.btn_force_register, "field 'btnRegister'", Button.class);
        // These four fields are typed as plain View, so no cast is applied.
        target.btnQQ = Utils.findRequiredView(source, R.id.rl_force_qq_login, "field 'btnQQ'");
        target.btnWeiXin = Utils.findRequiredView(source, R.id.rl_force_weixin_login, "field 'btnWeiXin'");
        target.thirdBtnGroup = Utils.findRequiredView(source,R.id.rl_force_login_btn_group, "field 'thirdBtnGroup'");
        target.splitView = Utils.findRequiredView(source, R.id.split_line, "field 'splitView'");
    }

    @Override
    public void unbind() {
        ForceLoginFragment target = this.target;
        // Clearing target first makes a repeated unbind fail fast instead of nulling the fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivLogo = null;
        target.etAccount = null;
        target.etPwd = null;
        target.btnLogin = null;
        target.btnGuestLogin = null;
        target.btnForgetPwd = null;
        target.btnRegister = null;
        target.btnQQ = null;
        target.btnWeiXin = null;
        target.thirdBtnGroup = null;
        target.splitView = null;
    }
}
