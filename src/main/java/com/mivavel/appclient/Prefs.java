/*
 * Stores per-episode player choices in the shared preferences file named by TomatoApp.prefsName().
 * Each key joins a fixed prefix with the episode URL, so two episodes never share a subtitle
 * entry.
 */
package com.mivavel.appclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.mivavel.appclient.util.TomatoApp;

/** The player's settings for the episode that plays. */
public class Prefs {
    private final SharedPreferences prefs;
    private final String mediaUrl;

    public Prefs(Context context, String mediaUrl) {
        this.prefs = context.getSharedPreferences(new TomatoApp().prefsName(), Context.MODE_PRIVATE);
        this.mediaUrl = mediaUrl;
    }

    public void updateSubtitle(Uri subtitle) {
        prefs.edit().putString("SUBTITLE_" + mediaUrl, subtitle.toString()).apply();
    }
}
