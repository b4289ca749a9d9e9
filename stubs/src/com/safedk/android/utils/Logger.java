/*
 * Stand-in for the ad SDK's logger (com.safedk.android.utils.Logger), which is not served by any
 * registry. FavoritesAdapter calls Logger.d before it starts an activity; here it only logs.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
