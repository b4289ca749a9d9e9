/*
 * Binds a feed section layout whose root is a CardView: the root itself serves as
 * sectionContainer, and the section's RecyclerView and title are looked up under it. Unlike the
 * parent-based bindings, inflate here builds a fresh root and can add it to a parent if asked.
 */
package com.mivavel.appclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.appclient.R;

public final class FeedSectionLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView sectionContainer;

  @NonNull
  public final RecyclerView sectionRecyclerView;

  @NonNull
  public final TextView sectionTitle;

  private FeedSectionLayoutBinding(@NonNull CardView rootView, @NonNull CardView sectionContainer,
      @NonNull RecyclerView sectionRecyclerView, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionContainer = sectionContainer;
    this.sectionRecyclerView = sectionRecyclerView;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedSectionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedSectionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater only takes layout parameters from parent; addView runs when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.feed_section_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedSectionLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The root is cast, not looked up, so it cannot be missing; a root of another class throws
      // ClassCastException before any lookup.
      CardView sectionContainer = (CardView) rootView;

      // If both children are absent, R.id.section_recyclerView is reported, since it is checked
      // first.
      id = R.id.section_recyclerView;
      RecyclerView sectionRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (sectionRecyclerView == null) {
        break missingId;
      }

      id = R.id.section_title;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // getRoot and sectionContainer return the same CardView.
      return new FeedSectionLayoutBinding((CardView) rootView, sectionContainer, sectionRecyclerView,
          sectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
