/*
 * Drives the app under Robolectric, where the main looper runs only when told to. until and settle
 * repeatedly idle that looper while network answers arrive on other threads, polling every 20 ms.
 * nextStarted and launch together follow navigation by building the activity that an intent names.
 * texts collects what a user would read, which lets tests and AppStart check screens by their
 * visible text. serve must run before the app makes a request, because TomatoApp reads the server
 * address from system properties on every call.
 */
package com.mivavel.appclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockWebServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app on Robolectric's phone: runs the main looper while answers arrive, follows started screens. */
public final class Phone {
    private Phone() {
    }

    /** Starts a test's API server and points the app at it. */
    public static void serve(MockWebServer server) throws IOException {
        server.start();
        // MockWebServer speaks plain HTTP unless told to use HTTPS, so the host is given an http
        // scheme.
        System.setProperty("tomato.api.host", "http://" + server.getHostName());
        System.setProperty("tomato.api.port", String.valueOf(server.getPort()));
    }

    /** Runs the main looper until the condition holds, or 10 s have passed. */
    public static boolean until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Idling first lets callbacks that arrived since the last pass run before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            sleep();
        }
        return false;
    }

    /** Runs the main looper until nothing has happened on it for the given time. */
    public static void settle(long quietMillis) {
        long quietSince = System.currentTimeMillis(), deadline = quietSince + 20_000;
        // The loop ends after quietMillis without main-looper work, or after 20 s in total even if
        // work keeps arriving.
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < quietMillis) {
            // The quiet time restarts only when something was queued. For example, with
            // settle(300), a callback at 250 ms pushes the end to at least 550 ms.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
    }

    /** The next activity that the app started, or null. */
    public static Intent nextStarted() {
        // Each call removes the intent it returns, so calling again gives the one after it, or
        // null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Launches the activity of a started intent, as the phone would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; otherwise getComponent() returns null and this throws
        // a NullPointerException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts a person sees on the screen: the activity's and the showing dialog's. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is added, and only while it is still showing, so a dialog that
        // was dismissed earlier adds nothing.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree, even if some children are
        // marked visible.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so blank labels and empty edit fields do not appear in the
        // list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
