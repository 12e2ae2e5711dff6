/*
 * Holds typed references to the views of the login layout, so callers can reach them without
 * repeated id lookups. Either inflate method builds the tree from R.layout.fragment_login and
 * passes its root to bind. bind can also take a root that was inflated elsewhere. It resolves each
 * required child by id and hands them all to the private constructor, or throws if one is absent.
 * Every reference is final and set once.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText domainEdittext;

  @NonNull
  public final TextView errorMessageTextview;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final Toolbar loginToolbar;

  @NonNull
  public final EditText passwordEdittext;

  @NonNull
  public final EditText useridEdittext;

  private FragmentLoginBinding(@NonNull ConstraintLayout rootView, @NonNull EditText domainEdittext,
      @NonNull TextView errorMessageTextview, @NonNull ProgressBar loadingProgressBar,
      @NonNull Button loginButton, @NonNull Toolbar loginToolbar,
      @NonNull EditText passwordEdittext, @NonNull EditText useridEdittext) {
    this.rootView = rootView;
    this.domainEdittext = domainEdittext;
    this.errorMessageTextview = errorMessageTextview;
    this.loadingProgressBar = loadingProgressBar;
    this.loginButton = loginButton;
    this.loginToolbar = loginToolbar;
    this.passwordEdittext = passwordEdittext;
    this.useridEdittext = useridEdittext;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This is the same object bind received, typed as ConstraintLayout through the cast in bind.
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets it supply layout params while the root stays detached. The
    // addView below does the attaching instead, so parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.domain_edittext;
      // A view with this id but of another class fails here with ClassCastException, not with the
      // missing-view error below.
      EditText domainEdittext = ViewBindings.findChildViewById(rootView, id);
      if (domainEdittext == null) {
        break missingId;
      }

      id = R.id.error_message_textview;
      TextView errorMessageTextview = ViewBindings.findChildViewById(rootView, id);
      if (errorMessageTextview == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.login_toolbar;
      Toolbar loginToolbar = ViewBindings.findChildViewById(rootView, id);
      if (loginToolbar == null) {
        break missingId;
      }

      id = R.id.password_edittext;
      EditText passwordEdittext = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdittext == null) {
        break missingId;
      }

      id = R.id.userid_edittext;
      EditText useridEdittext = ViewBindings.findChildViewById(rootView, id);
      if (useridEdittext == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException even when every child was found.
      return new FragmentLoginBinding((ConstraintLayout) rootView, domainEdittext,
          errorMessageTextview, loadingProgressBar, loginButton, loginToolbar, passwordEdittext,
          useridEdittext);
    }
    // id still holds the last id tried, so the message names the first missing view in lookup
    // order. If domain_edittext and password_edittext are both absent, it names domain_edittext,
    // in the form package:id/domain_edittext.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
