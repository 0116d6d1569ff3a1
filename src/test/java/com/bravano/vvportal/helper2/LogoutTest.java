package com.bravano.vvportal.helper2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.bravano.vvportal.net.ServerSession.Reply;
import com.ebookportal.stub.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logout through the workers: the server's logout, ProfileWorker's parse (back to the guest), LoginWorker.logout. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Test
    public void logoutEndsTheSessionAndGivesTheGuestBack() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
        int guest = ServerSession.member().id;
        assertEquals(1, ServerSession.login("reader@example.com", "secret1"));
        assertEquals(1001, ServerSession.member().id);

        Broadcasts b = Broadcasts.listen("setting_logout_success", "setting_logout_fail", "logout_success");
        Reply r = new Reply();
        ApiClient.requestLogout("logout", r);
        r.await();
        ProfileWorker.requestLogout(r.body, r.params);
        Intent done = b.next(15000);
        assertEquals("setting_logout_success", done.getAction());
        assertEquals(1, done.getIntExtra("KEY_WORKER_DATA", -1));
        assertEquals(guest, VVPApplication.instance.member.id);
        assertEquals(2, VVPApplication.instance.member.type);

        LoginWorker.logout();
        assertEquals("logout_success", b.next(15000).getAction());
        b.stop();
    }
}
