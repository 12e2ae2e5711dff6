/*
 * Binds the contact_item layout to a holder of four image buttons, three text views, two nested
 * ConstraintLayouts and the root, which is exposed both through getRoot() and as
 * contactItemRootLayout. Either inflate overload inflates the layout and passes its root to bind.
 * bind looks the eight child IDs up one by one, takes the root by cast, and throws a
 * NullPointerException naming the first absent ID. The private constructor runs only after every
 * view has been found, so each public field is a live view from that layout.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

public final class ContactItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton contactCallButton;

  @NonNull
  public final ImageButton contactInfoButton;

  /**
   * Refers to the same view as rootView; no separate lookup is made for it.
   */
  @NonNull
  public final ConstraintLayout contactItemRootLayout;

  /**
   * Declared as an ImageButton, so the view under contact_label must be one, or binding fails with
   * ClassCastException.
   */
  @NonNull
  public final ImageButton contactLabel;

  @NonNull
  public final TextView contactNumberTextview;

  @NonNull
  public final TextView contactNumberTypeTextview;

  @NonNull
  public final TextView displayNameTextview;

  /**
   * Nested layout found by ID below the root; not the same object as contactItemRootLayout.
   */
  @NonNull
  public final ConstraintLayout expandableLayout;

  @NonNull
  public final ImageButton phoneNumberNextButton;

  @NonNull
  public final ConstraintLayout topContactLayout;

  private ContactItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton contactCallButton, @NonNull ImageButton contactInfoButton,
      @NonNull ConstraintLayout contactItemRootLayout, @NonNull ImageButton contactLabel,
      @NonNull TextView contactNumberTextview, @NonNull TextView contactNumberTypeTextview,
      @NonNull TextView displayNameTextview, @NonNull ConstraintLayout expandableLayout,
      @NonNull ImageButton phoneNumberNextButton, @NonNull ConstraintLayout topContactLayout) {
    this.rootView = rootView;
    this.contactCallButton = contactCallButton;
    this.contactInfoButton = contactInfoButton;
    this.contactItemRootLayout = contactItemRootLayout;
    this.contactLabel = contactLabel;
    this.contactNumberTextview = contactNumberTextview;
    this.contactNumberTypeTextview = contactNumberTypeTextview;
    this.displayNameTextview = displayNameTextview;
    this.expandableLayout = expandableLayout;
    this.phoneNumberNextButton = phoneNumberNextButton;
    this.topContactLayout = topContactLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the returned view is the item root; attaching happens
    // afterward only when asked, and then parent must not be null.
    View root = inflater.inflate(R.layout.contact_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactItemBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to report its ID.
    int id;
    missingId: {
      id = R.id.contact_call_button;
      ImageButton contactCallButton = ViewBindings.findChildViewById(rootView, id);
      if (contactCallButton == null) {
        break missingId;
      }

      id = R.id.contact_info_button;
      ImageButton contactInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (contactInfoButton == null) {
        break missingId;
      }

      // The root is taken by cast because ViewBindings.findChildViewById searches only below the
      // view it is given and would not match the root's own ID; the cast runs between lookups, so
      // a root that is not a ConstraintLayout throws before contact_label is checked.
      ConstraintLayout contactItemRootLayout = (ConstraintLayout) rootView;

      id = R.id.contact_label;
      ImageButton contactLabel = ViewBindings.findChildViewById(rootView, id);
      if (contactLabel == null) {
        break missingId;
      }

      id = R.id.contact_number_textview;
      TextView contactNumberTextview = ViewBindings.findChildViewById(rootView, id);
      if (contactNumberTextview == null) {
        break missingId;
      }

      id = R.id.contact_number_type_textview;
      TextView contactNumberTypeTextview = ViewBindings.findChildViewById(rootView, id);
      if (contactNumberTypeTextview == null) {
        break missingId;
      }

      id = R.id.display_name_textview;
      TextView displayNameTextview = ViewBindings.findChildViewById(rootView, id);
      if (displayNameTextview == null) {
        break missingId;
      }

      // Each lookup searches only inside this item's root, so sharing the expandable_layout ID
      // with other layouts causes no clash.
      id = R.id.expandable_layout;
      ConstraintLayout expandableLayout = ViewBindings.findChildViewById(rootView, id);
      if (expandableLayout == null) {
        break missingId;
      }

      id = R.id.phone_number_next_button;
      ImageButton phoneNumberNextButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberNextButton == null) {
        break missingId;
      }

      id = R.id.top_contact_layout;
      ConstraintLayout topContactLayout = ViewBindings.findChildViewById(rootView, id);
      if (topContactLayout == null) {
        break missingId;
      }

      // Argument order must match the constructor parameters; several arguments share a type, so
      // swapping two of them would still compile and bind the wrong view to a field.
      return new ContactItemBinding((ConstraintLayout) rootView, contactCallButton,
          contactInfoButton, contactItemRootLayout, contactLabel, contactNumberTextview,
          contactNumberTypeTextview, displayNameTextview, expandableLayout, phoneNumberNextButton,
          topContactLayout);
    }
    // The message names the first missing view as package:id/entry, for example
    // "com.dortevo.xclsoftphone:id/contact_label".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
