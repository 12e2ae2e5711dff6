/*
 * Binds the digit-calling settings layout to typed fields under a ConstraintLayout root: an
 * area-code EditText, two text views and a toolbar. inflate produces the tree and passes the root
 * to bind. bind resolves the child ids in order and throws on the first that yields no view,
 * otherwise it builds the binding. The root is exposed both through getRoot and as the public
 * digitCallingSettingsRootLayout, which is the same object.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class FragmentDigitCallingSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as EditText, so any EditText subclass with this id satisfies the assignment in bind.
   */
  @NonNull
  public final EditText areaCodeEditTextNumber;

  @NonNull
  public final TextView areaCodeTextView;

  @NonNull
  public final TextView digitCallingMessageTextView;

  /**
   * The same object as rootView. bind fills it with the cast root rather than a lookup, so it can
   * never be the missing view.
   */
  @NonNull
  public final ConstraintLayout digitCallingSettingsRootLayout;

  @NonNull
  public final Toolbar digitCallingSettingsToolbar;

  private FragmentDigitCallingSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText areaCodeEditTextNumber, @NonNull TextView areaCodeTextView,
      @NonNull TextView digitCallingMessageTextView,
      @NonNull ConstraintLayout digitCallingSettingsRootLayout,
      @NonNull Toolbar digitCallingSettingsToolbar) {
    this.rootView = rootView;
    this.areaCodeEditTextNumber = areaCodeEditTextNumber;
    this.areaCodeTextView = areaCodeTextView;
    this.digitCallingMessageTextView = digitCallingMessageTextView;
    this.digitCallingSettingsRootLayout = digitCallingSettingsRootLayout;
    this.digitCallingSettingsToolbar = digitCallingSettingsToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDigitCallingSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent, because addView is called on it after
   * inflation.
   */
  @NonNull
  public static FragmentDigitCallingSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_digit_calling_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If several views are missing, the one earliest in the order below is reported. For example,
   * with areaCodeTextView and the toolbar both absent, the message names areaCodeTextView.
   */
  @NonNull
  public static FragmentDigitCallingSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Ids keep the layout's own spelling, camelCase here and snake_case for the toolbar, and
      // must match it exactly.
      id = R.id.areaCodeEditTextNumber;
      EditText areaCodeEditTextNumber = ViewBindings.findChildViewById(rootView, id);
      if (areaCodeEditTextNumber == null) {
        break missingId;
      }

      id = R.id.areaCodeTextView;
      TextView areaCodeTextView = ViewBindings.findChildViewById(rootView, id);
      if (areaCodeTextView == null) {
        break missingId;
      }

      id = R.id.digitCallingMessageTextView;
      TextView digitCallingMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (digitCallingMessageTextView == null) {
        break missingId;
      }

      // There is no lookup and id is not changed here. A root that is not a ConstraintLayout
      // throws ClassCastException before the toolbar is searched.
      ConstraintLayout digitCallingSettingsRootLayout = (ConstraintLayout) rootView;

      id = R.id.digit_calling_settings_toolbar;
      Toolbar digitCallingSettingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (digitCallingSettingsToolbar == null) {
        break missingId;
      }

      // The second cast of the root cannot fail, since the cast above already succeeded.
      return new FragmentDigitCallingSettingsBinding((ConstraintLayout) rootView,
          areaCodeEditTextNumber, areaCodeTextView, digitCallingMessageTextView,
          digitCallingSettingsRootLayout, digitCallingSettingsToolbar);
    }
    // Reached only after a break, with id still set to the first unresolved view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
