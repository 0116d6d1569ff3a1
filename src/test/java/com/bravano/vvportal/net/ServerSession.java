package com.bravano.vvportal.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.LoginActivity;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.util.AppInitializer;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the tests of the server calls share: a fresh app state, the app's start-up, a login, a call's reply. */
public final class ServerSession {

    private ServerSession() {
    }

    /**
     * Singletons and preference holders survive from one test's application to the next in the same sandbox;
     * point them at this test's application, and put the device in the state the app expects (storage mounted).
     */
    public static void freshApp() throws Exception {
        for (Class<?> c : new Class<?>[]{MainDatabaseManager.class, TertiaryDatabaseManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String c : new String[]{"AppPrefs:com.bravano.vvportal", "ThemePrefs:com.bravano.vvportal.theme"}) {
            Field f = Class.forName("com.bravano.vvportal.preference." + c.split(":")[0]).getDeclaredField("prefs");
            f.setAccessible(true);
            f.set(null, VVPApplication.instance.getSharedPreferences(c.split(":")[1], Context.MODE_PRIVATE));
        }
        // screens an earlier test left open must not receive this test's broadcasts and events
        for (String c : new String[]{"android.support.v4.content.LocalBroadcastManager:mInstance", "org.greenrobot.eventbus.EventBus:defaultInstance"}) {
            Field f = Class.forName(c.split(":")[0]).getDeclaredField(c.split(":")[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The app's start-up as its launcher runs it: app identity (setToken), then the guest member. */
    public static void startUp() throws Exception {
        Broadcasts b = Broadcasts.listen("app_init_token_success_s", "app_init_member_success_s",
                "app_init_server_fail_s", "app_init_net_fail_s");
        MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
        try {
            AppInitializer.initWithDemoKey(md, "start", System.currentTimeMillis(), "_s");
            assertEquals("app_init_token_success_s", b.next(15000).getAction());
            assertTrue(AppInitializer.initWithDemoKey(md, "start", System.currentTimeMillis(), "_s"));
            AppInitializer.bindAppEntity(md, "start", "_s");
            assertEquals("app_init_member_success_s", b.next(15000).getAction());
        } finally {
            MainDatabaseManager.getInstance().release();
            b.stop();
        }
    }

    /** Logs in (ApiClient.requestLogin, as ForceLoginFragment does) and keeps the member (LoginWorker's parse). */
    public static int login(String account, String password) throws Exception {
        Reply r = new Reply();
        ApiClient.requestLogin("login", account, Md5Utils.md5String(password), r);
        r.await();
        MainDatabase md = MainDatabaseManager.getInstance().getMainDatabase();
        try {
            return ApiResponseParser.loadUserInfo(md, r.body, r.params);
        } finally {
            MainDatabaseManager.getInstance().release();
        }
    }

    /** Logs in on the app's login page (LoginActivity, from the intent that started it), as a user types and taps. */
    public static LoginActivity logInOnPage(Intent started, String account, String password) {
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        View form = page.getFragmentManager().findFragmentByTag("FRAG_FORCE_LOGIN").getView();
        ((EditText) form.findViewById(R.id.et_force_account)).setText(account);
        ((EditText) form.findViewById(R.id.et_force_pwd)).setText(password);
        assertTrue(form.findViewById(R.id.btn_force_login).performClick());
        return page;
    }

    public static Member member() {
        return VVPApplication.instance.member;
    }

    /** A ResponseCallback that keeps what it got. */
    public static final class Reply implements ResponseCallback {
        public volatile String body;
        public volatile Map<String, String> params;
        public volatile Throwable error;

        @Override
        public void onSuccess(String body, Map<String, String> params) {
            this.params = params;
            this.body = body;
        }

        @Override
        public void onError(Throwable throwable) {
            error = throwable != null ? throwable : new Exception("error without cause");
        }

        public Reply await() throws InterruptedException {
            assertTrue("no reply", StubServerRule.await(() -> body != null || error != null, 15000));
            return this;
        }
    }

    /** Local broadcasts (BroadcastHelper) of the given actions, in the order they came. */
    public static final class Broadcasts extends BroadcastReceiver {
        private final List<Intent> got = new CopyOnWriteArrayList<>();
        private int read;

        public static Broadcasts listen(String... actions) {
            Broadcasts b = new Broadcasts();
            IntentFilter filter = new IntentFilter();
            for (String a : actions) filter.addAction(a);
            BroadcastHelper.registerReceiver(b, filter);
            return b;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }

        public Intent next(long timeoutMillis) throws InterruptedException {
            assertTrue("no broadcast", StubServerRule.await(() -> got.size() > read, timeoutMillis));
            return got.get(read++);
        }

        public List<Intent> all() {
            return got;
        }

        public void stop() {
            BroadcastHelper.unregisterReceiver(this);
        }
    }
}
