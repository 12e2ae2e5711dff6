/*
 * Exposes two navigation actions for the caller ID settings screen, each forwarding to the
 * matching global action of the main navigation graph; the class cannot be instantiated.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.dortevo.xclsoftphone.NavigationMainDirections;

public class CallerIdSettingsFragmentDirections {
  private CallerIdSettingsFragmentDirections() {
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
