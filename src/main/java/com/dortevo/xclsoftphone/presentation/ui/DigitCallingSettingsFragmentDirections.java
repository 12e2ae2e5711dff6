/*
 * Static factories for two global navigation actions, one to the main fragment and one to the call
 * fragment. Both delegate to NavigationMainDirections. The private constructor prevents instances.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.dortevo.xclsoftphone.NavigationMainDirections;

public class DigitCallingSettingsFragmentDirections {
  private DigitCallingSettingsFragmentDirections() {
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
