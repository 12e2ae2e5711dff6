/*
 * Builds navigation directions for two global actions: one to the main fragment, carrying domain,
 * extension and startWebPhone arguments, and one to the call fragment with no arguments. The
 * private constructor leaves only the static factories. actionGlobalMainFragment returns a mutable
 * builder whose setters fill a map and return the same instance, so calls can be chained. The
 * navigation controller reads the arguments through getArguments, which turns the map into a
 * Bundle and fills in defaults for keys that were never set.
 */
package com.dortevo.xclsoftphone;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import java.util.HashMap;

public class NavigationMainDirections {
  private NavigationMainDirections() {
  }

  @NonNull
  public static ActionGlobalMainFragment actionGlobalMainFragment() {
    return new ActionGlobalMainFragment();
  }

  @NonNull
  public static NavDirections actionGlobalCallFragment() {
    // ActionOnlyNavDirections carries only the action id, so no arguments travel with this route.
    return new ActionOnlyNavDirections(R.id.action_global_callFragment);
  }

  public static class ActionGlobalMainFragment implements NavDirections {
    /**
     * Raw map holding only the keys whose setters were called. Whether a key is present, not just
     * its value, is what separates set from unset in getArguments, equals and the getters.
     */
    private final HashMap arguments = new HashMap();

    private ActionGlobalMainFragment() {
    }

    @NonNull
    public ActionGlobalMainFragment setDomain(@NonNull String domain) {
      // The @NonNull annotation is not enforced at runtime, so a null from Java callers is
      // rejected here before it can reach the Bundle.
      if (domain == null) {
        throw new IllegalArgumentException("Argument \"domain\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("domain", domain);
      return this;
    }

    @NonNull
    public ActionGlobalMainFragment setExtension(@NonNull String extension) {
      if (extension == null) {
        throw new IllegalArgumentException("Argument \"extension\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("extension", extension);
      return this;
    }

    @NonNull
    public ActionGlobalMainFragment setStartWebPhone(boolean startWebPhone) {
      // The boolean is autoboxed into the map and unboxed again by the casts in getArguments and
      // getStartWebPhone.
      this.arguments.put("startWebPhone", startWebPhone);
      return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NonNull
    public Bundle getArguments() {
      // Every key is always written. For example, calling only setDomain("a") yields domain "a",
      // extension "" and startWebPhone false.
      Bundle __result = new Bundle();
      if (arguments.containsKey("domain")) {
        String domain = (String) arguments.get("domain");
        __result.putString("domain", domain);
      } else {
        __result.putString("domain", "");
      }
      if (arguments.containsKey("extension")) {
        String extension = (String) arguments.get("extension");
        __result.putString("extension", extension);
      } else {
        __result.putString("extension", "");
      }
      if (arguments.containsKey("startWebPhone")) {
        boolean startWebPhone = (boolean) arguments.get("startWebPhone");
        __result.putBoolean("startWebPhone", startWebPhone);
      } else {
        __result.putBoolean("startWebPhone", false);
      }
      return __result;
    }

    @NonNull
    public String getDomain() {
      // Returns null when setDomain was never called, since only getArguments substitutes the
      // empty default.
      return (String) arguments.get("domain");
    }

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
      ActionGlobalMainFragment that = (ActionGlobalMainFragment) object;
      // Key presence is compared before values, so an unset domain and a domain set to "" are
      // unequal here even though both produce the same Bundle.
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
      if (arguments.containsKey("startWebPhone") != that.arguments.containsKey("startWebPhone")) {
        return false;
      }
      if (getStartWebPhone() != that.getStartWebPhone()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Hashes the same values that equals compares but ignores key presence, so an unset
      // startWebPhone and an explicit false hash alike while comparing unequal.
      int result = 1;
      result = 31 * result + (getDomain() != null ? getDomain().hashCode() : 0);
      result = 31 * result + (getExtension() != null ? getExtension().hashCode() : 0);
      result = 31 * result + (getStartWebPhone() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionGlobalMainFragment(actionId=" + getActionId() + "){"
          + "domain=" + getDomain()
          + ", extension=" + getExtension()
          + ", startWebPhone=" + getStartWebPhone()
          + "}";
    }

    @Override
    public int getActionId() {
      return R.id.action_global_mainFragment;
    }

  }
}
