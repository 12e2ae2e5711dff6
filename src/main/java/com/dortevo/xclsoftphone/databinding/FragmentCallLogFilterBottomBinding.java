/*
 * Binds the call-log filter layout to typed fields: a ConstraintLayout root holding five buttons.
 * The inflate overloads build the view tree from the layout resource and hand its root to bind.
 * bind looks up each button by id in a fixed order. It then either builds the binding or throws,
 * naming the first id it could not find. All fields are final and set once in the private
 * constructor, so a binding exists only when every button was found.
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

public final class FragmentCallLogFilterBottomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button allCallsButton;

  @NonNull
  public final Button incomingCallsButton;

  @NonNull
  public final Button missedCallsButton;

  @NonNull
  public final Button outgoingCallsButton;

  @NonNull
  public final Button sipCallsButton;

  private FragmentCallLogFilterBottomBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button allCallsButton, @NonNull Button incomingCallsButton,
      @NonNull Button missedCallsButton, @NonNull Button outgoingCallsButton,
      @NonNull Button sipCallsButton) {
    this.rootView = rootView;
    this.allCallsButton = allCallsButton;
    this.incomingCallsButton = incomingCallsButton;
    this.missedCallsButton = missedCallsButton;
    this.outgoingCallsButton = outgoingCallsButton;
    this.sipCallsButton = sipCallsButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays
   * detached.
   */
  @NonNull
  public static FragmentCallLogFilterBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so the root's layout params are built for it;
   * attaching is a separate step below. When attachToParent is true, parent must be non-null,
   * because addView is called on it directly.
   */
  @NonNull
  public static FragmentCallLogFilterBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_call_log_filter_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Found buttons are held in locals and reach the constructor only after the last lookup
   * succeeds.
   */
  @NonNull
  public static FragmentCallLogFilterBottomBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each lookup so that after a break it still names the view that failed.
      // For example, if incoming_calls_button is absent, id stays at R.id.incoming_calls_button
      // and the message reports that name.
      id = R.id.all_calls_button;
      Button allCallsButton = ViewBindings.findChildViewById(rootView, id);
      if (allCallsButton == null) {
        break missingId;
      }

      id = R.id.incoming_calls_button;
      Button incomingCallsButton = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallsButton == null) {
        break missingId;
      }

      id = R.id.missed_calls_button;
      Button missedCallsButton = ViewBindings.findChildViewById(rootView, id);
      if (missedCallsButton == null) {
        break missingId;
      }

      id = R.id.outgoing_calls_button;
      Button outgoingCallsButton = ViewBindings.findChildViewById(rootView, id);
      if (outgoingCallsButton == null) {
        break missingId;
      }

      id = R.id.sip_calls_button;
      Button sipCallsButton = ViewBindings.findChildViewById(rootView, id);
      if (sipCallsButton == null) {
        break missingId;
      }

      // If the layout's root is not a ConstraintLayout, this cast throws ClassCastException
      // instead of the missing-view error.
      return new FragmentCallLogFilterBottomBinding((ConstraintLayout) rootView, allCallsButton,
          incomingCallsButton, missedCallsButton, outgoingCallsButton, sipCallsButton);
    }
    // getResourceName turns the integer id into its package:type/name form, so the exception text
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
