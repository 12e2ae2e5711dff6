/*
 * Binds the fragment_about layout to a holder of its root ConstraintLayout, a Toolbar and three
 * TextViews. Both inflate overloads inflate the layout without attaching it during inflation and
 * pass the root to bind. bind resolves the four children in order and throws a
 * NullPointerException naming the first absent one. Holders are created only by bind, through the
 * private constructor.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class FragmentAboutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as the androidx appcompat Toolbar, so a platform android.widget.Toolbar under this ID
   * would fail with ClassCastException during bind.
   */
  @NonNull
  public final Toolbar aboutToolbar;

  @NonNull
  public final TextView accountTextview;

  @NonNull
  public final TextView appNameTextview;

  @NonNull
  public final TextView versionTextview;

  private FragmentAboutBinding(@NonNull ConstraintLayout rootView, @NonNull Toolbar aboutToolbar,
      @NonNull TextView accountTextview, @NonNull TextView appNameTextview,
      @NonNull TextView versionTextview) {
    this.rootView = rootView;
    this.aboutToolbar = aboutToolbar;
    this.accountTextview = accountTextview;
    this.appNameTextview = appNameTextview;
    this.versionTextview = versionTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the layout root comes back for bind; when attachToParent
    // is true the root is added to parent by hand, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.about_toolbar;
      Toolbar aboutToolbar = ViewBindings.findChildViewById(rootView, id);
      if (aboutToolbar == null) {
        break missingId;
      }

      id = R.id.account_textview;
      TextView accountTextview = ViewBindings.findChildViewById(rootView, id);
      if (accountTextview == null) {
        break missingId;
      }

      id = R.id.app_name_textview;
      TextView appNameTextview = ViewBindings.findChildViewById(rootView, id);
      if (appNameTextview == null) {
        break missingId;
      }

      id = R.id.version_textview;
      TextView versionTextview = ViewBindings.findChildViewById(rootView, id);
      if (versionTextview == null) {
        break missingId;
      }

      // The root cast comes last, after the four lookups, so a missing child is reported before a
      // wrong root type would be.
      return new FragmentAboutBinding((ConstraintLayout) rootView, aboutToolbar, accountTextview,
          appNameTextview, versionTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
