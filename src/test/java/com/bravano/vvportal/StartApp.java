package com.bravano.vvportal;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshLayout;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.recyclerview.adapter.base.ChannelAdapter;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): starts the stand-in server, boots the app from its manifest under Robolectric
 * (VVPApplication, then the launcher), lets the first page load, prints the text on screen and writes
 * target/start-app.png.  Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Test
    public void start() throws Exception {
        ServerSession.freshApp();
        VVPApplication app = VVPApplication.instance;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends BookStoreActivity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(BookStoreActivity.class), launch).setup();
        BookStoreActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        assertTrue("the first page did not load", StubServerRule.await(() -> activity.getTabCount() > 0
                && activity.getTabFragment(0) != null && activity.getTabFragment(0).getView() != null
                && allRowsShown((RecyclerView) ((PullRefreshLayout) activity.getTabFragment(0).getView().findViewById(R.id.ptr_rv_home))
                .getRefreshView()), 30000));
        StubServerRule.await(() -> false, 1500); // images and late rows

        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("---- on screen ----");
        System.out.print(texts(root, new StringBuilder()));
        System.out.println("-------------------");

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-app.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        controller.pause().stop().destroy();
    }

    // every channel row of the page (the type-1 "Featured series" too) laid out with something in it
    private static boolean allRowsShown(RecyclerView list) {
        int rows = ((ChannelAdapter) list.getAdapter()).getDataCount();
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.ctb_channel);
            if (list.getChildAt(i).getHeight() > (title == null ? 0 : title.getHeight())) shown++;
        }
        return rows > 0 && shown == rows;
    }

    // the texts of the visible text views, in layout order
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // of a pager only the page on screen
                if (!(group instanceof ViewPager) || group.getChildAt(i).getLeft() == group.getScrollX()) {
                    texts(group.getChildAt(i), out);
                }
            }
        }
        return out;
    }
}
