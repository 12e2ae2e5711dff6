/*
 * Binds the caller-id settings layout to typed fields: a toolbar, a message text view, a radio
 * group and two radio buttons under a ConstraintLayout root. inflate produces the tree and passes
 * its root to bind. bind resolves the child ids in order and throws on the first one missing,
 * otherwise it builds the binding. The root is exposed twice, as the private rootView returned by
 * getRoot and as the public callerIdSettingsRootLayout.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class FragmentCallerIdSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView callerIdMessageTextView;

  @NonNull
  public final RadioGroup callerIdRadioGroup;

  /**
   * The same object as rootView. bind assigns the cast root here instead of searching, so this
   * entry can never be the one reported missing.
   */
  @NonNull
  public final ConstraintLayout callerIdSettingsRootLayout;

  @NonNull
  public final Toolbar callerIdSettingsToolbar;

  @NonNull
  public final RadioButton radioButton;

  @NonNull
  public final RadioButton radioButton2;

  private FragmentCallerIdSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView callerIdMessageTextView, @NonNull RadioGroup callerIdRadioGroup,
      @NonNull ConstraintLayout callerIdSettingsRootLayout,
      @NonNull Toolbar callerIdSettingsToolbar, @NonNull RadioButton radioButton,
      @NonNull RadioButton radioButton2) {
    this.rootView = rootView;
    this.callerIdMessageTextView = callerIdMessageTextView;
    this.callerIdRadioGroup = callerIdRadioGroup;
    this.callerIdSettingsRootLayout = callerIdSettingsRootLayout;
    this.callerIdSettingsToolbar = callerIdSettingsToolbar;
    this.radioButton = radioButton;
    this.radioButton2 = radioButton2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCallerIdSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches; addView does it only when attachToParent is true, which requires a
   * non-null parent.
   */
  @NonNull
  public static FragmentCallerIdSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_caller_id_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCallerIdSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Ids are spelled as the layout spells them, camelCase here beside
      // caller_id_settings_toolbar below. Renaming one in the layout means renaming its R.id
      // reference too.
      id = R.id.callerIdMessageTextView;
      TextView callerIdMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (callerIdMessageTextView == null) {
        break missingId;
      }

      id = R.id.callerIdRadioGroup;
      RadioGroup callerIdRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (callerIdRadioGroup == null) {
        break missingId;
      }

      // There is no lookup and id is not updated, so a break cannot come from this step. A root
      // that is not a ConstraintLayout throws ClassCastException here, before the toolbar and
      // radio buttons are searched.
      ConstraintLayout callerIdSettingsRootLayout = (ConstraintLayout) rootView;

      id = R.id.caller_id_settings_toolbar;
      Toolbar callerIdSettingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (callerIdSettingsToolbar == null) {
        break missingId;
      }

      // The radio buttons are resolved by their own ids, independently of the callerIdRadioGroup
      // lookup above.
      id = R.id.radioButton;
      RadioButton radioButton = ViewBindings.findChildViewById(rootView, id);
      if (radioButton == null) {
        break missingId;
      }

      id = R.id.radioButton2;
      RadioButton radioButton2 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton2 == null) {
        break missingId;
      }

      // The repeated root cast cannot fail, since the same cast already succeeded above.
      return new FragmentCallerIdSettingsBinding((ConstraintLayout) rootView,
          callerIdMessageTextView, callerIdRadioGroup, callerIdSettingsRootLayout,
          callerIdSettingsToolbar, radioButton, radioButton2);
    }
    // id still holds the first unresolved id, for example R.id.radioButton2 when only that view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
