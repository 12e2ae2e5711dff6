/*
 * Binds the in-call screen layout to 21 typed child views under a ConstraintLayout root: buttons,
 * icons, text views, a RecyclerView, a plain View and a SimpleEditText. inflate builds the tree
 * and passes its root to bind. bind resolves every id one after another and stops at the first
 * that yields no view. If all are found, it hands them to the private constructor, which only
 * stores them. Otherwise it throws a NullPointerException whose message carries the resource name
 * of that id, so no partly filled binding is ever returned.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.presentation.ui.widget.SimpleEditText;

public final class FragmentCallNewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView agentStatusIcon;

  @NonNull
  public final ImageButton answerButton;

  @NonNull
  public final ImageButton audioButton;

  /**
   * Held as a plain View, so a view of any class carrying this id satisfies the lookup.
   */
  @NonNull
  public final View callBelowGuideline;

  @NonNull
  public final ImageButton callButton;

  @NonNull
  public final RecyclerView callListRecyclerview;

  @NonNull
  public final TextView callTimerTextview;

  @NonNull
  public final TextView callerIdNumberTextview;

  @NonNull
  public final TextView callerIdTextview;

  @NonNull
  public final ImageButton hangupButton;

  @NonNull
  public final ImageButton holdButton;

  @NonNull
  public final ImageButton keypadButton;

  @NonNull
  public final TextView messageTextview;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final ImageButton muteButton;

  /**
   * Typed as SimpleEditText, so a view with this id of another class makes the assignment in bind
   * throw ClassCastException.
   */
  @NonNull
  public final SimpleEditText phoneEdittext;

  @NonNull
  public final ImageButton resumeButton;

  @NonNull
  public final ImageView signalIcon;

  @NonNull
  public final ImageButton silenceButton;

  @NonNull
  public final ImageView verifyIcon;

  @NonNull
  public final ImageButton voicemailButton;

  /**
   * Private and free of lookups: it only copies references, so every instance comes from bind
   * after all 21 views were found.
   */
  private FragmentCallNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView agentStatusIcon, @NonNull ImageButton answerButton,
      @NonNull ImageButton audioButton, @NonNull View callBelowGuideline,
      @NonNull ImageButton callButton, @NonNull RecyclerView callListRecyclerview,
      @NonNull TextView callTimerTextview, @NonNull TextView callerIdNumberTextview,
      @NonNull TextView callerIdTextview, @NonNull ImageButton hangupButton,
      @NonNull ImageButton holdButton, @NonNull ImageButton keypadButton,
      @NonNull TextView messageTextview, @NonNull ImageButton moreButton,
      @NonNull ImageButton muteButton, @NonNull SimpleEditText phoneEdittext,
      @NonNull ImageButton resumeButton, @NonNull ImageView signalIcon,
      @NonNull ImageButton silenceButton, @NonNull ImageView verifyIcon,
      @NonNull ImageButton voicemailButton) {
    this.rootView = rootView;
    this.agentStatusIcon = agentStatusIcon;
    this.answerButton = answerButton;
    this.audioButton = audioButton;
    this.callBelowGuideline = callBelowGuideline;
    this.callButton = callButton;
    this.callListRecyclerview = callListRecyclerview;
    this.callTimerTextview = callTimerTextview;
    this.callerIdNumberTextview = callerIdNumberTextview;
    this.callerIdTextview = callerIdTextview;
    this.hangupButton = hangupButton;
    this.holdButton = holdButton;
    this.keypadButton = keypadButton;
    this.messageTextview = messageTextview;
    this.moreButton = moreButton;
    this.muteButton = muteButton;
    this.phoneEdittext = phoneEdittext;
    this.resumeButton = resumeButton;
    this.signalIcon = signalIcon;
    this.silenceButton = silenceButton;
    this.verifyIcon = verifyIcon;
    this.voicemailButton = voicemailButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching, so the returned root has
   * no container-derived layout params.
   */
  @NonNull
  public static FragmentCallNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating never attaches; addView does that afterwards and only when asked. A true
   * attachToParent with a null parent throws at addView.
   */
  @NonNull
  public static FragmentCallNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_call_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the listed order, so when several views are missing, only the earliest is
   * reported. For example, with both hold_button and mute_button absent, the message names
   * hold_button, because the block is left before mute_button is tried.
   */
  @NonNull
  public static FragmentCallNewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.agent_status_icon;
      ImageView agentStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (agentStatusIcon == null) {
        break missingId;
      }

      id = R.id.answer_button;
      ImageButton answerButton = ViewBindings.findChildViewById(rootView, id);
      if (answerButton == null) {
        break missingId;
      }

      id = R.id.audio_button;
      ImageButton audioButton = ViewBindings.findChildViewById(rootView, id);
      if (audioButton == null) {
        break missingId;
      }

      id = R.id.call_below_guideline;
      // Only a null result ends the block here; because the local is a plain View, no class check
      // applies.
      View callBelowGuideline = ViewBindings.findChildViewById(rootView, id);
      if (callBelowGuideline == null) {
        break missingId;
      }

      id = R.id.call_button;
      ImageButton callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.call_list_recyclerview;
      RecyclerView callListRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (callListRecyclerview == null) {
        break missingId;
      }

      id = R.id.call_timer_textview;
      TextView callTimerTextview = ViewBindings.findChildViewById(rootView, id);
      if (callTimerTextview == null) {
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

      id = R.id.keypad_button;
      ImageButton keypadButton = ViewBindings.findChildViewById(rootView, id);
      if (keypadButton == null) {
        break missingId;
      }

      id = R.id.message_textview;
      TextView messageTextview = ViewBindings.findChildViewById(rootView, id);
      if (messageTextview == null) {
        break missingId;
      }

      id = R.id.more_button;
      ImageButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.mute_button;
      ImageButton muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.phone_edittext;
      // The generic result is cast to SimpleEditText on assignment, so a wrong-class view with
      // this id fails here rather than counting as missing.
      SimpleEditText phoneEdittext = ViewBindings.findChildViewById(rootView, id);
      if (phoneEdittext == null) {
        break missingId;
      }

      id = R.id.resume_button;
      ImageButton resumeButton = ViewBindings.findChildViewById(rootView, id);
      if (resumeButton == null) {
        break missingId;
      }

      id = R.id.signal_icon;
      ImageView signalIcon = ViewBindings.findChildViewById(rootView, id);
      if (signalIcon == null) {
        break missingId;
      }

      id = R.id.silence_button;
      ImageButton silenceButton = ViewBindings.findChildViewById(rootView, id);
      if (silenceButton == null) {
        break missingId;
      }

      id = R.id.verify_icon;
      ImageView verifyIcon = ViewBindings.findChildViewById(rootView, id);
      if (verifyIcon == null) {
        break missingId;
      }

      id = R.id.voicemail_button;
      ImageButton voicemailButton = ViewBindings.findChildViewById(rootView, id);
      if (voicemailButton == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Many are ImageButtons, so
      // swapping two of them still compiles but wires the wrong field. The root cast throws
      // ClassCastException if the layout's root is not a ConstraintLayout.
      return new FragmentCallNewBinding((ConstraintLayout) rootView, agentStatusIcon, answerButton,
          audioButton, callBelowGuideline, callButton, callListRecyclerview, callTimerTextview,
          callerIdNumberTextview, callerIdTextview, hangupButton, holdButton, keypadButton,
          messageTextview, moreButton, muteButton, phoneEdittext, resumeButton, signalIcon,
          silenceButton, verifyIcon, voicemailButton);
    }
    // Reached only via a break. id then holds the first unresolved view's id, and getResourceName
    // renders it as package:type/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
