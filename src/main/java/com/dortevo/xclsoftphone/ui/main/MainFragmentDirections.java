/*
 * Supplies the navigation actions that lead away from the main fragment. Each is a NavDirections
 * holding one action id from R.id and no arguments. The two global actions delegate to
 * NavigationMainDirections instead of naming an id here. actionGlobalMainFragment keeps that
 * class's own ActionGlobalMainFragment type as its return type rather than plain NavDirections.
 */
package com.dortevo.xclsoftphone.ui.main;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dortevo.xclsoftphone.NavigationMainDirections;
import com.dortevo.xclsoftphone.R;

public class MainFragmentDirections {
  /**
   * Private, so the class is used only through its static factory methods.
   */
  private MainFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMainFragmentToLoginFragment() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_loginFragment);
  }

  @NonNull
  public static NavDirections actionMainFragmentToAboutFragment() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_aboutFragment);
  }

  @NonNull
  public static NavDirections actionMainFragmentToCallFragment() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_callFragment);
  }

  @NonNull
  public static NavDirections actionMainFragmentToCallHandlingFragment() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_callHandlingFragment);
  }

  @NonNull
  public static NavDirections actionMainFragmentToCallerIdSettingsFragment() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_callerIdSettingsFragment);
  }

  @NonNull
  public static NavDirections actionMainFragmentToDigitCallingSettingsFragment() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_digitCallingSettingsFragment);
  }

  @NonNull
  public static NavDirections actionMainFragmentToVoicemailFragment() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_voicemailFragment);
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
