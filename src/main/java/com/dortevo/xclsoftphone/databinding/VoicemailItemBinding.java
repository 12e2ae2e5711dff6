/*
 * Holds typed references to the views of one voicemail entry layout. These include caller text
 * views and playback controls: play/stop, a seek bar, a progress time, and buttons for delete,
 * download, save and transcribe. Either inflate method builds the tree from
 * R.layout.voicemail_item and passes its root to bind. bind resolves fifteen children by id in a
 * fixed order and takes the root itself by cast. It creates the binding only when every lookup
 * succeeds and otherwise throws, naming the first absent id. The fields are final and set once per
 * bind, so each inflated entry needs its own binding.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class VoicemailItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView callerIdTextview;

  @NonNull
  public final ImageButton contactLabel;

  @NonNull
  public final TextView fromWhoTextview;

  @NonNull
  public final TextView timeTextview;

  /**
   * This container is found by id like any leaf view. Views inside it are still looked up from
   * rootView, not from this layout.
   */
  @NonNull
  public final ConstraintLayout topVoicemailLayout;

  @NonNull
  public final ImageButton vmDeleteButton;

  @NonNull
  public final ImageButton vmDownloadButton;

  @NonNull
  public final ImageButton vmPlayStopButton;

  @NonNull
  public final TextView vmProgressTimeTextview;

  @NonNull
  public final ImageButton vmSaveButton;

  @NonNull
  public final SeekBar vmSeekbar;

  @NonNull
  public final ImageButton vmTranscribeButton;

  @NonNull
  public final TextView vmTranscribeTextTextview;

  @NonNull
  public final ConstraintLayout voicemailExpandableLayout;

  /**
   * This is the root view itself, the same object getRoot returns.
   */
  @NonNull
  public final ConstraintLayout voicemailItemRootLayout;

  @NonNull
  public final ImageView voicemailStatusImageView;

  private VoicemailItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView callerIdTextview, @NonNull ImageButton contactLabel,
      @NonNull TextView fromWhoTextview, @NonNull TextView timeTextview,
      @NonNull ConstraintLayout topVoicemailLayout, @NonNull ImageButton vmDeleteButton,
      @NonNull ImageButton vmDownloadButton, @NonNull ImageButton vmPlayStopButton,
      @NonNull TextView vmProgressTimeTextview, @NonNull ImageButton vmSaveButton,
      @NonNull SeekBar vmSeekbar, @NonNull ImageButton vmTranscribeButton,
      @NonNull TextView vmTranscribeTextTextview,
      @NonNull ConstraintLayout voicemailExpandableLayout,
      @NonNull ConstraintLayout voicemailItemRootLayout,
      @NonNull ImageView voicemailStatusImageView) {
    // The constructor only stores references. Neither it nor bind changes any view's text,
    // visibility or listeners.
    this.rootView = rootView;
    this.callerIdTextview = callerIdTextview;
    this.contactLabel = contactLabel;
    this.fromWhoTextview = fromWhoTextview;
    this.timeTextview = timeTextview;
    this.topVoicemailLayout = topVoicemailLayout;
    this.vmDeleteButton = vmDeleteButton;
    this.vmDownloadButton = vmDownloadButton;
    this.vmPlayStopButton = vmPlayStopButton;
    this.vmProgressTimeTextview = vmProgressTimeTextview;
    this.vmSaveButton = vmSaveButton;
    this.vmSeekbar = vmSeekbar;
    this.vmTranscribeButton = vmTranscribeButton;
    this.vmTranscribeTextTextview = vmTranscribeTextTextview;
    this.voicemailExpandableLayout = voicemailExpandableLayout;
    this.voicemailItemRootLayout = voicemailItemRootLayout;
    this.voicemailStatusImageView = voicemailStatusImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the root passed to bind, typed through its cast and also held in
    // voicemailItemRootLayout.
    return rootView;
  }

  @NonNull
  public static VoicemailItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoicemailItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives the root the parent's layout params without adding it.
    // addView below attaches only when asked, so parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.voicemail_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoicemailItemBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.caller_id_textview;
      // A view with this id but of another class fails with ClassCastException here, not with the
      // missing-view error.
      TextView callerIdTextview = ViewBindings.findChildViewById(rootView, id);
      if (callerIdTextview == null) {
        break missingId;
      }

      id = R.id.contact_label;
      ImageButton contactLabel = ViewBindings.findChildViewById(rootView, id);
      if (contactLabel == null) {
        break missingId;
      }

      id = R.id.from_who_textview;
      TextView fromWhoTextview = ViewBindings.findChildViewById(rootView, id);
      if (fromWhoTextview == null) {
        break missingId;
      }

      id = R.id.time_textview;
      TextView timeTextview = ViewBindings.findChildViewById(rootView, id);
      if (timeTextview == null) {
        break missingId;
      }

      id = R.id.top_voicemail_layout;
      // Both nested containers, this one and voicemail_expandable_layout, are required. Without
      // them, binding fails even if every control inside them exists elsewhere in the tree.
      ConstraintLayout topVoicemailLayout = ViewBindings.findChildViewById(rootView, id);
      if (topVoicemailLayout == null) {
        break missingId;
      }

      id = R.id.vm_delete_button;
      ImageButton vmDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (vmDeleteButton == null) {
        break missingId;
      }

      id = R.id.vm_download_button;
      ImageButton vmDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (vmDownloadButton == null) {
        break missingId;
      }

      id = R.id.vm_play_stop_button;
      ImageButton vmPlayStopButton = ViewBindings.findChildViewById(rootView, id);
      if (vmPlayStopButton == null) {
        break missingId;
      }

      id = R.id.vm_progress_time_textview;
      TextView vmProgressTimeTextview = ViewBindings.findChildViewById(rootView, id);
      if (vmProgressTimeTextview == null) {
        break missingId;
      }

      id = R.id.vm_save_button;
      ImageButton vmSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (vmSaveButton == null) {
        break missingId;
      }

      id = R.id.vm_seekbar;
      SeekBar vmSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (vmSeekbar == null) {
        break missingId;
      }

      id = R.id.vm_transcribe_button;
      ImageButton vmTranscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (vmTranscribeButton == null) {
        break missingId;
      }

      id = R.id.vm_transcribe_text_textview;
      TextView vmTranscribeTextTextview = ViewBindings.findChildViewById(rootView, id);
      if (vmTranscribeTextTextview == null) {
        break missingId;
      }

      id = R.id.voicemail_expandable_layout;
      ConstraintLayout voicemailExpandableLayout = ViewBindings.findChildViewById(rootView, id);
      if (voicemailExpandableLayout == null) {
        break missingId;
      }

      // This step sets no id, so it is never reported missing. It needs the root to be a
      // ConstraintLayout, or ClassCastException stops binding before voicemail_status_image_view
      // is checked.
      ConstraintLayout voicemailItemRootLayout = (ConstraintLayout) rootView;

      id = R.id.voicemail_status_image_view;
      ImageView voicemailStatusImageView = ViewBindings.findChildViewById(rootView, id);
      if (voicemailStatusImageView == null) {
        break missingId;
      }

      // The arguments must keep the constructor's parameter order. Five ImageButtons, five
      // TextViews and three ConstraintLayouts share types, so a swap would still compile but bind
      // the wrong views.
      return new VoicemailItemBinding((ConstraintLayout) rootView, callerIdTextview, contactLabel,
          fromWhoTextview, timeTextview, topVoicemailLayout, vmDeleteButton, vmDownloadButton,
          vmPlayStopButton, vmProgressTimeTextview, vmSaveButton, vmSeekbar, vmTranscribeButton,
          vmTranscribeTextTextview, voicemailExpandableLayout, voicemailItemRootLayout,
          voicemailStatusImageView);
    }
    // Lookups stop at the first null. If vm_seekbar is missing, the ten lookups before it succeed
    // and id is left at vm_seekbar. vm_transcribe_button and the later ids are never checked, so
    // only the seek bar is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
