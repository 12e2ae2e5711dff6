/*
 * Static accessors over SharedPreferenceHelper for the domain, username, extension and access
 * token of the signed-in user. A login counts as valid when both a domain and an access token are
 * stored; clearToken empties the four token keys synchronously, and setMessage routes a message
 * into SettingsPreference's notification message.
 */
package com.dortevo.xclsoftphone.data;

import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;

/**
 * Stored login values. The token keys are the ones LoginResponse writes and VCPAPI reads.
 */
public class LoginPreference {
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EXTENSION = "extension";
    private static final String KEY_ACCESS_TOKEN = "VCPAccessToken";

    public static String getDomain() {
        return SharedPreferenceHelper.getStringValue(KEY_DOMAIN);
    }

    public static void setDomain(String domain) {
        SharedPreferenceHelper.setStringValue(KEY_DOMAIN, domain);
    }

    /**
     * Absence means an empty string, so this relies on the helper returning a non-null string for
     * a key never written.
     */
    public static boolean isDomainAvailable() {
        return !getDomain().isEmpty();
    }

    public static String getUsername() {
        return SharedPreferenceHelper.getStringValue(KEY_USERNAME);
    }

    public static void setUsername(String username) {
        SharedPreferenceHelper.setStringValue(KEY_USERNAME, username);
    }

    public static boolean isUsernameAvailable() {
        return !getUsername().isEmpty();
    }

    public static String getExtension() {
        return SharedPreferenceHelper.getStringValue(KEY_EXTENSION);
    }

    public static void setExtension(String extension) {
        SharedPreferenceHelper.setStringValue(KEY_EXTENSION, extension);
    }

    public static boolean isAccessTokenAvailable() {
        return !SharedPreferenceHelper.getStringValue(KEY_ACCESS_TOKEN).isEmpty();
    }

    public static boolean isLoginValid() {
        // The username is not checked, so a stored domain and token alone count as a valid login.
        return isDomainAvailable() && isAccessTokenAvailable();
    }

    /**
     * Written with commit, since the caller kills the process right after.
     */
    public static void clearToken() {
        // Keys are emptied rather than removed, so isAccessTokenAvailable then reports false.
        SharedPreferenceHelper.setStringValueSync(KEY_ACCESS_TOKEN, "");
        // These three keys are literals rather than constants and must match the names the token
        // writer uses.
        SharedPreferenceHelper.setStringValueSync("VCPRefreshToken", "");
        SharedPreferenceHelper.setStringValueSync("VCPTokenType", "");
        SharedPreferenceHelper.setStringValueSync("VCPExpiresIn", "");
    }

    /**
     * Stored as the notification message, which the logout path shows.
     */
    public static void setMessage(String message) {
        SettingsPreference.setNotificationMessage(message);
    }
}
