/*
 * Gives typed, non-null access to the switches, text fields, containers and toolbar of the
 * fragment_call_handling layout. inflate builds the tree and hands its root to bind, which checks
 * the required children in a fixed order and either constructs the binding or throws naming the
 * first missing id. The root ConstraintLayout is held twice: privately as rootView for getRoot and
 * publicly as callHandlingRootLayout, both referring to the same object.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.dortevo.xclsoftphone.R;

/**
 * All fields are final and filled once by the private constructor, which only bind calls;
 * instances therefore exist only when every required view was found.
 */
public final class FragmentCallHandlingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwitchMaterial blockAnonymousCallSwitch;

  @NonNull
  public final SwitchMaterial blockCallerIdSwitch;

  @NonNull
  public final LinearLayout blockConfidenceCallsLayout;

  @NonNull
  public final SwitchMaterial blockConfidenceCallsSwitch;

  /**
   * Not looked up by id: bind stores the root view itself here, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout callHandlingRootLayout;

  @NonNull
  public final Toolbar callHandlingToolbar;

  @NonNull
  public final SwitchMaterial captchaSwitch;

  @NonNull
  public final SwitchMaterial disableCallWaitingSwitch;

  @NonNull
  public final LinearLayout disableMusicOnHoldLayout;

  @NonNull
  public final SwitchMaterial disableMusicOnHoldSwitch;

  @NonNull
  public final SwitchMaterial dndSwitch;

  /**
   * Each text field and each switch is its own required lookup; bind checks them separately, so a
   * layout that keeps a switch but drops its field still fails.
   */
  @NonNull
  public final TextInputEditText forwardFailOverCallEditText;

  @NonNull
  public final SwitchMaterial forwardFailOverCallSwitch;

  @NonNull
  public final TextInputEditText forwardIncomingCallEditText;

  @NonNull
  public final SwitchMaterial forwardIncomingCallsSwitch;

  @NonNull
  public final TextInputEditText forwardUnansweredCallEditText;

  @NonNull
  public final SwitchMaterial forwardUnansweredCallSwitch;

  /**
   * Found among the root's descendants like the other children; bind requires it even though no
   * other code shown here uses it.
   */
  @NonNull
  public final ScrollView mainScrollview;

  /**
   * Arguments are positional and most are SwitchMaterial, so swapping two compiles but binds the
   * wrong switch; callHandlingRootLayout receives the same view as rootView.
   */
  private FragmentCallHandlingBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchMaterial blockAnonymousCallSwitch,
      @NonNull SwitchMaterial blockCallerIdSwitch,
      @NonNull LinearLayout blockConfidenceCallsLayout,
      @NonNull SwitchMaterial blockConfidenceCallsSwitch,
      @NonNull ConstraintLayout callHandlingRootLayout, @NonNull Toolbar callHandlingToolbar,
      @NonNull SwitchMaterial captchaSwitch, @NonNull SwitchMaterial disableCallWaitingSwitch,
      @NonNull LinearLayout disableMusicOnHoldLayout,
      @NonNull SwitchMaterial disableMusicOnHoldSwitch, @NonNull SwitchMaterial dndSwitch,
      @NonNull TextInputEditText forwardFailOverCallEditText,
      @NonNull SwitchMaterial forwardFailOverCallSwitch,
      @NonNull TextInputEditText forwardIncomingCallEditText,
      @NonNull SwitchMaterial forwardIncomingCallsSwitch,
      @NonNull TextInputEditText forwardUnansweredCallEditText,
      @NonNull SwitchMaterial forwardUnansweredCallSwitch, @NonNull ScrollView mainScrollview) {
    this.rootView = rootView;
    this.blockAnonymousCallSwitch = blockAnonymousCallSwitch;
    this.blockCallerIdSwitch = blockCallerIdSwitch;
    this.blockConfidenceCallsLayout = blockConfidenceCallsLayout;
    this.blockConfidenceCallsSwitch = blockConfidenceCallsSwitch;
    this.callHandlingRootLayout = callHandlingRootLayout;
    this.callHandlingToolbar = callHandlingToolbar;
    this.captchaSwitch = captchaSwitch;
    this.disableCallWaitingSwitch = disableCallWaitingSwitch;
    this.disableMusicOnHoldLayout = disableMusicOnHoldLayout;
    this.disableMusicOnHoldSwitch = disableMusicOnHoldSwitch;
    this.dndSwitch = dndSwitch;
    this.forwardFailOverCallEditText = forwardFailOverCallEditText;
    this.forwardFailOverCallSwitch = forwardFailOverCallSwitch;
    this.forwardIncomingCallEditText = forwardIncomingCallEditText;
    this.forwardIncomingCallsSwitch = forwardIncomingCallsSwitch;
    this.forwardUnansweredCallEditText = forwardUnansweredCallEditText;
    this.forwardUnansweredCallSwitch = forwardUnansweredCallSwitch;
    this.mainScrollview = mainScrollview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same object as callHandlingRootLayout.
    return rootView;
  }

  @NonNull
  public static FragmentCallHandlingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root gets layout params only when some container
    // later adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCallHandlingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the returned view is the layout root, which bind needs;
    // passing parent still lets layout params be generated from it.
    View root = inflater.inflate(R.layout.fragment_call_handling, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findChildViewById searches only the descendants of rootView, not rootView itself, and returns
   * null when rootView is not a ViewGroup.
   */
  @NonNull
  public static FragmentCallHandlingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // id is set before each lookup so a break leaves it naming the view just missed; with several
    // views absent only the first in this order is reported.
    missingId: {
      id = R.id.blockAnonymousCallSwitch;
      // The generic return type is inferred from the variable, so a view of another class under
      // this id throws ClassCastException here instead of breaking out.
      SwitchMaterial blockAnonymousCallSwitch = ViewBindings.findChildViewById(rootView, id);
      if (blockAnonymousCallSwitch == null) {
        break missingId;
      }

      id = R.id.blockCallerIdSwitch;
      SwitchMaterial blockCallerIdSwitch = ViewBindings.findChildViewById(rootView, id);
      if (blockCallerIdSwitch == null) {
        break missingId;
      }

      id = R.id.blockConfidenceCallsLayout;
      LinearLayout blockConfidenceCallsLayout = ViewBindings.findChildViewById(rootView, id);
      if (blockConfidenceCallsLayout == null) {
        break missingId;
      }

      id = R.id.blockConfidenceCallsSwitch;
      SwitchMaterial blockConfidenceCallsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (blockConfidenceCallsSwitch == null) {
        break missingId;
      }

      // The root is taken directly because a descendant search cannot return it. This cast runs
      // before the remaining lookups, so a root that is not a ConstraintLayout throws
      // ClassCastException here even when later children such as the toolbar are also missing.
      ConstraintLayout callHandlingRootLayout = (ConstraintLayout) rootView;

      id = R.id.call_handling_toolbar;
      Toolbar callHandlingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (callHandlingToolbar == null) {
        break missingId;
      }

      id = R.id.captchaSwitch;
      SwitchMaterial captchaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (captchaSwitch == null) {
        break missingId;
      }

      id = R.id.disableCallWaitingSwitch;
      SwitchMaterial disableCallWaitingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (disableCallWaitingSwitch == null) {
        break missingId;
      }

      id = R.id.disableMusicOnHoldLayout;
      LinearLayout disableMusicOnHoldLayout = ViewBindings.findChildViewById(rootView, id);
      if (disableMusicOnHoldLayout == null) {
        break missingId;
      }

      id = R.id.disableMusicOnHoldSwitch;
      SwitchMaterial disableMusicOnHoldSwitch = ViewBindings.findChildViewById(rootView, id);
      if (disableMusicOnHoldSwitch == null) {
        break missingId;
      }

      id = R.id.dndSwitch;
      SwitchMaterial dndSwitch = ViewBindings.findChildViewById(rootView, id);
      if (dndSwitch == null) {
        break missingId;
      }

      id = R.id.forwardFailOverCallEditText;
      TextInputEditText forwardFailOverCallEditText = ViewBindings.findChildViewById(rootView, id);
      if (forwardFailOverCallEditText == null) {
        break missingId;
      }

      id = R.id.forwardFailOverCallSwitch;
      SwitchMaterial forwardFailOverCallSwitch = ViewBindings.findChildViewById(rootView, id);
      if (forwardFailOverCallSwitch == null) {
        break missingId;
      }

      id = R.id.forwardIncomingCallEditText;
      TextInputEditText forwardIncomingCallEditText = ViewBindings.findChildViewById(rootView, id);
      if (forwardIncomingCallEditText == null) {
        break missingId;
      }

      id = R.id.forwardIncomingCallsSwitch;
      SwitchMaterial forwardIncomingCallsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (forwardIncomingCallsSwitch == null) {
        break missingId;
      }

      id = R.id.forwardUnansweredCallEditText;
      TextInputEditText forwardUnansweredCallEditText = ViewBindings.findChildViewById(rootView, id);
      if (forwardUnansweredCallEditText == null) {
        break missingId;
      }

      id = R.id.forwardUnansweredCallSwitch;
      SwitchMaterial forwardUnansweredCallSwitch = ViewBindings.findChildViewById(rootView, id);
      if (forwardUnansweredCallSwitch == null) {
        break missingId;
      }

      // Last required child; reaching past it means every lookup found its view.
      id = R.id.main_scrollview;
      ScrollView mainScrollview = ViewBindings.findChildViewById(rootView, id);
      if (mainScrollview == null) {
        break missingId;
      }

      // This second cast of rootView yields the same object already held in
      // callHandlingRootLayout, so it cannot fail once the earlier cast succeeded.
      return new FragmentCallHandlingBinding((ConstraintLayout) rootView, blockAnonymousCallSwitch,
          blockCallerIdSwitch, blockConfidenceCallsLayout, blockConfidenceCallsSwitch,
          callHandlingRootLayout, callHandlingToolbar, captchaSwitch, disableCallWaitingSwitch,
          disableMusicOnHoldLayout, disableMusicOnHoldSwitch, dndSwitch,
          forwardFailOverCallEditText, forwardFailOverCallSwitch, forwardIncomingCallEditText,
          forwardIncomingCallsSwitch, forwardUnansweredCallEditText, forwardUnansweredCallSwitch,
          mainScrollview);
    }
    // getResourceName gives the full package:type/entry name, so a missing toolbar is reported
    // ending in id/call_handling_toolbar rather than as a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need no throws clause; a layout missing any required view fails at
    // bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
