/*
 * Binds the contacts layout to its two child views, a RecyclerView and an AppCompat SearchView,
 * under a ConstraintLayout root. bind resolves both ids and builds the binding, or throws naming
 * the first id that yielded no view.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class FragmentContactsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView contactListRecyclerview;

  @NonNull
  public final SearchView contactSearchView;

  private FragmentContactsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView contactListRecyclerview, @NonNull SearchView contactSearchView) {
    this.rootView = rootView;
    this.contactListRecyclerview = contactListRecyclerview;
    this.contactSearchView = contactSearchView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params; attaching happens in the next step, and a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The list is looked up first, so when both views are absent the message names
      // contact_list_recyclerview.
      id = R.id.contact_list_recyclerview;
      RecyclerView contactListRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (contactListRecyclerview == null) {
        break missingId;
      }

      // A view with this id must be the androidx.appcompat SearchView. A platform
      // android.widget.SearchView would throw ClassCastException on this assignment.
      id = R.id.contact_search_view;
      SearchView contactSearchView = ViewBindings.findChildViewById(rootView, id);
      if (contactSearchView == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new FragmentContactsBinding((ConstraintLayout) rootView, contactListRecyclerview,
          contactSearchView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
