/*
 * Static helpers return the navigation actions to the main and call screens by delegating to
 * NavigationMainDirections, and a private constructor stops the class from being instantiated.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.dortevo.xclsoftphone.NavigationMainDirections;

public class VoicemailFragmentDirections {
    private VoicemailFragmentDirections() {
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
