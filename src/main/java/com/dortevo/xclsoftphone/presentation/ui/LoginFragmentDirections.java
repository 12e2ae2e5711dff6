/*
 * Builds the navigation actions that leave the login screen. Static factories return action
 * objects whose setters fill a private HashMap and return the same object for chaining. When the
 * navigation library asks for getArguments, each object copies the map into a Bundle and writes an
 * empty string, false or TWO_FACTOR_CODE for any argument that was never set. The two global
 * actions are taken directly from NavigationMainDirections. equals and hashCode compare which
 * arguments were set, their values and the action id.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.dortevo.xclsoftphone.NavigationMainDirections;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.model.TwoFactorType;

import java.io.Serializable;
import java.util.HashMap;

public class LoginFragmentDirections {
  /**
   * Private, so the class is used only through its static factories.
   */
  private LoginFragmentDirections() {
  }

  @NonNull
  public static ActionLoginFragmentToMainFragment actionLoginFragmentToMainFragment() {
    // Starts with no arguments. For example,
    // actionLoginFragmentToMainFragment().setDomain(d).setExtension(x) yields a Bundle with domain
    // d, extension x and startWebPhone false.
    return new ActionLoginFragmentToMainFragment();
  }

  @NonNull
  public static ActionLoginFragmentToTwoFactorFragment actionLoginFragmentToTwoFactorFragment() {
    return new ActionLoginFragmentToTwoFactorFragment();
  }

  @NonNull
  public static NavigationMainDirections.ActionGlobalMainFragment actionGlobalMainFragment() {
    // Delegates to the shared graph's global action. For the call action below, only the
    // NavDirections type is exposed.
    return NavigationMainDirections.actionGlobalMainFragment();
  }

  @NonNull
  public static NavDirections actionGlobalCallFragment() {
    return NavigationMainDirections.actionGlobalCallFragment();
  }

  @SuppressWarnings("unused")
  public static class ActionLoginFragmentToMainFragment implements NavDirections {
    /**
     * Holds only the arguments whose setter was called. A getter for an unset key returns null,
     * while getArguments writes the default instead.
     */
    private final HashMap arguments = new HashMap();

    private ActionLoginFragmentToMainFragment() {
    }

    @NonNull
    public ActionLoginFragmentToMainFragment setDomain(@NonNull String domain) {
      // @NonNull is not enforced at run time, so null is rejected here with
      // IllegalArgumentException rather than stored.
      if (domain == null) {
        throw new IllegalArgumentException("Argument \"domain\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("domain", domain);
      return this;
    }

    @NonNull
    public ActionLoginFragmentToMainFragment setExtension(@NonNull String extension) {
      if (extension == null) {
        throw new IllegalArgumentException("Argument \"extension\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("extension", extension);
      return this;
    }

    @NonNull
    public ActionLoginFragmentToMainFragment setStartWebPhone(boolean startWebPhone) {
      // The boolean is boxed into the map. It needs no null check because a primitive cannot be
      // null.
      this.arguments.put("startWebPhone", startWebPhone);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      // Each unset argument gets a default, so the Bundle always carries all three keys.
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
      ActionLoginFragmentToMainFragment that = (ActionLoginFragmentToMainFragment) object;
      // Presence is compared before value. An action whose domain was never set therefore differs
      // from one whose domain was set to an empty string, although both produce the same Bundle.
      if (arguments.containsKey("domain") != that.arguments.containsKey("domain")) {
        return false;
      }
      // The setters reject null, so a null getter result here can only mean the key is absent.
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
      // Starts at 1 and folds in the values and the action id with the usual multiplier 31. Unset
      // strings add 0 and startWebPhone adds 1 or 0, so equal objects always get equal hashes.
      int result = 1;
      result = 31 * result + (getDomain() != null ? getDomain().hashCode() : 0);
      result = 31 * result + (getExtension() != null ? getExtension().hashCode() : 0);
      result = 31 * result + (getStartWebPhone() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Unset strings print as null here, unlike the empty defaults in getArguments.
      return "ActionLoginFragmentToMainFragment(actionId=" + getActionId() + "){"
          + "domain=" + getDomain()
          + ", extension=" + getExtension()
          + ", startWebPhone=" + getStartWebPhone()
          + "}";
    }

    @Override
    public int getActionId() {
      // Names the graph action for the navigation controller. equals and hashCode also include it.
      return R.id.action_loginFragment_to_mainFragment;
    }
  }

  @SuppressWarnings("unused")
  public static class ActionLoginFragmentToTwoFactorFragment implements NavDirections {
    /**
     * Same bookkeeping as the main-fragment action: only keys that were set are present.
     */
    private final HashMap arguments = new HashMap();

    private ActionLoginFragmentToTwoFactorFragment() {
    }

    @NonNull
    public ActionLoginFragmentToTwoFactorFragment setLoginToken(@NonNull String loginToken) {
      // Null is rejected, so a caller without a token has to leave the argument unset to get the
      // empty-string default.
      if (loginToken == null) {
        throw new IllegalArgumentException("Argument \"loginToken\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("loginToken", loginToken);
      return this;
    }

    @NonNull
    public ActionLoginFragmentToTwoFactorFragment setUserId(@NonNull String userId) {
      if (userId == null) {
        throw new IllegalArgumentException("Argument \"userId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("userId", userId);
      return this;
    }

    @NonNull
    public ActionLoginFragmentToTwoFactorFragment setPassword(@NonNull String password) {
      if (password == null) {
        throw new IllegalArgumentException("Argument \"password\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("password", password);
      return this;
    }

    @NonNull
    public ActionLoginFragmentToTwoFactorFragment setDomain(@NonNull String domain) {
      if (domain == null) {
        throw new IllegalArgumentException("Argument \"domain\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("domain", domain);
      return this;
    }

    @NonNull
    public ActionLoginFragmentToTwoFactorFragment setCodeType(@NonNull TwoFactorType codeType) {
      // Required non-null like the strings. When it is never set, getArguments supplies
      // TWO_FACTOR_CODE.
      if (codeType == null) {
        throw new IllegalArgumentException("Argument \"codeType\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("codeType", codeType);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      if (arguments.containsKey("loginToken")) {
        String loginToken = (String) arguments.get("loginToken");
        __outBundle.putString("loginToken", loginToken);
      } else {
        __outBundle.putString("loginToken","");
      }
      if (arguments.containsKey("userId")) {
        String userId = (String) arguments.get("userId");
        __outBundle.putString("userId", userId);
      } else {
        __outBundle.putString("userId","");
      }
      if (arguments.containsKey("password")) {
        String password = (String) arguments.get("password");
        __outBundle.putString("password", password);
      } else {
        __outBundle.putString("password","");
      }
      if (arguments.containsKey("domain")) {
        String domain = (String) arguments.get("domain");
        __outBundle.putString("domain", domain);
      } else {
        __outBundle.putString("domain","");
      }
      if (arguments.containsKey("codeType")) {
        TwoFactorType codeType = (TwoFactorType) arguments.get("codeType");
        // The storage call depends on the declared type: putParcelable if TwoFactorType implements
        // Parcelable, else putSerializable if it is Serializable, else
        // UnsupportedOperationException. setCodeType rejects null, so the codeType == null test
        // never selects the first branch on its own.
        if (Parcelable.class.isAssignableFrom(TwoFactorType.class) || codeType == null) {
          __outBundle.putParcelable("codeType", Parcelable.class.cast(codeType));
        } else if (Serializable.class.isAssignableFrom(TwoFactorType.class)) {
          __outBundle.putSerializable("codeType", Serializable.class.cast(codeType));
        } else {
          throw new UnsupportedOperationException(TwoFactorType.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      } else {
        // The default is stored with putSerializable directly, without the type test used for a
        // value that was set.
        __outBundle.putSerializable("codeType", TwoFactorType.TWO_FACTOR_CODE);
      }
      return __outBundle;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getLoginToken() {
      return (String) arguments.get("loginToken");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getUserId() {
      return (String) arguments.get("userId");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPassword() {
      return (String) arguments.get("password");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getDomain() {
      return (String) arguments.get("domain");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public TwoFactorType getCodeType() {
      // Returns null, not TWO_FACTOR_CODE, when setCodeType was never called.
      return (TwoFactorType) arguments.get("codeType");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionLoginFragmentToTwoFactorFragment that = (ActionLoginFragmentToTwoFactorFragment) object;
      // All five arguments are compared the same way: presence first, then value. One set and one
      // unset argument makes the actions unequal.
      if (arguments.containsKey("loginToken") != that.arguments.containsKey("loginToken")) {
        return false;
      }
      if (getLoginToken() != null ? !getLoginToken().equals(that.getLoginToken()) : that.getLoginToken() != null) {
        return false;
      }
      if (arguments.containsKey("userId") != that.arguments.containsKey("userId")) {
        return false;
      }
      if (getUserId() != null ? !getUserId().equals(that.getUserId()) : that.getUserId() != null) {
        return false;
      }
      if (arguments.containsKey("password") != that.arguments.containsKey("password")) {
        return false;
      }
      if (getPassword() != null ? !getPassword().equals(that.getPassword()) : that.getPassword() != null) {
        return false;
      }
      if (arguments.containsKey("domain") != that.arguments.containsKey("domain")) {
        return false;
      }
      if (getDomain() != null ? !getDomain().equals(that.getDomain()) : that.getDomain() != null) {
        return false;
      }
      if (arguments.containsKey("codeType") != that.arguments.containsKey("codeType")) {
        return false;
      }
      if (getCodeType() != null ? !getCodeType().equals(that.getCodeType()) : that.getCodeType() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Same fold as the main-fragment action, over the five values and the action id. Each unset
      // value adds 0 at its step.
      result = 31 * result + (getLoginToken() != null ? getLoginToken().hashCode() : 0);
      result = 31 * result + (getUserId() != null ? getUserId().hashCode() : 0);
      result = 31 * result + (getPassword() != null ? getPassword().hashCode() : 0);
      result = 31 * result + (getDomain() != null ? getDomain().hashCode() : 0);
      result = 31 * result + (getCodeType() != null ? getCodeType().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionLoginFragmentToTwoFactorFragment(actionId=" + getActionId() + "){"
          + "loginToken=" + getLoginToken()
          + ", userId=" + getUserId()
          + ", password=" + getPassword()
          + ", domain=" + getDomain()
          + ", codeType=" + getCodeType()
          + "}";
    }

    @Override
    public int getActionId() {
      // Differs from the main-fragment action id. equals and hashCode compare it last.
      return R.id.action_loginFragment_to_twoFactorFragment;
    }
  }
}
