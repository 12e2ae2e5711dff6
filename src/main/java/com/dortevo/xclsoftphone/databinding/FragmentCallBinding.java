/*
 * Gives typed, non-null access to the views of the fragment_call layout so callers need no
 * repeated id lookups. The inflate overloads build the view tree from the layout and pass its root
 * to bind. bind looks up each required child by id in a fixed order and either builds the binding
 * from all of them or throws naming the first one absent. The private constructor only stores what
 * bind found, so every instance holds views from one tree under its ConstraintLayout root.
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
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.presentation.ui.widget.SimpleEditText;

/**
 * Each field is final and set once by the private constructor, which only bind calls, so an
 * instance can only come from bind or from the inflate overloads that end in it.
 */
public final class FragmentCallBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind casts the given view to ConstraintLayout only
   * after every child is found, so a root of another class fails there with ClassCastException
   * rather than with the missing-view error.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView agentStatusIcon;

  @NonNull
  public final ImageButton answerButton;

  @NonNull
  public final ImageButton bluetoothButton;

  @NonNull
  public final TextView bluetoothTextview;

  @NonNull
  public final ImageButton callButton;

  /**
   * Guidelines are looked up and required like any other view, so removing one from the layout
   * makes bind throw even though it draws nothing.
   */
  @NonNull
  public final Guideline callButtonsTopGuideline;

  @NonNull
  public final RecyclerView callListRecyclerview;

  /**
   * This is the androidx.appcompat Toolbar, so the layout must declare that class for
   * call_toolbar; a platform Toolbar with the same id would make the assignment in bind throw
   * ClassCastException.
   */
  @NonNull
  public final Toolbar callToolbar;

  @NonNull
  public final TextView callerIdNumberTextview;

  @NonNull
  public final TextView callerIdTextview;

  @NonNull
  public final TextView extensionTextview;

  @NonNull
  public final ImageButton hangupButton;

  @NonNull
  public final ImageButton holdButton;

  @NonNull
  public final TextView holdTextview;

  @NonNull
  public final ImageButton keypadButton;

  @NonNull
  public final TextView keypadTextview;

  @NonNull
  public final Guideline mainLeftGuideline;

  @NonNull
  public final Guideline mainRightGuideline;

  @NonNull
  public final ImageButton muteButton;

  @NonNull
  public final TextView muteTextview;

  /**
   * Typed as the project's own SimpleEditText, so the layout element with phone_edittext must be
   * that class or a subclass of it.
   */
  @NonNull
  public final SimpleEditText phoneEdittext;

  @NonNull
  public final ImageButton resumeButton;

  @NonNull
  public final TextView resumeTextview;

  @NonNull
  public final ImageView signalIcon;

  @NonNull
  public final ImageButton speakerButton;

  @NonNull
  public final TextView speakerTextview;

  @NonNull
  public final Guideline topGuidelineCallList;

  @NonNull
  public final ImageButton transferButton;

  @NonNull
  public final TextView transferTextview;

  @NonNull
  public final ImageButton voicemailButton;

  @NonNull
  public final ImageView voicemailIcon;

  @NonNull
  public final TextView voicemailTextview;

  /**
   * Arguments are positional and many share a type, so swapping two ImageButton or TextView
   * arguments still compiles but binds a field to the wrong view; bind passes them in the same
   * order as the parameters.
   */
  private FragmentCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView agentStatusIcon, @NonNull ImageButton answerButton,
      @NonNull ImageButton bluetoothButton, @NonNull TextView bluetoothTextview,
      @NonNull ImageButton callButton, @NonNull Guideline callButtonsTopGuideline,
      @NonNull RecyclerView callListRecyclerview, @NonNull Toolbar callToolbar,
      @NonNull TextView callerIdNumberTextview, @NonNull TextView callerIdTextview,
      @NonNull TextView extensionTextview, @NonNull ImageButton hangupButton,
      @NonNull ImageButton holdButton, @NonNull TextView holdTextview,
      @NonNull ImageButton keypadButton, @NonNull TextView keypadTextview,
      @NonNull Guideline mainLeftGuideline, @NonNull Guideline mainRightGuideline,
      @NonNull ImageButton muteButton, @NonNull TextView muteTextview,
      @NonNull SimpleEditText phoneEdittext, @NonNull ImageButton resumeButton,
      @NonNull TextView resumeTextview, @NonNull ImageView signalIcon,
      @NonNull ImageButton speakerButton, @NonNull TextView speakerTextview,
      @NonNull Guideline topGuidelineCallList, @NonNull ImageButton transferButton,
      @NonNull TextView transferTextview, @NonNull ImageButton voicemailButton,
      @NonNull ImageView voicemailIcon, @NonNull TextView voicemailTextview) {
    this.rootView = rootView;
    this.agentStatusIcon = agentStatusIcon;
    this.answerButton = answerButton;
    this.bluetoothButton = bluetoothButton;
    this.bluetoothTextview = bluetoothTextview;
    this.callButton = callButton;
    this.callButtonsTopGuideline = callButtonsTopGuideline;
    this.callListRecyclerview = callListRecyclerview;
    this.callToolbar = callToolbar;
    this.callerIdNumberTextview = callerIdNumberTextview;
    this.callerIdTextview = callerIdTextview;
    this.extensionTextview = extensionTextview;
    this.hangupButton = hangupButton;
    this.holdButton = holdButton;
    this.holdTextview = holdTextview;
    this.keypadButton = keypadButton;
    this.keypadTextview = keypadTextview;
    this.mainLeftGuideline = mainLeftGuideline;
    this.mainRightGuideline = mainRightGuideline;
    this.muteButton = muteButton;
    this.muteTextview = muteTextview;
    this.phoneEdittext = phoneEdittext;
    this.resumeButton = resumeButton;
    this.resumeTextview = resumeTextview;
    this.signalIcon = signalIcon;
    this.speakerButton = speakerButton;
    this.speakerTextview = speakerTextview;
    this.topGuidelineCallList = topGuidelineCallList;
    this.transferButton = transferButton;
    this.transferTextview = transferTextview;
    this.voicemailButton = voicemailButton;
    this.voicemailIcon = voicemailIcon;
    this.voicemailTextview = voicemailTextview;
  }

  /**
   * Returns the view passed to bind, typed as ConstraintLayout; after inflate with attachToParent
   * true it is the view that was added to the parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflater has no container to turn the root's layout_ attributes
   * into layout params until some container later adds the root.
   */
  @NonNull
  public static FragmentCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because parent.addView is then called on
   * it; a null parent is only valid with false.
   */
  @NonNull
  public static FragmentCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attaching, because with true the inflater would return
    // the parent instead of the layout root that bind needs; passing parent still lets layout
    // params be generated from it.
    View root = inflater.inflate(R.layout.fragment_call, parent, false);
    if (attachToParent) {
      // Added by hand after inflation so that the local root stays the layout's own root.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree built from this layout, not only one from inflate; findChildViewById
   * searches the descendants of rootView, not rootView itself, and yields null when rootView is
   * not a ViewGroup, so the first check then fails.
   */
  @NonNull
  public static FragmentCallBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // id is assigned before each lookup so that a break leaves it naming the view just missed; the
    // return inside the block is the only normal exit. Order decides what is reported: if both
    // hold_button and mute_button are absent, the break happens at hold_button, the later checks
    // never run, and the error names hold_button.
    missingId: {
      id = R.id.agent_status_icon;
      // The generic return type is inferred from the variable, so a view found under this id but
      // of another class throws ClassCastException here instead of breaking out.
      ImageView agentStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (agentStatusIcon == null) {
        break missingId;
      }

      id = R.id.answer_button;
      ImageButton answerButton = ViewBindings.findChildViewById(rootView, id);
      if (answerButton == null) {
        break missingId;
      }

      id = R.id.bluetooth_button;
      ImageButton bluetoothButton = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothButton == null) {
        break missingId;
      }

      id = R.id.bluetooth_textview;
      TextView bluetoothTextview = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothTextview == null) {
        break missingId;
      }

      id = R.id.call_button;
      ImageButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.call_buttons_top_guideline;
      Guideline callButtonsTopGuideline = ViewBindings.findChildViewById(rootView, id);
      if (callButtonsTopGuideline == null) {
        break missingId;
      }

      id = R.id.call_list_recyclerview;
      RecyclerView callListRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (callListRecyclerview == null) {
        break missingId;
      }

      // Same rule as every lookup: the first null ends the search, so views after this one are
      // never checked once it is missing.
      id = R.id.call_toolbar;
      Toolbar callToolbar = ViewBindings.findChildViewById(rootView, id);
      if (callToolbar == null) {
        break missingId;
      }

      id = R.id.caller_id_number_textview;
      TextView callerIdNumberTextview = ViewBindings.findChildViewById(rootView, id);
      if (callerIdNumberTextview == null) {
        break missingId;
      }

      id = R.id.caller_id_textview;
      TextView callerIdTextview = ViewBindings.findChildViewById(rootView, id);
      if (callerIdTextview == null) {
        break missingId;
      }

      id = R.id.extension_textview;
      TextView extensionTextview = ViewBindings.findChildViewById(rootView, id);
      if (extensionTextview == null) {
        break missingId;
      }

      id = R.id.hangup_button;
      ImageButton hangupButton = ViewBindings.findChildViewById(rootView, id);
      if (hangupButton == null) {
        break missingId;
      }

      id = R.id.hold_button;
      ImageButton holdButton = ViewBindings.findChildViewById(rootView, id);
      if (holdButton == null) {
        break missingId;
      }

      id = R.id.hold_textview;
      TextView holdTextview = ViewBindings.findChildViewById(rootView, id);
      if (holdTextview == null) {
        break missingId;
      }

      id = R.id.keypad_button;
      ImageButton keypadButton = ViewBindings.findChildViewById(rootView, id);
      if (keypadButton == null) {
        break missingId;
      }

      id = R.id.keypad_textview;
      TextView keypadTextview = ViewBindings.findChildViewById(rootView, id);
      if (keypadTextview == null) {
        break missingId;
      }

      id = R.id.main_left_guideline;
      Guideline mainLeftGuideline = ViewBindings.findChildViewById(rootView, id);
      if (mainLeftGuideline == null) {
        break missingId;
      }

      id = R.id.main_right_guideline;
      Guideline mainRightGuideline = ViewBindings.findChildViewById(rootView, id);
      if (mainRightGuideline == null) {
        break missingId;
      }

      id = R.id.mute_button;
      ImageButton muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.mute_textview;
      TextView muteTextview = ViewBindings.findChildViewById(rootView, id);
      if (muteTextview == null) {
        break missingId;
      }

      // Looked up like the rest; an element of another EditText class under this id fails with
      // ClassCastException, not with the missing-view error.
      id = R.id.phone_edittext;
      SimpleEditText phoneEdittext = ViewBindings.findChildViewById(rootView, id);
      if (phoneEdittext == null) {
        break missingId;
      }

      id = R.id.resume_button;
      ImageButton resumeButton = ViewBindings.findChildViewById(rootView, id);
      if (resumeButton == null) {
        break missingId;
      }

      id = R.id.resume_textview;
      TextView resumeTextview = ViewBindings.findChildViewById(rootView, id);
      if (resumeTextview == null) {
        break missingId;
      }

      id = R.id.signal_icon;
      ImageView signalIcon = ViewBindings.findChildViewById(rootView, id);
      if (signalIcon == null) {
        break missingId;
      }

      id = R.id.speaker_button;
      ImageButton speakerButton = ViewBindings.findChildViewById(rootView, id);
      if (speakerButton == null) {
        break missingId;
      }

      id = R.id.speaker_textview;
      TextView speakerTextview = ViewBindings.findChildViewById(rootView, id);
      if (speakerTextview == null) {
        break missingId;
      }

      id = R.id.top_guideline_call_list;
      Guideline topGuidelineCallList = ViewBindings.findChildViewById(rootView, id);
      if (topGuidelineCallList == null) {
        break missingId;
      }

      id = R.id.transfer_button;
      ImageButton transferButton = ViewBindings.findChildViewById(rootView, id);
      if (transferButton == null) {
        break missingId;
      }

      id = R.id.transfer_textview;
      TextView transferTextview = ViewBindings.findChildViewById(rootView, id);
      if (transferTextview == null) {
        break missingId;
      }

      id = R.id.voicemail_button;
      ImageButton voicemailButton = ViewBindings.findChildViewById(rootView, id);
      if (voicemailButton == null) {
        break missingId;
      }

      id = R.id.voicemail_icon;
      ImageView voicemailIcon = ViewBindings.findChildViewById(rootView, id);
      if (voicemailIcon == null) {
        break missingId;
      }

      // Last required child; passing this check means every lookup succeeded and the constructor
      // gets non-null views only.
      id = R.id.voicemail_textview;
      TextView voicemailTextview = ViewBindings.findChildViewById(rootView, id);
      if (voicemailTextview == null) {
        break missingId;
      }

      // rootView is cast here rather than earlier, so a missing child is always reported before a
      // wrong root class is noticed.
      return new FragmentCallBinding((ConstraintLayout) rootView, agentStatusIcon, answerButton,
          bluetoothButton, bluetoothTextview, callButton, callButtonsTopGuideline,
          callListRecyclerview, callToolbar, callerIdNumberTextview, callerIdTextview,
          extensionTextview, hangupButton, holdButton, holdTextview, keypadButton, keypadTextview,
          mainLeftGuideline, mainRightGuideline, muteButton, muteTextview, phoneEdittext,
          resumeButton, resumeTextview, signalIcon, speakerButton, speakerTextview,
          topGuidelineCallList, transferButton, transferTextview, voicemailButton, voicemailIcon,
          voicemailTextview);
    }
    // getResourceName gives the full package:type/entry name, so a missing hold button is reported
    // ending in id/hold_button rather than as a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so inflate and bind need no throws clause and a layout that has lost
    // a required view fails at the first bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
