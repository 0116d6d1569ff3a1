package com.bravano.vvportal.fragment.dialog;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.LoginActivity;
import com.bravano.vvportal.net.ServerSession;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Register and forgot password on the login page: phone, SMS code (count-down), verify, new password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterOneFragmentTest {

    private static final long WAIT = 15000;
    private static final String PHONE = "13900000009";

    @Rule
    public final StubServerRule server = new StubServerRule();

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
        VVPApplication.instance.longClickInterval = 0;
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private View open(int button, String tag) throws Exception {
        activity.getFragmentManager().findFragmentByTag("FRAG_FORCE_LOGIN").getView().findViewById(button).performClick();
        assertTrue(await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null, WAIT));
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    // the code the stand-in server "sent by SMS" after "get code"; the button starts its 60 s count-down
    // (Robolectric runs the animator to its end at once, so the texts it showed are collected)
    private String getCode(View page, String phone) throws Exception {
        type(page, R.id.et_register_account, phone);
        TextView getCode = page.findViewById(R.id.tv_register_get_code);
        List<String> shown = new ArrayList<>();
        getCode.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        getCode.performClick();
        assertTrue("code sent", await(() -> server.portal().smsCode(phone) != null, WAIT));
        assertTrue("count-down", await(() -> shown.contains("60" + activity.getString(R.string.sts_12017)), WAIT));
        return server.portal().smsCode(phone);
    }

    @Test
    public void registerWithTheSmsCodeAfterAWrongOneLogsTheNewMemberIn() throws Exception {
        View page = open(R.id.btn_force_register, "FRAG_REGISTER_ONE");
        String code = getCode(page, PHONE);

        type(page, R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
        page.findViewById(R.id.btn_register_register).performClick();
        TextView alert = page.findViewById(R.id.tv_register_one_code_alert);
        assertTrue("1105 shown", await(() -> alert.getVisibility() == View.VISIBLE, WAIT));
        assertEquals(activity.getString(R.string.sts_12039), alert.getText().toString());

        type(page, R.id.et_register_code, code);
        page.findViewById(R.id.btn_register_register).performClick();
        assertTrue("password step", await(() -> activity.getFragmentManager().findFragmentByTag("FRAG_REGISTER_TWO") != null, WAIT));
        View two = activity.getFragmentManager().findFragmentByTag("FRAG_REGISTER_TWO").getView();
        type(two, R.id.et_register_pwd, "newpass1");
        type(two, R.id.et_register_pwd_again, "newpass1");
        two.findViewById(R.id.btn_register_confirm).performClick();

        assertTrue("logged in", await(() -> activity.isFinishing(), WAIT));
        assertEquals(PHONE, VVPApplication.instance.member.account);
        assertEquals(1, VVPApplication.instance.member.type);
    }

    @Test
    public void getCodeForARegisteredPhoneSaysItIsTaken() throws Exception {
        View page = open(R.id.btn_force_register, "FRAG_REGISTER_ONE");
        type(page, R.id.et_register_account, "13800000001");
        page.findViewById(R.id.tv_register_get_code).performClick();
        TextView alert = page.findViewById(R.id.tv_register_one_account_alert);
        assertTrue("1104 shown", await(() -> alert.getVisibility() == View.VISIBLE, WAIT));
        assertEquals(activity.getString(R.string.sts_12042), alert.getText().toString());
        assertTrue(page.findViewById(R.id.tv_register_get_code).isClickable());
    }

    @Test
    public void forgotPasswordSetsANewOneThatLogsIn() throws Exception {
        View page = open(R.id.btn_force_forget_pwd, "FRAG_REGISTER_ONE");
        String code = getCode(page, "13800000001");
        type(page, R.id.et_register_code, code);
        page.findViewById(R.id.btn_register_register).performClick();
        assertTrue(await(() -> activity.getFragmentManager().findFragmentByTag("FRAG_REGISTER_TWO") != null, WAIT));
        Fragment two = activity.getFragmentManager().findFragmentByTag("FRAG_REGISTER_TWO");
        type(two.getView(), R.id.et_register_pwd, "changed2");
        type(two.getView(), R.id.et_register_pwd_again, "changed2");
        two.getView().findViewById(R.id.btn_register_confirm).performClick();
        assertTrue("back to login", await(() -> activity.getFragmentManager().findFragmentByTag("FRAG_REGISTER_ONE") == null, WAIT));

        assertEquals(1, ServerSession.login("13800000001", "changed2"));
        assertNotNull(VVPApplication.instance.member);
        assertEquals(1001, VVPApplication.instance.member.id);
    }
}
