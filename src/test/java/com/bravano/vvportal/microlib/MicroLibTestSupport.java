package com.bravano.vvportal.microlib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.microlib.db.ChannelRepository;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test helpers: fresh library databases per test, and finding shown texts. */
final class MicroLibTestSupport {

    private MicroLibTestSupport() {
    }

    // ChannelRepository keeps one database manager per library for the process; each test has its own files
    static void forgetOpenLibraries() throws Exception {
        Field f = ChannelRepository.class.getDeclaredField("dbCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(ChannelRepository.getInstance())).clear();
    }

    static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // html content ends in paragraph breaks
            texts.add(tv.getText().length() > 0 ? tv.getText().toString().trim() : String.valueOf(tv.getHint()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
        }
    }

    // taps the shown view with this text (or the first clickable view around it)
    static boolean tap(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v != null && v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || ((TextView) v).getText().length() == 0 && text.equals(String.valueOf(((TextView) v).getHint())))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // the page on top (added last) first
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
