/*
 * Binds the call_log_item layout to a holder of three image buttons, four text views, two nested
 * ConstraintLayouts and the root. Either inflate overload inflates the layout and passes the root
 * to bind. bind searches below the root for all nine IDs in field order, then either constructs
 * the holder or throws, naming the first ID it could not find. The holder keeps no state beyond
 * these final references, so the same views are returned for its whole lifetime.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class CallLogItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton callLogCallButton;

  @NonNull
  public final ImageButton callLogInfoButton;

  /**
   * A nested layout found by ID below the root, distinct from the view returned by getRoot().
   */
  @NonNull
  public final ConstraintLayout callLogTop;

  @NonNull
  public final ImageButton callTypeIcon;

  @NonNull
  public final TextView dateTextview;

  @NonNull
  public final TextView durationTextview;

  /**
   * Also a nested ConstraintLayout found by lookup; each binding searches only inside its own
   * root, so this ID can recur in other item layouts without conflict.
   */
  @NonNull
  public final ConstraintLayout expandableLayout;

  @NonNull
  public final TextView nameTextview;

  @NonNull
  public final TextView numberTextview;

  private CallLogItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton callLogCallButton, @NonNull ImageButton callLogInfoButton,
      @NonNull ConstraintLayout callLogTop, @NonNull ImageButton callTypeIcon,
      @NonNull TextView dateTextview, @NonNull TextView durationTextview,
      @NonNull ConstraintLayout expandableLayout, @NonNull TextView nameTextview,
      @NonNull TextView numberTextview) {
    this.rootView = rootView;
    this.callLogCallButton = callLogCallButton;
    this.callLogInfoButton = callLogInfoButton;
    this.callLogTop = callLogTop;
    this.callTypeIcon = callTypeIcon;
    this.dateTextview = dateTextview;
    this.durationTextview = durationTextview;
    this.expandableLayout = expandableLayout;
    this.nameTextview = nameTextview;
    this.numberTextview = numberTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CallLogItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallLogItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the call returns this layout's root even when a parent is given, so
    // bind always receives the item root, while the parent still supplies layout params;
    // attachToParent true then needs a non-null parent.
    View root = inflater.inflate(R.layout.call_log_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallLogItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      // Lookup order decides the message when several views are absent: if both date_textview and
      // name_textview are missing, the search stops at date_textview and only that ID is reported.
      id = R.id.call_log_call_button;
      ImageButton callLogCallButton = ViewBindings.findChildViewById(rootView, id);
      if (callLogCallButton == null) {
        break missingId;
      }

      id = R.id.call_log_info_button;
      ImageButton callLogInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (callLogInfoButton == null) {
        break missingId;
      }

      id = R.id.call_log_top;
      // The view type is taken from the assignment target, so a view with this ID that is not a
      // ConstraintLayout fails with ClassCastException instead of being reported as missing.
      ConstraintLayout callLogTop = ViewBindings.findChildViewById(rootView, id);
      if (callLogTop == null) {
        break missingId;
      }

      id = R.id.call_type_icon;
      ImageButton callTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (callTypeIcon == null) {
        break missingId;
      }

      id = R.id.date_textview;
      TextView dateTextview = ViewBindings.findChildViewById(rootView, id);
      if (dateTextview == null) {
        break missingId;
      }

      id = R.id.duration_textview;
      TextView durationTextview = ViewBindings.findChildViewById(rootView, id);
      if (durationTextview == null) {
        break missingId;
      }

      id = R.id.expandable_layout;
      ConstraintLayout expandableLayout = ViewBindings.findChildViewById(rootView, id);
      if (expandableLayout == null) {
        break missingId;
      }

      id = R.id.name_textview;
      TextView nameTextview = ViewBindings.findChildViewById(rootView, id);
      if (nameTextview == null) {
        break missingId;
      }

      id = R.id.number_textview;
      TextView numberTextview = ViewBindings.findChildViewById(rootView, id);
      if (numberTextview == null) {
        break missingId;
      }

      return new CallLogItemBinding((ConstraintLayout) rootView, callLogCallButton,
          callLogInfoButton, callLogTop, callTypeIcon, dateTextview, durationTextview,
          expandableLayout, nameTextview, numberTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException with the resource name appended; nothing is constructed on
    // this path.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
