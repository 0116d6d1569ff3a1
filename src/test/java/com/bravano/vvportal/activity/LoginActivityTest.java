package com.bravano.vvportal.activity;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.fragment.dialog.ForceLoginFragment;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.bravano.vvportal.util.AppInitializer;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login page against the stand-in server: account login through ForceLoginFragment and LoginWorker. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final long WAIT = 15000;

    @Rule
    public final StubServerRule server = new StubServerRule();

    private LoginActivity activity;
    private View page;

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
        assertEquals(2, ServerSession.member().type);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Fragment login = activity.getFragmentManager().findFragmentByTag("FRAG_FORCE_LOGIN");
        assertTrue(login instanceof ForceLoginFragment);
        page = login.getView();
    }

    private void logIn(String account, String password) {
        ((EditText) page.findViewById(R.id.et_force_account)).setText(account);
        ((EditText) page.findViewById(R.id.et_force_pwd)).setText(password);
        assertTrue(page.findViewById(R.id.btn_force_login).isSelected());
        page.findViewById(R.id.btn_force_login).performClick();
    }

    @Test
    public void aGoodPasswordLogsTheMemberInAndKeepsHimForTheNextStart() throws Exception {
        Broadcasts b = Broadcasts.listen("login_success");
        logIn("reader@example.com", "secret1");
        assertTrue("page closed", await(() -> activity.isFinishing(), WAIT));
        assertEquals("login_success", b.next(WAIT).getAction());
        Member member = VVPApplication.instance.member;
        assertEquals(1001, member.id);
        assertEquals("Ada Reader", member.nickname);

        // the next start reads the logged-in member back from the database (saved on the io executor)
        assertTrue("read back", await(() -> startAgain() == 1001, WAIT));
        b.stop();
    }

    private static int startAgain() {
        VVPApplication.instance.member = null;
        MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
        try {
            AppInitializer.bindAppEntity(md, null, null);
        } finally {
            MainDatabaseManager.getInstance().release();
        }
        return VVPApplication.instance.member != null ? VVPApplication.instance.member.id : -1;
    }

    @Test
    public void aWrongPasswordKeepsTheGuestAndSaysSo() throws Exception {
        logIn("reader@example.com", "wrong");
        assertTrue("alert", await(() -> activity.getFragmentManager().findFragmentByTag("ALERT_FORCE_LOGIN_PAGE") != null, WAIT));
        assertFalse(activity.isFinishing());
        assertEquals(2, VVPApplication.instance.member.type);
        assertTrue("buttons back", page.findViewById(R.id.btn_force_login).isClickable());
    }

    @Test
    public void qqLoginReportsItsErrorAndGivesTheButtonsBack() throws Exception {
        // the QQ stand-in never signs anyone in: its error comes back through the activity's listener
        page.findViewById(R.id.rl_force_qq_login).performClick();
        assertTrue(await(() -> page.findViewById(R.id.rl_force_qq_login).isClickable(), WAIT));
        assertNotNull(activity.tencent);
        assertEquals(View.GONE, activity.findViewById(R.id.pb_login_loading).getVisibility());
        assertEquals(2, VVPApplication.instance.member.type);
    }

    @Test
    public void guestLoginClosesThePageAndKeepsTheGuest() {
        page.findViewById(R.id.btn_force_guest_login).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(2, VVPApplication.instance.member.type);
    }
}
