/*
 * Binds the player control layout's views to typed fields so callers can reach them without their
 * own findViewById calls. A caller either uses inflate, which adds the layout into an existing
 * parent and binds that parent, or calls bind on a view that already holds the layout. bind looks
 * up all thirty-three child views by ID in a fixed order. It builds the binding through the
 * private constructor only when every one is found, and the first missing ID ends the lookup with
 * a NullPointerException naming it.
 */
package com.mivavel.appclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.appclient.CustomDefaultTimeBar;
import com.mivavel.appclient.R;

public final class ExoPlayerControlViewBinding implements ViewBinding {
  /**
   * Is whatever view was passed to bind; when the binding comes from inflate this is the caller's
   * parent container, not a view created for the layout.
   */
  @NonNull
  private final View rootView;

  /**
   * Each public field holds the child found under the ID that matches its name, such as backButton
   * from R.id.back_button, and is set once by the constructor, so it keeps pointing at that view
   * even if the hierarchy later replaces it.
   */
  @NonNull
  public final ConstraintLayout activeCastOverlay;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout castButtonHolder;

  @NonNull
  public final TextView castingDetails;

  @NonNull
  public final TextView castingTitle;

  @NonNull
  public final ImageButton delete;

  @NonNull
  public final LinearLayout exoBasicControls;

  @NonNull
  public final FrameLayout exoBottomBar;

  @NonNull
  public final LinearLayout exoCenterControls;

  @NonNull
  public final FrameLayout exoControlsBackground;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final LinearLayout exoExtraControls;

  @NonNull
  public final HorizontalScrollView exoExtraControlsScrollView;

  @NonNull
  public final ImageButton exoFullscreen;

  @NonNull
  public final LinearLayout exoMinimalControls;

  @NonNull
  public final ImageButton exoMinimalFullscreen;

  @NonNull
  public final ImageButton exoNext;

  @NonNull
  public final ImageButton exoOverflowHide;

  @NonNull
  public final ImageButton exoOverflowShow;

  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final ImageButton exoPrev;

  /**
   * Typed as the app's CustomDefaultTimeBar, so the view under R.id.exo_progress has to be that
   * class or a subclass; any other class there makes bind fail with a ClassCastException instead
   * of the missing-view error.
   */
  @NonNull
  public final CustomDefaultTimeBar exoProgress;

  @NonNull
  public final ImageButton exoSettings;

  @NonNull
  public final LinearLayout exoTime;

  @NonNull
  public final ProgressBar loading;

  /**
   * Two separate MediaRouteButton views are required, one under R.id.media_route_menu_item and one
   * under R.id.media_route_menu_item_fullscreen; bind fails if either is absent.
   */
  @NonNull
  public final MediaRouteButton mediaRouteMenuItem;

  @NonNull
  public final MediaRouteButton mediaRouteMenuItemFullscreen;

  /**
   * Bound from R.id.next, an ID distinct from R.id.exo_next behind exoNext, and both must exist in
   * the layout.
   */
  @NonNull
  public final ImageButton next;

  @NonNull
  public final Button nextEpisodeButton;

  @NonNull
  public final ImageButton qualityButton;

  @NonNull
  public final Button skipOpeningButton;

  @NonNull
  public final TextView streamTitle;

