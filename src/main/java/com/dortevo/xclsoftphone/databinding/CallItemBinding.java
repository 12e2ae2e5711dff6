/*
 * Binds the call_item layout to a holder of its three text views, the more button, the verify icon
 * and the root ConstraintLayout. The inflate overloads produce a root view and pass it to bind.
 * bind looks each child up by ID in a fixed order, stops at the first one that is absent and
 * throws, naming it. Only when all five are found does it build the holder through the private
 * constructor. The root is exposed twice, as getRoot() and as callItemLayout, and both refer to
 * the same object.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class CallItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView callItemCallStateTextview;

  @NonNull
  public final TextView callItemCallerDisplayTextview;

  @NonNull
  public final TextView callItemCallerNumberDisplayTextview;

  /**
   * Same object as rootView; bind assigns it by casting the root, not by a lookup.
   */
  @NonNull
  public final ConstraintLayout callItemLayout;

  @NonNull
  public final ImageButton callItemMoreButton;

  @NonNull
  public final ImageView verifyIcon;

  private CallItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView callItemCallStateTextview,
      @NonNull TextView callItemCallerDisplayTextview,
      @NonNull TextView callItemCallerNumberDisplayTextview,
      @NonNull ConstraintLayout callItemLayout, @NonNull ImageButton callItemMoreButton,
      @NonNull ImageView verifyIcon) {
    this.rootView = rootView;
    this.callItemCallStateTextview = callItemCallStateTextview;
    this.callItemCallerDisplayTextview = callItemCallerDisplayTextview;
    this.callItemCallerNumberDisplayTextview = callItemCallerNumberDisplayTextview;
    this.callItemLayout = callItemLayout;
    this.callItemMoreButton = callItemMoreButton;
    this.verifyIcon = verifyIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns the item root itself; when
    // attachToParent is true the root is added to parent by hand, which requires parent to be
    // non-null.
    View root = inflater.inflate(R.layout.call_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.call_item_call_state_textview;
      TextView callItemCallStateTextview = ViewBindings.findChildViewById(rootView, id);
      if (callItemCallStateTextview == null) {
        break missingId;
      }

      id = R.id.call_item_caller_display_textview;
      TextView callItemCallerDisplayTextview = ViewBindings.findChildViewById(rootView, id);
      if (callItemCallerDisplayTextview == null) {
        break missingId;
      }

      id = R.id.call_item_caller_number_display_textview;
      TextView callItemCallerNumberDisplayTextview = ViewBindings.findChildViewById(rootView, id);
      if (callItemCallerNumberDisplayTextview == null) {
        break missingId;
      }

      // The root carries this ID, and ViewBindings.findChildViewById skips the view it is called
      // on, so the root is cast instead of looked up; a root that is not a ConstraintLayout fails
      // here with ClassCastException before the last two lookups run.
      ConstraintLayout callItemLayout = (ConstraintLayout) rootView;

      id = R.id.call_item_more_button;
      ImageButton callItemMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (callItemMoreButton == null) {
        break missingId;
      }

      id = R.id.verify_icon;
      ImageView verifyIcon = ViewBindings.findChildViewById(rootView, id);
      if (verifyIcon == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null, so every NonNull field holds a real view
      // from this layout.
      return new CallItemBinding((ConstraintLayout) rootView, callItemCallStateTextview,
          callItemCallerDisplayTextview, callItemCallerNumberDisplayTextview, callItemLayout,
          callItemMoreButton, verifyIcon);
    }
    // The resource name has the full package:type/entry form, so a layout lacking only the icon
    // reports "Missing required view with ID: com.dortevo.xclsoftphone:id/verify_icon".
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is raised as a NullPointerException rather than returned as null, so callers of
    // bind or inflate never receive a partly filled holder.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
