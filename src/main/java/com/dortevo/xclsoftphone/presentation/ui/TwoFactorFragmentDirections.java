/*
 * Builds the NavDirections used to leave the two-factor screen: one local action to the main
 * screen carrying domain, extension and a web phone flag, and two global actions delegated to
 * NavigationMainDirections. The local action starts with no arguments; setters chain, and
 * getArguments fills defaults for anything unset, so the destination always receives all three
 * keys.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.dortevo.xclsoftphone.NavigationMainDirections;
import com.dortevo.xclsoftphone.R;

import java.util.HashMap;

/**
 * Navigation actions leaving the two-factor screen. Instances come only from the static
 * factories.
 */
public class TwoFactorFragmentDirections {
  private TwoFactorFragmentDirections() {
  }

  @NonNull
  public static ActionTwoFactorFragmentToMainFragment actionTwoFactorFragmentToMainFragment() {
    return new ActionTwoFactorFragmentToMainFragment();
  }

  @NonNull
  public static NavigationMainDirections.ActionGlobalMainFragment actionGlobalMainFragment() {
    return NavigationMainDirections.actionGlobalMainFragment();
  }

  /**
   * Typed only as NavDirections, so callers cannot set arguments on this action.
   */
  @NonNull
  public static NavDirections actionGlobalCallFragment() {
    return NavigationMainDirections.actionGlobalCallFragment();
  }

  /**
   * Builder-style action: each setter stores into the map and returns this so calls can be
   * chained.
   */
  @SuppressWarnings("unused")
  public static class ActionTwoFactorFragmentToMainFragment implements NavDirections {
    /**
     * Holds only the arguments actually set. Presence is tracked separately from value, which
     * equals relies on.
     */
    private final HashMap arguments = new HashMap();

    private ActionTwoFactorFragmentToMainFragment() {
    }

    @NonNull
    public ActionTwoFactorFragmentToMainFragment setDomain(@NonNull String domain) {
      // A null passed despite @NonNull throws here instead of being stored.
      if (domain == null) {
        throw new IllegalArgumentException("Argument \"domain\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("domain", domain);
      return this;
    }

    @NonNull
    public ActionTwoFactorFragmentToMainFragment setExtension(@NonNull String extension) {
      if (extension == null) {
        throw new IllegalArgumentException("Argument \"extension\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("extension", extension);
      return this;
    }

    @NonNull
    public ActionTwoFactorFragmentToMainFragment setStartWebPhone(boolean startWebPhone) {
      // Stored boxed in the map; getArguments and getStartWebPhone unbox it.
      this.arguments.put("startWebPhone", startWebPhone);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      // Unset values become defaults, so an action with only setDomain("x") sends domain "x",
      // extension "" and startWebPhone false.
      if (arguments.containsKey("domain")) {
        String domain = (String) arguments.get("domain");
        __outBundle.putString("domain", domain);
      } else {
        __outBundle.putString("domain","");
      }
      if (arguments.containsKey("extension")) {
        String extension = (String) arguments.get("extension");
        __outBundle.putString("extension", extension);
      } else {
        __outBundle.putString("extension","");
      }
      if (arguments.containsKey("startWebPhone")) {
        boolean startWebPhone = (boolean) arguments.get("startWebPhone");
        __outBundle.putBoolean("startWebPhone", startWebPhone);
      } else {
        __outBundle.putBoolean("startWebPhone", false);
      }
      return __outBundle;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getDomain() {
      // Returns null when setDomain was never called, whereas getArguments sends "" in that case.
      return (String) arguments.get("domain");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getExtension() {
      return (String) arguments.get("extension");
    }

    @SuppressWarnings("unchecked")
    public boolean getStartWebPhone() {
      // Unset reads as false, as in getArguments.
      return arguments.containsKey("startWebPhone") && (boolean) arguments.get("startWebPhone");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionTwoFactorFragmentToMainFragment that = (ActionTwoFactorFragmentToMainFragment) object;
      if (arguments.containsKey("domain") != that.arguments.containsKey("domain")) {
        return false;
      }
      if (getDomain() != null ? !getDomain().equals(that.getDomain()) : that.getDomain() != null) {
        return false;
      }
      if (arguments.containsKey("extension") != that.arguments.containsKey("extension")) {
        return false;
      }
      if (getExtension() != null ? !getExtension().equals(that.getExtension()) : that.getExtension() != null) {
        return false;
      }
      // Presence matters here because getStartWebPhone reads unset and false alike; without this
      // check those two actions would compare equal.
      if (arguments.containsKey("startWebPhone") != that.arguments.containsKey("startWebPhone")) {
        return false;
      }
      if (getStartWebPhone() != that.getStartWebPhone()) {
        return false;
      }
      // getActionId returns one constant for this class, so this comparison never fails between
      // two instances of it.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Presence is not hashed, so unset and false give the same hash; equal actions still hash
      // equally, which is all the contract needs.
      int result = 1;
      result = 31 * result + (getDomain() != null ? getDomain().hashCode() : 0);
      result = 31 * result + (getExtension() != null ? getExtension().hashCode() : 0);
      result = 31 * result + (getStartWebPhone() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionTwoFactorFragmentToMainFragment(actionId=" + getActionId() + "){"
          + "domain=" + getDomain()
          + ", extension=" + getExtension()
          + ", startWebPhone=" + getStartWebPhone()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_twoFactorFragment_to_mainFragment;
    }
  }
}
