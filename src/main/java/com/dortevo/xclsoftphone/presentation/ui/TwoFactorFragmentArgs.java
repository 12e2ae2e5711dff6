/*
 * Parses the Bundle handed to the two-factor screen into a map of five arguments: login token,
 * user id, password, domain and code type. A missing key falls back to a default, an empty string
 * or TWO_FACTOR_CODE for the code type, while a key present with a null value throws
 * IllegalArgumentException. Because fromBundle fills all five keys, each getter can cast its entry
 * without a presence check.
 */
package com.dortevo.xclsoftphone.presentation.ui;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import com.dortevo.xclsoftphone.model.TwoFactorType;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Args class to pass data from the login screen to the two-factor screen.
 */
public class TwoFactorFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  /**
   * Instances come only from fromBundle.
   */
  private TwoFactorFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static TwoFactorFragmentArgs fromBundle(@NonNull Bundle bundle) {
    TwoFactorFragmentArgs __result = new TwoFactorFragmentArgs();
    // The class loader is set before reading so the enum stored under codeType can be
    // deserialized.
    bundle.setClassLoader(TwoFactorFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("loginToken")) {
      String loginToken;
      loginToken = bundle.getString("loginToken");
      if (loginToken == null) {
        throw new IllegalArgumentException("Argument \"loginToken\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("loginToken", loginToken);
    } else {
      __result.arguments.put("loginToken", "");
    }
    if (bundle.containsKey("userId")) {
      String userId;
      userId = bundle.getString("userId");
      if (userId == null) {
        throw new IllegalArgumentException("Argument \"userId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("userId", userId);
    } else {
      __result.arguments.put("userId", "");
    }
    if (bundle.containsKey("password")) {
      String password;
      password = bundle.getString("password");
      if (password == null) {
        throw new IllegalArgumentException("Argument \"password\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("password", password);
    } else {
      __result.arguments.put("password", "");
    }
    if (bundle.containsKey("domain")) {
      String domain;
      domain = bundle.getString("domain");
      if (domain == null) {
        throw new IllegalArgumentException("Argument \"domain\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("domain", domain);
    } else {
      __result.arguments.put("domain", "");
    }
    if (bundle.containsKey("codeType")) {
      TwoFactorType codeType;
      // An enum is written as a Serializable, so it is read back with the untyped getter.
      if (Parcelable.class.isAssignableFrom(TwoFactorType.class) || Serializable.class.isAssignableFrom(TwoFactorType.class)) {
        codeType = (TwoFactorType) bundle.get("codeType");
      } else {
        throw new UnsupportedOperationException(TwoFactorType.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      if (codeType == null) {
        throw new IllegalArgumentException("Argument \"codeType\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("codeType", codeType);
    } else {
      // An absent code type defaults to TWO_FACTOR_CODE, so the screen shows the two-factor texts.
      __result.arguments.put("codeType", TwoFactorType.TWO_FACTOR_CODE);
    }
    return __result;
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
    return (TwoFactorType) arguments.get("codeType");
  }
}
