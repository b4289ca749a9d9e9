/*
 * Binds the player view layout's ten required child views to typed fields, following the same
 * steps as the control layout's binding. inflate adds the layout into a given parent and binds
 * that parent, while bind looks each ID up in a fixed order and either returns a complete binding
 * or throws a NullPointerException naming the first missing ID.
 */
package com.mivavel.appclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.appclient.R;
import com.mivavel.appclient.dtpv.youtube.YouTubeOverlay;

public final class ExoPlayerViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout exoAdOverlay;

  @NonNull
  public final ImageView exoArtwork;

  @NonNull
  public final ProgressBar exoBuffering;

  @NonNull
  public final AspectRatioFrameLayout exoContentFrame;

  /**
   * Typed as plain View, like exoShutter, so any view class under this ID is accepted; the other
   * fields require their declared class or a subclass.
   */
  @NonNull
  public final View exoControllerPlaceholder;

  @NonNull
  public final TextView exoErrorMessage;

  @NonNull
  public final FrameLayout exoOverlay;

  @NonNull
  public final View exoShutter;

  @NonNull
  public final SubtitleView exoSubtitles;

  /**
   * Bound from R.id.youtube_overlay and typed as the app's YouTubeOverlay, so that ID must carry
   * this class or bind fails with a ClassCastException.
   */
  @NonNull
  public final YouTubeOverlay youtubeOverlay;

  /**
   * Private; only bind calls it, and only once all ten views were found, so every field is
   * non-null.
   */
  private ExoPlayerViewBinding(@NonNull View rootView, @NonNull FrameLayout exoAdOverlay,
      @NonNull ImageView exoArtwork, @NonNull ProgressBar exoBuffering,
      @NonNull AspectRatioFrameLayout exoContentFrame, @NonNull View exoControllerPlaceholder,
      @NonNull TextView exoErrorMessage, @NonNull FrameLayout exoOverlay, @NonNull View exoShutter,
      @NonNull SubtitleView exoSubtitles, @NonNull YouTubeOverlay youtubeOverlay) {
    this.rootView = rootView;
    this.exoAdOverlay = exoAdOverlay;
    this.exoArtwork = exoArtwork;
    this.exoBuffering = exoBuffering;
    this.exoContentFrame = exoContentFrame;
    this.exoControllerPlaceholder = exoControllerPlaceholder;
    this.exoErrorMessage = exoErrorMessage;
    this.exoOverlay = exoOverlay;
    this.exoShutter = exoShutter;
    this.exoSubtitles = exoSubtitles;
    this.youtubeOverlay = youtubeOverlay;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ExoPlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent at once, since the annotation alone does not stop one at run time.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Attaches the inflated views to parent, which then becomes the binding's root; they stay
    // attached even if bind below throws.
    inflater.inflate(R.layout.exo_player_view, parent);
    return bind(parent);
  }

  @NonNull
  public static ExoPlayerViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A failed check breaks out of this block to the throw, with id still holding the ID that was
    // not found.
    missingId: {
      id = R.id.exo_ad_overlay;
      FrameLayout exoAdOverlay = ViewBindings.findChildViewById(rootView, id);
      if (exoAdOverlay == null) {
        break missingId;
      }

      id = R.id.exo_artwork;
      ImageView exoArtwork = ViewBindings.findChildViewById(rootView, id);
      if (exoArtwork == null) {
        break missingId;
      }

      id = R.id.exo_buffering;
      ProgressBar exoBuffering = ViewBindings.findChildViewById(rootView, id);
      if (exoBuffering == null) {
        break missingId;
      }

      id = R.id.exo_content_frame;
      // The cast to the media3 AspectRatioFrameLayout happens at this assignment, as it does for
      // SubtitleView below, so a different class under either ID throws ClassCastException.
      AspectRatioFrameLayout exoContentFrame = ViewBindings.findChildViewById(rootView, id);
      if (exoContentFrame == null) {
        break missingId;
      }

      id = R.id.exo_controller_placeholder;
      View exoControllerPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (exoControllerPlaceholder == null) {
        break missingId;
      }

      id = R.id.exo_error_message;
      TextView exoErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (exoErrorMessage == null) {
        break missingId;
      }

      id = R.id.exo_overlay;
      FrameLayout exoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (exoOverlay == null) {
        break missingId;
      }

      id = R.id.exo_shutter;
      View exoShutter = ViewBindings.findChildViewById(rootView, id);
      if (exoShutter == null) {
        break missingId;
      }

      id = R.id.exo_subtitles;
      SubtitleView exoSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (exoSubtitles == null) {
        break missingId;
      }

      id = R.id.youtube_overlay;
      YouTubeOverlay youtubeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (youtubeOverlay == null) {
        break missingId;
      }

      // Only reached when all ten lookups returned non-null views.
      return new ExoPlayerViewBinding(rootView, exoAdOverlay, exoArtwork, exoBuffering,
          exoContentFrame, exoControllerPlaceholder, exoErrorMessage, exoOverlay, exoShutter,
          exoSubtitles, youtubeOverlay);
    }
    // Ends with a NullPointerException rather than a partial binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
