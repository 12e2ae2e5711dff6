/*
 * Holds the main fragment's three navigation arguments, domain, extension and startWebPhone, in
 * one untyped HashMap and converts them to and from a Bundle and a SavedStateHandle. On each of
 * these paths a missing key falls back to an empty string or false. A key that is present but
 * holds a null string is rejected with IllegalArgumentException. The Builder either starts empty
 * or copies an existing instance's map. Its setters fill single keys, and build copies the
 * builder's map into a new instance, so later builder changes do not reach it.
 */
package com.dortevo.xclsoftphone.ui.main;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/**
 * Args class to pass data from one fragment to the other.
 */
public class MainFragmentArgs implements NavArgs {
  /**
   * Keyed by argument name. fromBundle and fromSavedStateHandle fill all three keys, but an
   * instance made by a Builder holds only the keys that were set.
   */
  private final HashMap arguments = new HashMap();

  private MainFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private MainFragmentArgs(HashMap argumentsMap) {
    // Copies the entries so the new instance does not share the builder's map.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static MainFragmentArgs fromBundle(@NonNull Bundle bundle) {
    MainFragmentArgs __result = new MainFragmentArgs();
    // Setting this class's loader lets the bundle unparcel its values with the app's classes.
    bundle.setClassLoader(MainFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("domain")) {
      String domain;
      domain = bundle.getString("domain");
      if (domain == null) {
        throw new IllegalArgumentException("Argument \"domain\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("domain", domain);
    } else {
      // An absent key defaults to an empty string. For example, a bundle holding only
      // startWebPhone=true gives domain "", extension "" and startWebPhone true.
      __result.arguments.put("domain", "");
    }
    if (bundle.containsKey("extension")) {
      String extension;
      extension = bundle.getString("extension");
      if (extension == null) {
        throw new IllegalArgumentException("Argument \"extension\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("extension", extension);
    } else {
      __result.arguments.put("extension", "");
    }
    if (bundle.containsKey("startWebPhone")) {
      boolean startWebPhone;
      startWebPhone = bundle.getBoolean("startWebPhone");
      __result.arguments.put("startWebPhone", startWebPhone);
    } else {
      __result.arguments.put("startWebPhone", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static MainFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    MainFragmentArgs __result = new MainFragmentArgs();
    if (savedStateHandle.contains("domain")) {
      String domain;
      domain = savedStateHandle.get("domain");
      if (domain == null) {
        throw new IllegalArgumentException("Argument \"domain\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("domain", domain);
    } else {
      __result.arguments.put("domain", "");
    }
    if (savedStateHandle.contains("extension")) {
      String extension;
      extension = savedStateHandle.get("extension");
      if (extension == null) {
        throw new IllegalArgumentException("Argument \"extension\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("extension", extension);
    } else {
      __result.arguments.put("extension", "");
    }
    if (savedStateHandle.contains("startWebPhone")) {
      boolean startWebPhone;
      // The stored Boolean is unboxed into the primitive here.
      startWebPhone = savedStateHandle.get("startWebPhone");
      __result.arguments.put("startWebPhone", startWebPhone);
    } else {
      __result.arguments.put("startWebPhone", false);
    }
    return __result;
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
    return (boolean) arguments.get("startWebPhone");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Every argument is written even when absent from the map, using the same defaults as
    // fromBundle. A round trip through toBundle and fromBundle therefore gives the same field
    // values.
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

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    // Mirrors toBundle, writing all three keys with the same defaults so fromSavedStateHandle
    // reads them back unchanged.
    if (arguments.containsKey("domain")) {
      String domain = (String) arguments.get("domain");
      __result.set("domain", domain);
    } else {
      __result.set("domain", "");
    }
    if (arguments.containsKey("extension")) {
      String extension = (String) arguments.get("extension");
      __result.set("extension", extension);
    } else {
      __result.set("extension", "");
    }
    if (arguments.containsKey("startWebPhone")) {
      boolean startWebPhone = (boolean) arguments.get("startWebPhone");
      __result.set("startWebPhone", startWebPhone);
    } else {
      __result.set("startWebPhone", false);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    MainFragmentArgs that = (MainFragmentArgs) object;
    // Two instances are unequal when one holds a key the other lacks, even if both getters would
    // return the same value.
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
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Combines the three fields with the usual multiplier of 31, counting a null string as 0 and
    // true as 1, so instances that equals accepts hash alike.
    result = 31 * result + (getDomain() != null ? getDomain().hashCode() : 0);
    result = 31 * result + (getExtension() != null ? getExtension().hashCode() : 0);
    result = 31 * result + (getStartWebPhone() ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "MainFragmentArgs{"
        + "domain=" + getDomain()
        + ", extension=" + getExtension()
        + ", startWebPhone=" + getStartWebPhone()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(MainFragmentArgs original) {
      // Starts from a copy of the original's arguments, so changes made through this builder leave
      // the original untouched.
      this.arguments.putAll(original.arguments);
    }

    public Builder() {
    }

    @NonNull
    public MainFragmentArgs build() {
      MainFragmentArgs result = new MainFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setDomain(@NonNull String domain) {
      if (domain == null) {
        throw new IllegalArgumentException("Argument \"domain\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("domain", domain);
      return this;
    }

    @NonNull
    public Builder setExtension(@NonNull String extension) {
      if (extension == null) {
        throw new IllegalArgumentException("Argument \"extension\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("extension", extension);
      return this;
    }

    @NonNull
    public Builder setStartWebPhone(boolean startWebPhone) {
      this.arguments.put("startWebPhone", startWebPhone);
      return this;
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
      return (boolean) arguments.get("startWebPhone");
    }
  }
}
