/*
 * Binds the call log fragment's layout the same way as the other bindings here: inflate builds the
 * tree and bind looks up each required child, returning a binding only when all are found.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortevo.xclsoftphone.R;

/**
 * Binds R.layout.fragment_call_log, whose required children are the filter button and the call log
 * RecyclerView.
 */
public final class FragmentCallLogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button callLogFilterButton;

  @NonNull
  public final RecyclerView callLogRecyclerview;

  private FragmentCallLogBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button callLogFilterButton, @NonNull RecyclerView callLogRecyclerview) {
    this.rootView = rootView;
    this.callLogFilterButton = callLogFilterButton;
    this.callLogRecyclerview = callLogRecyclerview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCallLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true; inflating with attach false keeps the
   * layout root as the value handed to bind.
   */
  @NonNull
  public static FragmentCallLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_call_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCallLogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // id is set before each lookup so that a break leaves the missing one in it; if both views are
    // absent, the filter button is the one reported.
    missingId: {
      id = R.id.call_log_filter_button;
      Button callLogFilterButton = ViewBindings.findChildViewById(rootView, id);
      if (callLogFilterButton == null) {
        break missingId;
      }

      id = R.id.call_log_recyclerview;
      RecyclerView callLogRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (callLogRecyclerview == null) {
        break missingId;
      }

      // The root is cast only after both children are found, so a missing child is reported before
      // a wrong root class is noticed.
      return new FragmentCallLogBinding((ConstraintLayout) rootView, callLogFilterButton, callLogRecyclerview);
    }
    // Reached only when a child is absent; the message names the first missing one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
