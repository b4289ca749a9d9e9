/*
 * Binds a snackbar layout's action button and text view. inflate adds the layout into a given
 * parent and binds that parent, and bind looks up both views and throws a NullPointerException
 * naming the first ID it cannot find.
 */
package com.mivavel.appclient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mivavel.appclient.R;

public final class FadingSnackbarLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Button snackbarAction;

  @NonNull
  public final TextView snackbarText;

  private FadingSnackbarLayoutBinding(@NonNull View rootView, @NonNull Button snackbarAction,
      @NonNull TextView snackbarText) {
    this.rootView = rootView;
    this.snackbarAction = snackbarAction;
    this.snackbarText = snackbarText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FadingSnackbarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the views to parent, so parent becomes the root, and the
    // views remain there if bind then throws.
    inflater.inflate(R.layout.fading_snackbar_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static FadingSnackbarLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks to the throw with id holding that ID, so a layout missing both views
    // reports R.id.snackbar_action, which is checked first.
    missingId: {
      id = R.id.snackbar_action;
      Button snackbarAction = ViewBindings.findChildViewById(rootView, id);
      if (snackbarAction == null) {
        break missingId;
      }

      id = R.id.snackbar_text;
      TextView snackbarText = ViewBindings.findChildViewById(rootView, id);
      if (snackbarText == null) {
        break missingId;
      }

      // Built only when both views were found.
      return new FadingSnackbarLayoutBinding(rootView, snackbarAction, snackbarText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
