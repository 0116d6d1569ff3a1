package com.bravano.vvportal.epubx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.epubx.activity.EPubX2Activity;
import com.bravano.vvportal.epubx.menu.MenuDialog;
import com.qianhuaz.axvNOY2.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.shadows.ShadowWebView;

/** Test helpers for the WebView reader: fresh databases per test, and a WebView that answers the page scripts. */
public final class EpubXTestSupport {

    private EpubXTestSupport() {
    }

    // the database managers keep one open helper per process; each test has its own application and files
    public static void forgetDatabases() throws Exception {
        for (Class<?> c : new Class<?>[]{TertiaryDatabaseManager.class, MainDatabaseManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * What a WebView running the page would do: finish loading the page, and answer the script call the reader
     * then makes (getPageWidth) with the laid-out width.
     */
    public static void answerPageWidth(WebView view, int width) {
        ShadowWebView shadow = shadowOf(view);
        finishLoading(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        if (!"javascript:getPageWidth()".equals(shadow.getLastEvaluatedJavascript())) {
            throw new AssertionError("the reader asked " + shadow.getLastEvaluatedJavascript());
        }
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(width));
    }

    // the page finished loading, as the WebView tells its client
    public static void finishLoading(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, "");
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the reader's toolbar menu opened on its Contents tab: the list of chapters, laid out
    public static RecyclerView contents(EPubX2Activity reader) {
        reader.findViewById(R.id.btn_epubx_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MenuDialog menu = (MenuDialog) reader.getFragmentManager().findFragmentByTag("tag_frag_epub_menu");
        menu.getDialog().findViewById(R.id.btn_menu_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = menu.getDialog().findViewById(R.id.rv_menu_menu);
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    // work the app hands to its executors: wait until check holds
    public static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!check.getAsBoolean()) throw new AssertionError("timed out");
    }
}
