/*
 * Offers the two global navigation actions, to the main screen and to the call screen, by
 * forwarding to NavigationMainDirections; the private constructor means it is never instantiated.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.dortevo.xclsoftphone.NavigationMainDirections;

public class AboutFragmentDirections {
  private AboutFragmentDirections() {
  }

  @NonNull
  public static NavigationMainDirections.ActionGlobalMainFragment actionGlobalMainFragment() {
    return NavigationMainDirections.actionGlobalMainFragment();
  }

  @NonNull
  public static NavDirections actionGlobalCallFragment() {
    return NavigationMainDirections.actionGlobalCallFragment();
  }
}
