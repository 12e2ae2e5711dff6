/*
 * Binds the dialer layout to seven typed child views under a ConstraintLayout root: an agent
 * status icon, call, keypad and voicemail buttons, the SimpleEditText for the number, and a
 * voicemail icon and text. inflate builds the tree and hands the root to bind. bind resolves each
 * id in a fixed order and throws on the first one with no view. Only when all seven are found does
 * the private constructor store them.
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
import com.dortevo.xclsoftphone.presentation.ui.widget.SimpleEditText;

public final class FragmentDialerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView agentStatusIcon;

  @NonNull
  public final ImageButton callButton;

  @NonNull
  public final ImageButton keypadButton;

  /**
   * Typed as SimpleEditText, so a view with this id of another class fails with ClassCastException
   * in bind.
   */
  @NonNull
  public final SimpleEditText phoneEdittext;

  @NonNull
  public final ImageButton voicemailButton;

  @NonNull
  public final ImageView voicemailIcon;

  @NonNull
  public final TextView voicemailTextview;

  /**
   * Only bind calls this, after every lookup has succeeded, so each stored field is non-null.
   */
  private FragmentDialerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView agentStatusIcon, @NonNull ImageButton callButton,
      @NonNull ImageButton keypadButton, @NonNull SimpleEditText phoneEdittext,
      @NonNull ImageButton voicemailButton, @NonNull ImageView voicemailIcon,
      @NonNull TextView voicemailTextview) {
    this.rootView = rootView;
    this.agentStatusIcon = agentStatusIcon;
    this.callButton = callButton;
    this.keypadButton = keypadButton;
    this.phoneEdittext = phoneEdittext;
    this.voicemailButton = voicemailButton;
    this.voicemailIcon = voicemailIcon;
    this.voicemailTextview = voicemailTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is built with the parent's layout params but not attached by the inflater. addView
   * attaches it only when attachToParent is true, and then parent must not be null.
   */
  @NonNull
  public static FragmentDialerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_dialer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups follow the order below, so with several views missing, the earliest wins. For example,
   * if call_button and voicemail_icon are both absent, the message reports call_button.
   */
  @NonNull
  public static FragmentDialerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.agent_status_icon;
      ImageView agentStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (agentStatusIcon == null) {
        break missingId;
      }

      id = R.id.call_button;
      ImageButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.keypad_button;
      ImageButton keypadButton = ViewBindings.findChildViewById(rootView, id);
      if (keypadButton == null) {
        break missingId;
      }

      id = R.id.phone_edittext;
      // The cast to SimpleEditText happens on this assignment, so a wrong-class view here throws
      // rather than being reported missing.
      SimpleEditText phoneEdittext = ViewBindings.findChildViewById(rootView, id);
      if (phoneEdittext == null) {
        break missingId;
      }

      id = R.id.voicemail_button;
      ImageButton voicemailButton = ViewBindings.findChildViewById(rootView, id);
      if (voicemailButton == null) {
        break missingId;
      }

      // The voicemail icon and text are resolved separately from voicemail_button, and each is
      // required.
      id = R.id.voicemail_icon;
      ImageView voicemailIcon = ViewBindings.findChildViewById(rootView, id);
      if (voicemailIcon == null) {
        break missingId;
      }

      id = R.id.voicemail_textview;
      TextView voicemailTextview = ViewBindings.findChildViewById(rootView, id);
      if (voicemailTextview == null) {
        break missingId;
      }

      // Three ImageButton arguments sit side by side, so swapping two still compiles but wires the
      // wrong field. A root that is not a ConstraintLayout throws ClassCastException here.
      return new FragmentDialerBinding((ConstraintLayout) rootView, agentStatusIcon, callButton,
          keypadButton, phoneEdittext, voicemailButton, voicemailIcon, voicemailTextview);
    }
    // id holds the failed lookup's id and is rendered as its package:type/name resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
