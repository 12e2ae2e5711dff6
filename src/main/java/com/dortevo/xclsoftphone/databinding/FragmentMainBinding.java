/*
 * Holds typed references to the views of the main layout, which has a toolbar, a tab bar, a pager,
 * two guidelines and a button. Either inflate method builds the tree from R.layout.fragment_main
 * and passes its root to bind. bind checks each required child by id in a fixed order and builds
 * the binding only if all are present. The constraintLayout field and getRoot refer to the same
 * root object.
 */
package com.dortevo.xclsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.dortevo.xclsoftphone.R;

public final class FragmentMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button backToCallButton;

  /**
   * This is the root view itself, not a nested layout; see the cast in bind.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final Guideline mainLeftGuideline;

  @NonNull
  public final Guideline mainRightGuideline;

  @NonNull
  public final TabLayout mainTablayout;

  @NonNull
  public final Toolbar mainToolbar;

  @NonNull
  public final ViewPager2 mainViewpager;

  private FragmentMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button backToCallButton, @NonNull ConstraintLayout constraintLayout,
      @NonNull Guideline mainLeftGuideline, @NonNull Guideline mainRightGuideline,
      @NonNull TabLayout mainTablayout, @NonNull Toolbar mainToolbar,
      @NonNull ViewPager2 mainViewpager) {
    this.rootView = rootView;
    this.backToCallButton = backToCallButton;
    this.constraintLayout = constraintLayout;
    this.mainLeftGuideline = mainLeftGuideline;
    this.mainRightGuideline = mainRightGuideline;
    this.mainTablayout = mainTablayout;
    this.mainToolbar = mainToolbar;
    this.mainViewpager = mainViewpager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // This returns the root passed to bind, which is also the object held in constraintLayout.
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done by addView below, so parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.back_to_call_button;
      Button backToCallButton = ViewBindings.findChildViewById(rootView, id);
      if (backToCallButton == null) {
        break missingId;
      }

      // No id is set for this step, so it can never be the reported missing view. It needs the
      // root to be a ConstraintLayout, or it throws ClassCastException before the remaining
      // lookups run.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.main_left_guideline;
      // Guidelines are views in the tree, so a layout without this guideline fails binding like
      // any other missing child.
      Guideline mainLeftGuideline = ViewBindings.findChildViewById(rootView, id);
      if (mainLeftGuideline == null) {
        break missingId;
      }

      id = R.id.main_right_guideline;
      Guideline mainRightGuideline = ViewBindings.findChildViewById(rootView, id);
      if (mainRightGuideline == null) {
        break missingId;
      }

      id = R.id.main_tablayout;
      TabLayout mainTablayout = ViewBindings.findChildViewById(rootView, id);
      if (mainTablayout == null) {
        break missingId;
      }

      id = R.id.main_toolbar;
      Toolbar mainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbar == null) {
        break missingId;
      }

      id = R.id.main_viewpager;
      ViewPager2 mainViewpager = ViewBindings.findChildViewById(rootView, id);
      if (mainViewpager == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as constraintLayout, so both fields
      // hold one object.
      return new FragmentMainBinding((ConstraintLayout) rootView, backToCallButton, constraintLayout,
          mainLeftGuideline, mainRightGuideline, mainTablayout, mainToolbar, mainViewpager);
    }
    // If back_to_call_button is found but main_tablayout is missing, id is main_tablayout here and
    // later ids are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
