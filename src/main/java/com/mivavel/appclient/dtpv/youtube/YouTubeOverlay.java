/*
 * Gives the layout a named ConstraintLayout subclass. Its two-argument constructor is the one XML
 * inflation calls, and nothing else is added.
 */
package com.mivavel.appclient.dtpv.youtube;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/** The overlay above the player's video, at youtube_overlay. */
public class YouTubeOverlay extends ConstraintLayout {
    public YouTubeOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
