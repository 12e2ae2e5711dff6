/*
 * Holds typed references to the views of the two-factor layout: a code field, a verify button, a
 * toolbar and three text views. Either inflate method builds the tree from
 * R.layout.fragment_two_factor and passes its root to bind. bind resolves each child by id in a
 * fixed order and creates the binding only if all are found; otherwise it reports the first gap.
 * All references are final, so a new binding is needed for a new view tree.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class FragmentTwoFactorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText codeEdittext;

  @NonNull
  public final TextView codeMessageTextview;

  @NonNull
  public final TextView errorTextview;

  @NonNull
  public final TextView titleTextview;

  @NonNull
  public final Toolbar twoFactorToolbar;

  @NonNull
  public final Button verifyButton;

  private FragmentTwoFactorBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText codeEdittext, @NonNull TextView codeMessageTextview,
      @NonNull TextView errorTextview, @NonNull TextView titleTextview,
      @NonNull Toolbar twoFactorToolbar, @NonNull Button verifyButton) {
    this.rootView = rootView;
    this.codeEdittext = codeEdittext;
    this.codeMessageTextview = codeMessageTextview;
    this.errorTextview = errorTextview;
    this.titleTextview = titleTextview;
    this.twoFactorToolbar = twoFactorToolbar;
    this.verifyButton = verifyButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the root passed to bind, typed through the ConstraintLayout cast there.
    return rootView;
  }

  @NonNull
  public static FragmentTwoFactorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTwoFactorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; addView below attaches when asked, so parent
    // must be non-null in that case.
    View root = inflater.inflate(R.layout.fragment_two_factor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTwoFactorBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.code_edittext;
      // A view with this id but of another class throws ClassCastException here instead of
      // reaching the missing-view error.
      EditText codeEdittext = ViewBindings.findChildViewById(rootView, id);
      if (codeEdittext == null) {
        break missingId;
      }

      id = R.id.code_message_textview;
      TextView codeMessageTextview = ViewBindings.findChildViewById(rootView, id);
      if (codeMessageTextview == null) {
        break missingId;
      }

      id = R.id.error_textview;
      TextView errorTextview = ViewBindings.findChildViewById(rootView, id);
      if (errorTextview == null) {
        break missingId;
      }

      id = R.id.title_textview;
      TextView titleTextview = ViewBindings.findChildViewById(rootView, id);
      if (titleTextview == null) {
        break missingId;
      }

      id = R.id.two_factor_toolbar;
      Toolbar twoFactorToolbar = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorToolbar == null) {
        break missingId;
      }

      id = R.id.verify_button;
      Button verifyButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyButton == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout's root is not a ConstraintLayout,
      // even after every lookup succeeded.
      return new FragmentTwoFactorBinding((ConstraintLayout) rootView, codeEdittext,
          codeMessageTextview, errorTextview, titleTextview, twoFactorToolbar, verifyButton);
    }
    // Lookups stop at the first null, so if error_textview and verify_button are both missing, id
    // holds error_textview and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
