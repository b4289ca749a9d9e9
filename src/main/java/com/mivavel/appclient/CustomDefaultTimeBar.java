/*
 * Gives the layout a named subclass of Media3's DefaultTimeBar. Its two-argument constructor is
 * the one XML inflation calls, and it adds no behaviour.
 */
package com.mivavel.appclient;

import android.content.Context;
import android.util.AttributeSet;

import androidx.media3.ui.DefaultTimeBar;

/** The player's progress bar, at exo_progress. */
public class CustomDefaultTimeBar extends DefaultTimeBar {
    public CustomDefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
