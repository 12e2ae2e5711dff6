/*
 * Binds the fragment_active_call_actions_bottom layout to a holder of its root ConstraintLayout
 * and three Buttons. The inflate overloads produce the root and delegate to bind. bind finds
 * assisted_transfer_button, blind_transfer_button and complete_transfer_button in that order and
 * throws a NullPointerException naming the first one absent. The holder is built only when all
 * three exist.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class FragmentActiveCallActionsBottomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button assistedTransferButton;

  @NonNull
  public final Button blindTransferButton;

  @NonNull
  public final Button completeTransferButton;

  private FragmentActiveCallActionsBottomBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button assistedTransferButton, @NonNull Button blindTransferButton,
      @NonNull Button completeTransferButton) {
    this.rootView = rootView;
    this.assistedTransferButton = assistedTransferButton;
    this.blindTransferButton = blindTransferButton;
    this.completeTransferButton = completeTransferButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentActiveCallActionsBottomBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root receives no layout params from a container and is left
    // unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActiveCallActionsBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns this layout's root for bind; attachToParent
    // true adds it afterward and assumes parent is not null.
    View root = inflater.inflate(R.layout.fragment_active_call_actions_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentActiveCallActionsBottomBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.assisted_transfer_button;
      Button assistedTransferButton = ViewBindings.findChildViewById(rootView, id);
      if (assistedTransferButton == null) {
        break missingId;
      }

      // Reached only if assisted_transfer_button was found; when both of the first two buttons are
      // missing, only assisted_transfer_button appears in the message.
      id = R.id.blind_transfer_button;
      Button blindTransferButton = ViewBindings.findChildViewById(rootView, id);
      if (blindTransferButton == null) {
        break missingId;
      }

      id = R.id.complete_transfer_button;
      Button completeTransferButton = ViewBindings.findChildViewById(rootView, id);
      if (completeTransferButton == null) {
        break missingId;
      }

      return new FragmentActiveCallActionsBottomBinding((ConstraintLayout) rootView,
          assistedTransferButton, blindTransferButton, completeTransferButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
