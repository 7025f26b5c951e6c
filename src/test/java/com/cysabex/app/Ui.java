package com.cysabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads and drives a screen built in code, the way a user sees it. */
final class Ui {
    private Ui() {}

    static List<View> views(Activity a) {
        List<View> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The first shown text view (a button too) whose text starts with the given text. */
    static TextView text(Activity a, String start) {
        for (View v : views(a)) {
            if (v instanceof TextView && !(v instanceof EditText) && v.getVisibility() == View.VISIBLE
                    && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        }
        return null;
    }

    static void click(Activity a, String start) {
        TextView v = text(a, start);
        if (v == null) throw new AssertionError("no " + start + " on screen");
        v.performClick();
        idle();
    }

    /** The screen's input fields, top to bottom. */
    static List<EditText> fields(Activity a) {
        return fieldsOf(a.getWindow().getDecorView());
    }

    static List<EditText> fieldsOf(View root) {
        List<View> all = new ArrayList<>();
        List<EditText> out = new ArrayList<>();
        collect(root, all);
        for (View v : all) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    static void type(Activity a, String... values) {
        List<EditText> f = fields(a);
        for (int i = 0; i < values.length; i++) if (values[i] != null) f.get(i).setText(values[i]);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's background threads work, until the text shows. */
    static void waitFor(Activity a, String start) throws InterruptedException {
        waitUntil(() -> text(a, start) != null);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("waited in vain");
    }
}