  private ExoPlayerControlViewBinding(@NonNull View rootView,
      @NonNull ConstraintLayout activeCastOverlay, @NonNull ImageButton backButton,
      @NonNull LinearLayout castButtonHolder, @NonNull TextView castingDetails,
      @NonNull TextView castingTitle, @NonNull ImageButton delete,
      @NonNull LinearLayout exoBasicControls, @NonNull FrameLayout exoBottomBar,
      @NonNull LinearLayout exoCenterControls, @NonNull FrameLayout exoControlsBackground,
      @NonNull TextView exoDuration, @NonNull LinearLayout exoExtraControls,
      @NonNull HorizontalScrollView exoExtraControlsScrollView, @NonNull ImageButton exoFullscreen,
      @NonNull LinearLayout exoMinimalControls, @NonNull ImageButton exoMinimalFullscreen,
      @NonNull ImageButton exoNext, @NonNull ImageButton exoOverflowHide,
      @NonNull ImageButton exoOverflowShow, @NonNull ImageButton exoPlayPause,
      @NonNull TextView exoPosition, @NonNull ImageButton exoPrev,
      @NonNull CustomDefaultTimeBar exoProgress, @NonNull ImageButton exoSettings,
      @NonNull LinearLayout exoTime, @NonNull ProgressBar loading,
      @NonNull MediaRouteButton mediaRouteMenuItem,
      @NonNull MediaRouteButton mediaRouteMenuItemFullscreen, @NonNull ImageButton next,
      @NonNull Button nextEpisodeButton, @NonNull ImageButton qualityButton,
      @NonNull Button skipOpeningButton, @NonNull TextView streamTitle) {
    // Arguments are matched by position, and many share a type such as ImageButton, so a view
    // added or moved must be kept in the same place in the field list, the parameters, these
    // assignments and the call in bind, or two buttons would swap with no compile error.
    this.rootView = rootView;
    this.activeCastOverlay = activeCastOverlay;
    this.backButton = backButton;
    this.castButtonHolder = castButtonHolder;
    this.castingDetails = castingDetails;
    this.castingTitle = castingTitle;
    this.delete = delete;
    this.exoBasicControls = exoBasicControls;
    this.exoBottomBar = exoBottomBar;
    this.exoCenterControls = exoCenterControls;
    this.exoControlsBackground = exoControlsBackground;
    this.exoDuration = exoDuration;
    this.exoExtraControls = exoExtraControls;
    this.exoExtraControlsScrollView = exoExtraControlsScrollView;
    this.exoFullscreen = exoFullscreen;
    this.exoMinimalControls = exoMinimalControls;
    this.exoMinimalFullscreen = exoMinimalFullscreen;
    this.exoNext = exoNext;
    this.exoOverflowHide = exoOverflowHide;
    this.exoOverflowShow = exoOverflowShow;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoPrev = exoPrev;
    this.exoProgress = exoProgress;
    this.exoSettings = exoSettings;
    this.exoTime = exoTime;
    this.loading = loading;
    this.mediaRouteMenuItem = mediaRouteMenuItem;
    this.mediaRouteMenuItemFullscreen = mediaRouteMenuItemFullscreen;
    this.next = next;
    this.nextEpisodeButton = nextEpisodeButton;
    this.qualityButton = qualityButton;
    this.skipOpeningButton = skipOpeningButton;
    this.streamTitle = streamTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    // For a binding made by inflate this is the parent that was passed in.
    return rootView;
  }

