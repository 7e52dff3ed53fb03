/*
 * Test helpers that find views by type or by exact text in an activity's view tree, tap them, and
 * wait for background work. Waiting drains the main looper, sleeps and checks a condition until it
 * holds or time runs out.
 */
package com.id5.bargain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** Finds views on a screen as a user sees them, and waits for background work to come back. */
final class Ui {
    /** Pairs the app with the stub, then starts MainActivity as a launcher would. */
    static MainActivity paired() throws Exception {
        // Pairing comes before the activity is built, so the activity already starts paired.
        Api.pair(RuntimeEnvironment.getApplication(), StubServer.start().code);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The walk is depth first, with the root before its children and children in index order, so
     * callers that take get(0) get the first match in that order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    static TextView withText(Activity activity, String text) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            // Only the whole text matches, so a label that is part of a longer string is not
            // found, and the first of several equal texts wins.
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    static void click(Activity activity, String text) {
        TextView view = withText(activity, text);
        // A missing view fails with the text it was looking for, instead of a
        // NullPointerException.
        if (view == null) throw new AssertionError("nothing shows " + text);
        view.performClick();
    }

    /**
     * Each round first runs the work posted to the main thread, then checks the condition. With up
     * to 1000 rounds and a 10 ms sleep each, it gives up after about ten seconds plus the time
     * spent idling.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
