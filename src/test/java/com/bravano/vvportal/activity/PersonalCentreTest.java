package com.bravano.vvportal.activity;

import static com.ebookportal.stub.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.fragment.ActivateFragment;
import com.bravano.vvportal.fragment.HintFragment;
import com.bravano.vvportal.fragment.IndependentMessageFragment;
import com.bravano.vvportal.fragment.OptionFragment;
import com.bravano.vvportal.fragment.ProfileFragment;
import com.bravano.vvportal.fragment.PurchaseFragment;
import com.bravano.vvportal.fragment.ServiceFragment;
import com.bravano.vvportal.fragment.SwitchFragment;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.model.Message2;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.bravano.vvportal.preference.AppPrefs;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The personal centre over the store, reached from BookStoreActivity's title bar menus, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCentreTest {

    private static final long WAIT = 20000;

    @Rule
    public final StubServerRule server = new StubServerRule();

    private ActivityController<BookStoreActivity> controller;
    private BookStoreActivity activity;

    @Before
    public void setUp() throws Exception {
        ServerSession.freshApp();
        Intent intent = VVPApplication.instance.getPackageManager().getLaunchIntentForPackage(VVPApplication.instance.getPackageName());
        controller = Robolectric.buildActivity(BookStoreActivity.class, intent).setup();
        activity = controller.get();
        assertTrue("tabs", await(() -> activity.getTabCount() > 0 && activity.getTabFragment(0) != null, WAIT));
    }

    // the screens' receivers leave with them (the broadcast manager outlives the test's application)
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void logIn() throws Exception {
        assertEquals(1, ServerSession.login("reader@example.com", "secret1"));
        assertEquals(1001, VVPApplication.instance.member.id);
    }

    // a word of the home page's title bar, tapped as a user taps it
    private void tapTitleBar(String word) {
        ViewGroup bar = activity.getTabFragment(0).getView().findViewById(R.id.stb_home);
        View button = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof TextView && word.contentEquals(((TextView) child).getText())) button = child;
        }
        assertNotNull(word, button);
        button.performClick();
    }

    // the title bar's first menu: the personal centre
    private void openCentre() throws InterruptedException {
        tapTitleBar("Me");
        awaitFragment(com.bravano.vvportal.fragment.ChooseFragment.class);
    }

    private Fragment awaitFragment(Class<?> kind) throws InterruptedException {
        Fragment[] found = new Fragment[1];
        assertTrue(kind.getSimpleName(), await(() -> {
            activity.getFragmentManager().executePendingTransactions();
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                if (kind.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        }, WAIT));
        return found[0];
    }

    private void click(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().executePendingTransactions();
        View v = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(id) != null) v = f.getView().findViewById(id);
        }
        assertNotNull(v);
        v.performClick();
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private boolean listShows(Fragment f, int rvId, String text) {
        RecyclerView rv = f.getView().findViewById(rvId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 2000);
        return texts(rv).contains(text);
    }

    @Test
    public void theCentreListsTheMembersPurchasesFromTheServer() throws Exception {
        logIn();
        openCentre();
        click(R.id.tv_choose_purchase);
        Fragment purchases = awaitFragment(PurchaseFragment.class);
        assertTrue("bought books", await(() -> listShows(purchases, R.id.rv_purchase, "Garden"), WAIT));
        assertEquals(1, server.portal().calls("consumptionRecord"));
    }

    @Test
    public void messagesComeFromTheServerAndOpeningOneMarksItRead() throws Exception {
        logIn();
        tapTitleBar("Messages");
        Fragment messages = awaitFragment(IndependentMessageFragment.class);
        assertTrue("messages", await(() -> listShows(messages, R.id.rv_message, "Welcome"), WAIT));

        // all four, newest first; the book's (502) and the series' (503) show their item's cover
        RecyclerView rv = messages.getView().findViewById(R.id.rv_message);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertTrue(listShows(messages, R.id.rv_message, "New for you") && listShows(messages, R.id.rv_message, "A gift"));
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 1 || i == 2 ? View.VISIBLE : View.GONE, rv.getChildAt(i).findViewById(R.id.iv_message_cover).getVisibility());
        }
        rv.getChildAt(0).performClick();
        assertTrue("readMessage", await(() -> server.portal().calls("readMessage") == 1, WAIT));
        ArrayList<Message2> kept = ContentDao.getInstance().loadMessages(MainDatabaseManager.getInstance().getMainDatabase(),
                TertiaryDatabaseManager.getInstance().getTertiaryDatabase(), 1001, 1);
        assertEquals(2, kept.get(0).readStatus);
        assertEquals(1, kept.get(1).readStatus);
    }

    @Test
    public void theServicesListShowsTheSignedServices() throws Exception {
        logIn();
        openCentre();
        click(R.id.tv_choose_service);
        Fragment services = awaitFragment(ServiceFragment.class);
        // the signed services are under the second tab of the switch header
        assertTrue("switch", await(() -> listShows(services, R.id.rv_service, "My services"), WAIT));
        click(R.id.tv_service_switch_second);
        assertTrue("signed services", await(() -> listShows(services, R.id.rv_service, "Daily Reading"), WAIT));
    }

    @Test
    public void activationUnlocksAValidCodeAndShowsTheServersRefusalOfAWrongOne() throws Exception {
        // a guest gets the hint to log in first
        openCentre();
        click(R.id.tv_choose_activate);
        awaitFragment(HintFragment.class);
        click(R.id.tv_hint_back);

        logIn();
        click(R.id.tv_choose_activate);
        Fragment activate = awaitFragment(ActivateFragment.class);
        ((EditText) activate.getView().findViewById(R.id.et_activate_code)).setText("NO-SUCH-CODE");
        activate.getView().findViewById(R.id.btn_activate).performClick();
        TextView result = activate.getView().findViewById(R.id.tv_activate_result);
        String refused = activity.getString(R.string.personal_activate_no_code);
        assertTrue("refused", await(() -> refused.contentEquals(result.getText()), WAIT));

        ((EditText) activate.getView().findViewById(R.id.et_activate_code)).setText("ACT-103-0001");
        activate.getView().findViewById(R.id.btn_activate).performClick();
        // activated: the purchases come in its place and list the unlocked book
        Fragment purchases = awaitFragment(PurchaseFragment.class);
        assertTrue("unlocked book", await(() -> listShows(purchases, R.id.rv_purchase, "Lab"), WAIT));
        assertEquals(2, server.portal().calls("active"));
    }

    @Test
    public void settingsClearTheCachedBooksAndSwitchWifiOnly() throws Exception {
        File cached = new File(CacheFileUtils.getBookDir(), "102/page1.cdhh");
        assertTrue(cached.getParentFile().mkdirs() || cached.getParentFile().isDirectory());
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        tapTitleBar("Settings");
        awaitFragment(OptionFragment.class);
        click(R.id.tv_option_cache);
        click(R.id.btn_confirm2_ok);
        assertTrue("cache cleared", await(() -> !cached.exists(), WAIT));
        assertTrue(CacheFileUtils.getBookDir().isDirectory());

        assertEquals(2, AppPrefs.getMobileNetworkState());
        click(R.id.tv_option_network);
        Fragment sw = awaitFragment(SwitchFragment.class);
        CompoundButton wifiOnly = sw.getView().findViewById(R.id.sw_switch_wifi_only);
        assertTrue(wifiOnly.isChecked());
        wifiOnly.performClick();
        assertEquals(1, AppPrefs.getMobileNetworkState());
        assertFalse(com.bravano.vvportal.net.ApiClient.shouldSync());
    }

    @Test
    public void anEnteredCodeActivatesThroughTheQrFlow() throws Exception {
        logIn();
        openCentre();
        click(R.id.tv_choose_scan);
        Fragment input = awaitFragment(com.bravano.vvportal.fragment.dialog.InputDialogFragment.class);
        ((EditText) input.getView().findViewById(R.id.et_input_dialog)).setText(
                "http://api.ebookportal.example/qr?itemid=201?itemtype=2?code=GIFT-201-1001");
        click(R.id.btn_input_dialog_ok);
        assertTrue("activated", await(() -> server.portal().calls("active") == 1, WAIT));
        assertTrue("qr done", await(() -> activity.getString(R.string.personal_scan_done).equals(
                String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), WAIT));
        // the QR flow's order sync keeps the series' record for the member
        assertTrue("series record", await(() -> {
            android.database.Cursor c = MainDatabaseManager.getInstance().getMainDatabase().query("buy_record", null,
                    "id =? AND member_id =?", new String[]{"201", "1001"}, null, null, null);
            boolean found = c.moveToNext();
            c.close();
            return found;
        }, WAIT));
    }

    private Fragment openProfile() throws InterruptedException {
        openCentre();
        click(R.id.tv_choose_member);
        return awaitFragment(ProfileFragment.class);
    }

    private boolean resultShows(Fragment profile, int text) throws InterruptedException {
        TextView result = profile.getView().findViewById(R.id.tv_profile_result);
        return await(() -> activity.getString(text).contentEquals(result.getText()), WAIT);
    }

    @Test
    public void loggingOutInTheSettingsGivesTheGuestBackWhoseEntryOpensTheLoginPage() throws Exception {
        int guest = VVPApplication.instance.member.id;
        logIn();
        tapTitleBar("Settings");
        awaitFragment(OptionFragment.class);
        Broadcasts b = Broadcasts.listen("logout_success");
        click(R.id.tv_option_logout);
        assertEquals("logout_success", b.next(WAIT).getAction());
        b.stop();
        assertEquals(1, server.portal().calls("logout"));
        assertEquals(guest, VVPApplication.instance.member.id);
        assertEquals(2, VVPApplication.instance.member.type);
        assertTrue("centre closed", activity.getFragmentManager().getBackStackEntryCount() == 0);

        openCentre();
        click(R.id.tv_choose_member);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePasswordChangesOnlyWithTheOldOneAndTheNewOneLogsIn() throws Exception {
        logIn();
        Fragment profile = openProfile();
        EditText oldPwd = profile.getView().findViewById(R.id.et_profile_old_pwd);
        EditText newPwd = profile.getView().findViewById(R.id.et_profile_new_pwd);
        newPwd.setText("secret2");
        click(R.id.btn_profile_password);
        assertTrue("old one needed", resultShows(profile, R.string.personal_password_invalid));
        oldPwd.setText("wrong");
        click(R.id.btn_profile_password);
        assertTrue("wrong old one", resultShows(profile, R.string.personal_password_wrong_old));
        oldPwd.setText("secret1");
        click(R.id.btn_profile_password);
        assertTrue("changed", resultShows(profile, R.string.personal_password_changed));
        assertEquals(2, server.portal().calls("changePwd"));
        assertEquals(1110, ServerSession.login("reader@example.com", "secret1"));
        assertEquals(1, ServerSession.login("reader@example.com", "secret2"));
    }

    @Test
    public void aNicknameSavedInTheProfileIsShownByTheCentre() throws Exception {
        logIn();
        Fragment profile = openProfile();
        EditText nickname = profile.getView().findViewById(R.id.et_profile_nickname);
        assertEquals("Ada Reader", nickname.getText().toString());
        // an empty nickname is not saved
        nickname.setText("");
        click(R.id.btn_profile_nickname);
        assertTrue("refused", resultShows(profile, R.string.personal_profile_failed));
        assertEquals("Ada Reader", server.portal().members().get(1001).getString("user_nickname"));

        nickname.setText("Ada R.");
        click(R.id.btn_profile_nickname);
        assertTrue("saved", resultShows(profile, R.string.personal_profile_saved));
        assertEquals("Ada R.", server.portal().members().get(1001).getString("user_nickname"));
        assertEquals("Ada R.", VVPApplication.instance.member.nickname);
        click(R.id.tv_profile_back);
        Fragment choose = awaitFragment(com.bravano.vvportal.fragment.ChooseFragment.class);
        assertEquals("Ada R.", ((TextView) choose.getView().findViewById(R.id.tv_choose_member)).getText().toString());
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheMembersHeadPicture() throws Exception {
        logIn();
        Fragment profile = openProfile();
        click(R.id.btn_profile_logo);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // what the gallery hands back
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue("saved", resultShows(profile, R.string.personal_profile_saved));
        String logoUrl = VVPApplication.instance.member.logoUrl;
        assertFalse(logoUrl.isEmpty());
        assertEquals(logoUrl, server.portal().members().get(1001).getString("user_logo_url"));
    }
}