  /**
   * Places the layout's views straight into parent rather than returning a separate root view.
   */
  @NonNull
  public static ExoPlayerControlViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation is not checked at run time, so this test makes a null parent fail at
    // once with the message "parent", before any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, LayoutInflater adds the inflated views to parent
    // and returns parent itself, so the result is ignored and parent is bound next.
    inflater.inflate(R.layout.exo_player_control_view, parent);
    // If a required ID is missing, bind throws after the views have already been added to parent,
    // and they stay there.
    return bind(parent);
  }

  @NonNull
  public static ExoPlayerControlViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Every failed check breaks out of this labeled block, which skips the return and falls
    // through to the throw below; id is assigned before each lookup, so at that point it holds the
    // ID that just failed.
    missingId: {
      id = R.id.active_cast_overlay;
      // findChildViewById is generic in its return type, so the cast to ConstraintLayout happens
      // at this assignment; a view of another class under this ID throws ClassCastException here
      // instead of reaching the null check.
      ConstraintLayout activeCastOverlay = ViewBindings.findChildViewById(rootView, id);
      if (activeCastOverlay == null) {
        break missingId;
      }

      id = R.id.back_button;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.cast_button_holder;
      LinearLayout castButtonHolder = ViewBindings.findChildViewById(rootView, id);
      if (castButtonHolder == null) {
        break missingId;
      }

      id = R.id.casting_details;
      TextView castingDetails = ViewBindings.findChildViewById(rootView, id);
      if (castingDetails == null) {
        break missingId;
      }

      id = R.id.casting_title;
      TextView castingTitle = ViewBindings.findChildViewById(rootView, id);
      if (castingTitle == null) {
        break missingId;
      }

      id = R.id.delete;
      ImageButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.exo_basic_controls;
      LinearLayout exoBasicControls = ViewBindings.findChildViewById(rootView, id);
      if (exoBasicControls == null) {
        break missingId;
      }

      id = R.id.exo_bottom_bar;
      FrameLayout exoBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (exoBottomBar == null) {
        break missingId;
      }

      id = R.id.exo_center_controls;
      LinearLayout exoCenterControls = ViewBindings.findChildViewById(rootView, id);
      if (exoCenterControls == null) {
        break missingId;
      }

      id = R.id.exo_controls_background;
      FrameLayout exoControlsBackground = ViewBindings.findChildViewById(rootView, id);
      if (exoControlsBackground == null) {
        break missingId;
      }

      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_extra_controls;
      LinearLayout exoExtraControls = ViewBindings.findChildViewById(rootView, id);
      if (exoExtraControls == null) {
        break missingId;
      }

      id = R.id.exo_extra_controls_scroll_view;
      HorizontalScrollView exoExtraControlsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (exoExtraControlsScrollView == null) {
        break missingId;
      }

      id = R.id.exo_fullscreen;
      ImageButton exoFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (exoFullscreen == null) {
        break missingId;
      }

      id = R.id.exo_minimal_controls;
      LinearLayout exoMinimalControls = ViewBindings.findChildViewById(rootView, id);
      if (exoMinimalControls == null) {
        break missingId;
      }

      id = R.id.exo_minimal_fullscreen;
      ImageButton exoMinimalFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (exoMinimalFullscreen == null) {
        break missingId;
      }

      id = R.id.exo_next;
      ImageButton exoNext = ViewBindings.findChildViewById(rootView, id);
      if (exoNext == null) {
        break missingId;
      }

      id = R.id.exo_overflow_hide;
      ImageButton exoOverflowHide = ViewBindings.findChildViewById(rootView, id);
      if (exoOverflowHide == null) {
        break missingId;
      }

      id = R.id.exo_overflow_show;
      ImageButton exoOverflowShow = ViewBindings.findChildViewById(rootView, id);
      if (exoOverflowShow == null) {
        break missingId;
      }

      id = R.id.exo_play_pause;
      ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_prev;
      ImageButton exoPrev = ViewBindings.findChildViewById(rootView, id);
      if (exoPrev == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      CustomDefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.exo_settings;
      ImageButton exoSettings = ViewBindings.findChildViewById(rootView, id);
      if (exoSettings == null) {
        break missingId;
      }

      id = R.id.exo_time;
      LinearLayout exoTime = ViewBindings.findChildViewById(rootView, id);
      if (exoTime == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.media_route_menu_item;
      MediaRouteButton mediaRouteMenuItem = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteMenuItem == null) {
        break missingId;
      }

      id = R.id.media_route_menu_item_fullscreen;
      MediaRouteButton mediaRouteMenuItemFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteMenuItemFullscreen == null) {
        break missingId;
      }

      id = R.id.next;
      ImageButton next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.next_episode_button;
      Button nextEpisodeButton = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeButton == null) {
        break missingId;
      }

      id = R.id.quality_button;
      ImageButton qualityButton = ViewBindings.findChildViewById(rootView, id);
      if (qualityButton == null) {
        break missingId;
      }

      id = R.id.skip_opening_button;
      Button skipOpeningButton = ViewBindings.findChildViewById(rootView, id);
      if (skipOpeningButton == null) {
        break missingId;
      }

      id = R.id.stream_title;
      TextView streamTitle = ViewBindings.findChildViewById(rootView, id);
      if (streamTitle == null) {
        break missingId;
      }

      // Reached only after all thirty-three lookups succeed.
      return new ExoPlayerControlViewBinding(rootView, activeCastOverlay, backButton,
          castButtonHolder, castingDetails, castingTitle, delete, exoBasicControls, exoBottomBar,
          exoCenterControls, exoControlsBackground, exoDuration, exoExtraControls,
          exoExtraControlsScrollView, exoFullscreen, exoMinimalControls, exoMinimalFullscreen,
          exoNext, exoOverflowHide, exoOverflowShow, exoPlayPause, exoPosition, exoPrev,
          exoProgress, exoSettings, exoTime, loading, mediaRouteMenuItem,
          mediaRouteMenuItemFullscreen, next, nextEpisodeButton, qualityButton, skipOpeningButton,
          streamTitle);
    }
    // getResourceName gives the full "package:id/entry" form, for example
    // "com.mivavel.appclient:id/back_button".
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, so callers that want to handle it must
    // catch that type; no partly filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
