/*
 * Static accessors over SharedPreferenceHelper for app settings: a notification message, the
 * device line account, and boolean flags for preferring Bluetooth and showing caller ID settings.
 * Each clear method writes an empty string instead of removing the key, so the matching getter
 * then returns "" and the availability check reports false.
 */
package com.dortevo.xclsoftphone.data;

import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;

public class SettingsPreference {
    /**
     * These are the stored preference names; renaming one loses any value already saved under the
     * old name.
     */
    private static final String KEY_NOTIFICATION_MESSAGE = "notificationMessage";
    private static final String KEY_DEVICE_LINE_ACCOUNT = "deviceLineAccount";
    private static final String KEY_PREFER_BLUETOOTH = "preferBluetooth";
    private static final String KEY_SHOW_CALLER_ID_SETTINGS = "showCallerIdSettings";

    public static void setNotificationMessage(String message) {
        SharedPreferenceHelper.setStringValue(KEY_NOTIFICATION_MESSAGE, message);
    }

    public static String getNotificationMessage() {
        return SharedPreferenceHelper.getStringValue(KEY_NOTIFICATION_MESSAGE);
    }

    public static void clearNotificationMessage() {
        SharedPreferenceHelper.setStringValue(KEY_NOTIFICATION_MESSAGE, "");
    }

    public static void setDeviceLineAccount(String deviceLineAccount) {
        SharedPreferenceHelper.setStringValue(KEY_DEVICE_LINE_ACCOUNT, deviceLineAccount);
    }

    /**
     * The account number as text, or "" when none is stored.
     */
    public static String getDeviceLineAccount() {
        return SharedPreferenceHelper.getStringValue(KEY_DEVICE_LINE_ACCOUNT);
    }

    public static void clearDeviceLineAccount() {
        SharedPreferenceHelper.setStringValue(KEY_DEVICE_LINE_ACCOUNT, "");
    }

    public static boolean isDeviceLineAccountAvailable() {
        // Available means a non-empty stored string, so after clearDeviceLineAccount this returns
        // false.
        return !getDeviceLineAccount().isEmpty();
    }

    public static void setPreferBluetooth(boolean preferBluetooth) {
        SharedPreferenceHelper.setBooleanValue(KEY_PREFER_BLUETOOTH, preferBluetooth);
    }

    public static boolean isBluetoothPreferred() {
        return SharedPreferenceHelper.getBooleanValue(KEY_PREFER_BLUETOOTH);
    }

    public static void setShowCallerIdSettings(boolean showCallerIdSettings) {
        SharedPreferenceHelper.setBooleanValue(KEY_SHOW_CALLER_ID_SETTINGS, showCallerIdSettings);
    }

    public static boolean isShowCallerIdSettings() {
        return SharedPreferenceHelper.getBooleanValue(KEY_SHOW_CALLER_ID_SETTINGS);
    }
}
