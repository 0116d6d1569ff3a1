package com.bravano.vvportal.helper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.ebookportal.stub.StubServerRule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member's account: change the password (RegisterWorker flag 44), the nickname and the head picture (ProfileWorker). */
@RunWith(RobolectricTestRunner.class)
public class ProfileWorkerTest {

    private static final long WAIT = 15000;

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        ServerSession.startUp();
        assertEquals(1, ServerSession.login("reader@example.com", "secret1"));
    }

    private static void changePassword(String old, String now) throws Exception {
        ApiClient.requestChangePassword("pwd", "reader@example.com", Md5Utils.md5String(old), Md5Utils.md5String(now), new ResponseCallback() {
            @Override
            public void onSuccess(String json, Map<String, String> params) {
                RegisterWorker.submitModifyPassAsync(44, json, params);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    @Test
    public void theOldPasswordMustMatchAndTheNewOneLogsIn() throws Exception {
        Broadcasts b = Broadcasts.listen("register_modify_pass_success", "register_modify_pass_fail");
        changePassword("wrong", "secret2");
        assertEquals(1110, b.next(WAIT).getIntExtra("KEY_WORKER_DATA", -1));
        changePassword("secret1", "secret2");
        assertEquals(1, b.next(WAIT).getIntExtra("KEY_WORKER_DATA", -1));
        assertEquals(1, ServerSession.login("reader@example.com", "secret2"));
        b.stop();
    }

    @Test
    public void theNicknameAndTheHeadPictureAreSavedOnTheServerAndForTheMember() throws Exception {
        Broadcasts b = Broadcasts.listen("edit_info_success", "edit_info_fail");
        ProfileWorker.requestEditInfo(3, "Ada R.");
        Intent done = b.next(WAIT);
        assertEquals("edit_info_success", done.getAction());
        assertEquals(1, done.getIntExtra("KEY_WORKER_DATA", -1));
        assertEquals("Ada R.", VVPApplication.instance.member.nickname);
        assertEquals("Ada R.", server.portal().members().get(1001).getString("user_nickname"));

        File logo = CacheFileUtils.getHeadImgFile();
        logo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProfileWorker.requestEditInfo(4, null);
        assertEquals("edit_info_success", b.next(WAIT).getAction());
        assertFalse(VVPApplication.instance.member.logoUrl.isEmpty());
        assertEquals(VVPApplication.instance.member.logoUrl, server.portal().members().get(1001).getString("user_logo_url"));
        b.stop();
    }
}
