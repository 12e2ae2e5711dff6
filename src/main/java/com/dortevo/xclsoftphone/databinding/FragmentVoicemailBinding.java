/*
 * Holds typed references to the views of the voicemail screen: a toolbar, a list, two message text
 * views and the root layout. Either inflate method builds the tree from
 * R.layout.fragment_voicemail and passes its root to bind. bind resolves each child by id and
 * builds the binding only if all are present. The voicemailRootLayout field and getRoot refer to
 * the same object.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class FragmentVoicemailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView noVoicemailMessageTextview;

  @NonNull
  public final TextView voicemailMessageTextview;

  @NonNull
  public final RecyclerView voicemailRecyclerview;

  /**
   * This holds the root view itself, as assigned by cast in bind.
   */
  @NonNull
  public final ConstraintLayout voicemailRootLayout;

  @NonNull
  public final Toolbar voicemailToolbar;

  private FragmentVoicemailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView noVoicemailMessageTextview, @NonNull TextView voicemailMessageTextview,
      @NonNull RecyclerView voicemailRecyclerview, @NonNull ConstraintLayout voicemailRootLayout,
      @NonNull Toolbar voicemailToolbar) {
    this.rootView = rootView;
    this.noVoicemailMessageTextview = noVoicemailMessageTextview;
    this.voicemailMessageTextview = voicemailMessageTextview;
    this.voicemailRecyclerview = voicemailRecyclerview;
    this.voicemailRootLayout = voicemailRootLayout;
    this.voicemailToolbar = voicemailToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the root passed to bind, also held in voicemailRootLayout.
    return rootView;
  }

  @NonNull
  public static FragmentVoicemailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVoicemailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; addView below attaches, so parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_voicemail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVoicemailBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.no_voicemail_message_textview;
      TextView noVoicemailMessageTextview = ViewBindings.findChildViewById(rootView, id);
      if (noVoicemailMessageTextview == null) {
        break missingId;
      }

      id = R.id.voicemail_message_textview;
      TextView voicemailMessageTextview = ViewBindings.findChildViewById(rootView, id);
      if (voicemailMessageTextview == null) {
        break missingId;
      }

      id = R.id.voicemail_recyclerview;
      // Only the list's presence is checked here; bind sets no adapter or layout manager on it.
      RecyclerView voicemailRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (voicemailRecyclerview == null) {
        break missingId;
      }

      // This step sets no id, so it is never the reported missing view. It needs the root to be a
      // ConstraintLayout, or ClassCastException stops the lookups before voicemail_toolbar.
      ConstraintLayout voicemailRootLayout = (ConstraintLayout) rootView;

      id = R.id.voicemail_toolbar;
      Toolbar voicemailToolbar = ViewBindings.findChildViewById(rootView, id);
      if (voicemailToolbar == null) {
        break missingId;
      }

      // The root goes in twice, as rootView and as voicemailRootLayout, so both fields hold one
      // object.
      return new FragmentVoicemailBinding((ConstraintLayout) rootView, noVoicemailMessageTextview,
          voicemailMessageTextview, voicemailRecyclerview, voicemailRootLayout, voicemailToolbar);
    }
    // If voicemail_recyclerview is the first null, id is left at that value and voicemail_toolbar
    // is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
