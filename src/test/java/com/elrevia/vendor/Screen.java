/*
 * Finds and works views by the text they show. It walks the activity's content view tree
 * depth-first, parents before children, so "top to bottom" means tree order. click idles the main
 * looper so that work posted by a handler is done before the test asserts. waitFor polls for
 * results that other threads post.
 */
package com.elrevia.vendor;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Reads and works the screen as a user would: by the texts it shows. */
final class Screen {

    private Screen() {}

    /** Every text the screen shows, a line each, top to bottom; an empty field shows its hint. */
    static String text(Activity a) {
        // The title always comes first, so the text is never empty.
        StringBuilder sb = new StringBuilder(a.getTitle()).append('\n');
        for (TextView t : views(a, TextView.class)) {
            String s = t.getText().toString();
            // An empty field shows as its hint in brackets, so an empty "Track id" field reads
            // "[Track id]".
            if (s.isEmpty() && t instanceof EditText) s = "[" + t.getHint() + "]";
            sb.append(s).append('\n');
        }
        return sb.toString();
    }

    static void click(Activity a, String label) {
        find(a, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, String hint, String value) {
        // Sets the text without idling the looper.
        find(a, hint).setText(value);
    }

    /** Runs the UI thread until the screen shows the text, for at most five seconds. */
    static void waitFor(Activity a, String expected) throws InterruptedException {
        // 500 polls of 10 ms each give the five seconds. The idle on each pass runs whatever
        // background threads have posted through runOnUiThread.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (text(a).contains(expected)) return;
            Thread.sleep(10);
        }
        throw new AssertionError("the screen never showed " + expected + " but:\n" + text(a));
    }

    /** The view that shows the label, or the field with it as its hint. */
    static TextView find(Activity a, String label) {
        for (TextView t : views(a, TextView.class)) {
            // The first match in tree order wins.
            if (label.equals(t.getText().toString()) || label.equals(String.valueOf(t.getHint()))) return t;
        }
        throw new AssertionError("no view shows " + label);
    }

    /** The screen's views of a type, top to bottom. */
    static <T extends View> List<T> views(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(a.findViewById(android.R.id.content), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // The root itself is included when it matches.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
        }
    }
}
