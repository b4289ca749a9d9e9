/*
 * Starts the app from SplashActivity under Robolectric and follows every screen it opens, letting
 * the main looper go quiet after each one. It then prints the last screen's class and visible
 * texts. It shares Phone with the real tests and points at whatever server the tomato.api system
 * properties name.
 */
package com.mivavel.appclient;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on Robolectric's phone, not a test: `mvn -q test -Dtest=AppStart`, against the
 * API server at -Dtomato.api.host (default http://localhost) and -Dtomato.api.port (default 8443).
 * Launches SplashActivity, follows the screens it opens and prints the one it settles on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Phone.settle(1500);
        // The walk stops when no screen was started, or when the started intent has no component.
        // An implicit intent, such as a view intent for a web link, has no component and cannot be
        // launched by class.
        for (Intent next = Phone.nextStarted(); next != null && next.getComponent() != null; next = Phone.nextStarted()) {
            screen = Phone.launch(next);
            Phone.settle(1500);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Phone.texts(screen)) System.out.println("  " + text);
    }
}
