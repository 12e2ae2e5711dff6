/*
 * Binds the contact_header_item layout to a holder of its root ConstraintLayout and one TextView.
 * Inflating goes through bind, which requires the TextView to exist under the root and otherwise
 * throws a NullPointerException naming its ID.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class ContactHeaderItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView contactHeaderTextview;

  private ContactHeaderItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView contactHeaderTextview) {
    this.rootView = rootView;
    this.contactHeaderTextview = contactHeaderTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactHeaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactHeaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false the inflater returns the header root itself, which bind needs;
    // attachToParent true adds it to parent afterward and so requires a non-null parent.
    View root = inflater.inflate(R.layout.contact_header_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactHeaderItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.contact_header_textview;
      TextView contactHeaderTextview = ViewBindings.findChildViewById(rootView, id);
      if (contactHeaderTextview == null) {
        break missingId;
      }

      // The root is not type-checked until this cast, so a root of another type throws
      // ClassCastException only after the lookup has succeeded.
      return new ContactHeaderItemBinding((ConstraintLayout) rootView, contactHeaderTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
