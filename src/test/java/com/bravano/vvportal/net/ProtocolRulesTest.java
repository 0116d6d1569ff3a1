package com.bravano.vvportal.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.volley.Request;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.LocalDataDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.bravano.vvportal.net.ServerSession.Reply;
import com.bravano.vvportal.preference.AppPrefs;
import com.ebookportal.stub.StubServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;

/** The rules the parser and ApiClient branch on: status codes, the E-mode key, network and TLS failures. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    private MainDatabase db;

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
        db = MainDatabaseManager.getInstance().getMainDatabase();
    }

    @After
    public void tearDown() {
        MainDatabaseManager.getInstance().release();
    }

    @Test
    public void anExpiredLoginAnswers1215AndTheUserFallsBackToTheGuest() throws Exception {
        int guest = ServerSession.member().id;
        ServerSession.login("reader@example.com", "secret1");
        assertTrue(StubServerRule.await(() -> LocalDataDao.getInstance().getMembers(db)[0] != null, 5000));
        Broadcasts kicked = Broadcasts.listen("been_kick");
        server.portal().advanceClock(31 * 86400L);
        Reply r = new Reply();
        ApiClient.requestUserInfo("user", r);
        ApiResponseParser.refreshUser(db, r.await().body, r.params);
        kicked.next(5000);
        assertEquals(guest, VVPApplication.instance.member.id);
        assertNull(LocalDataDao.getInstance().getMembers(db)[0]);
    }

    @Test
    public void anOfflineBookAnswers4012AndIsBroadcastInvalid() throws Exception {
        Broadcasts invalid = Broadcasts.listen("book_invalid");
        Reply r = new Reply();
        ApiClient.requestBookInfo(false, 8001, "c8001demo", "b104maps", 104, "book", r);
        Catalog catalog = ApiResponseParser.loadBookDetail(db, TertiaryDatabaseManager.getInstance().getTertiaryDatabase(), r.await().body, true);
        TertiaryDatabaseManager.getInstance().release();
        assertNull(catalog.section);
        invalid.next(5000);
    }

    @Test
    public void loginFailuresAnswer1110AndABusyAccount1216UntilReleased() throws Exception {
        assertEquals(1110, ServerSession.login("reader@example.com", "wrong"));
        assertEquals(1110, ServerSession.login("nobody@example.com", "secret1"));
        server.portal().loginOnOtherDevice(1002);
        assertEquals(1216, ServerSession.login("13800000002", "secret2"));

        Reply r = new Reply();
        ApiClient.requestReleaseDevice(r, "13800000002", Md5Utils.md5String("secret2"), 1, "");
        r.await();
        assertEquals(1, ServerSession.login("13800000002", "secret2"));
    }

    @Test
    public void smsCodesFollowTheAccountAndMustMatch() throws Exception {
        assertEquals(1104, codeCall("13800000001", 1));   // registering a number that has an account
        assertEquals(1103, codeCall("13900000000", 2));   // resetting the password of none
        assertEquals(1, codeCall("13900000000", 1));
        String code = server.portal().smsCode("13900000000");
        String wrong = String.valueOf((Integer.parseInt(code) + 1) % 1000000);
        assertEquals(1105, verifyCall("13900000000", wrong));
        assertEquals(1, verifyCall("13900000000", code));
    }

    private int codeCall(String phone, int action) throws Exception {
        Reply r = new Reply();
        ApiClient.requestCode("code", phone, action, r);
        return ApiResponseParser.checkResponseCodeFor(db, r.await().body, r.params);
    }

    private int verifyCall(String phone, String code) throws Exception {
        Reply r = new Reply();
        ApiClient.requestVerifyCode("verify", phone, code, r);
        return ApiResponseParser.checkResponseCodeFor(db, r.await().body, r.params);
    }

    @Test
    public void anEncryptedAnswerOpensOnlyWithTheKeyOfItsOwnRequest() throws Exception {
        Reply r = new Reply();
        ApiClient.requestUserInfo("user", r);
        r.await();
        assertTrue(ApiResponseParser.decryptResponse(r.params, r.body).contains("\"user\""));
        HashMap<String, String> other = new HashMap<>(r.params);
        other.put("X-TS", String.valueOf(Long.parseLong(other.get("X-TS")) + 1));
        try {
            ApiResponseParser.decryptResponse(other, r.body);
            fail("opened with another request's key");
        } catch (RuntimeException | IOException expected) {
        }

        // a request whose fields do not match its sealed X-DT gets the server's error page, which the parser refuses
        HashMap<String, String> params = ApiRequestBuilder.buildHomeRequest();
        params.put("X-NO", "0" + params.get("X-NO"));
        Reply page = new Reply();
        VVPApplication.instance.addToRequestQueue(new HeaderStringRequest(Request.Method.POST,
                "http://api.ebookportal.example/index.php/manager/data/getAppInfo", s -> page.onSuccess(s, params), page::onError, params));
        try {
            ApiResponseParser.loadAppConfig(db, page.await().body, params);
            fail("took an error page for an answer");
        } catch (IOException expected) {
            assertEquals("service error", expected.getMessage());
        }
    }

    @Test
    public void aNetworkFailureReachesTheCallerAsAnError() throws Exception {
        server.server().close();
        Reply r = new Reply();
        ApiClient.requestKeyword("kw", ServerSession.member().id, r);
        assertNotNull(r.await().error);
        assertFalse(ApiClient.handleRequestError(r.error));
    }

    @Test
    public void aFailedTlsHandshakeFallsBackToHttpOnce() throws Exception {
        VVPApplication.instance.useSsl = true;
        assertEquals(1, ServerSession.login("reader@example.com", "secret1"));
        assertEquals(1, server.server().tunnels.get());
        assertFalse(VVPApplication.instance.useSsl);
        assertFalse(AppPrefs.isRequestSsl());
    }
}
