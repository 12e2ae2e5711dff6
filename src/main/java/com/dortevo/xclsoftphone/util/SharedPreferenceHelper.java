/*
 * Reads and writes string and boolean values in one private preferences file, whose name comes
 * from the app_preference string resource. init must run first: until then every setter does
 * nothing, and the getters return "" or false, the same results a missing key gives. The plain
 * setters write with apply, which returns before the disk write. The Sync variants use commit,
 * which blocks until the value is written; its result is discarded.
 */
package com.dortevo.xclsoftphone.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.xclsoftphone.R;

public class SharedPreferenceHelper {
    private static final String TAG = "SharedPreferenceHelper";
    /**
     * Set once by init; later init calls keep the instance built from the first context.
     */
    private static SharedPreferenceHelper sInstance;
    private final Context mContext;

    private SharedPreferenceHelper(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        if (null == sInstance) {
            sInstance = new SharedPreferenceHelper(context);
        }
    }

    public static SharedPreferenceHelper getInstance() {
        return sInstance;
    }

    public static void setStringValue(String key, String value) {
        if (null != sInstance) {
            // Token values stay out of the log.
            XLogger.d(TAG + "::setStringValue", "key: " + key + (key.endsWith("Token") ? "" : " value: " + value));
            SharedPreferences sharedPref =
                    sInstance.mContext.getSharedPreferences(
                            sInstance.mContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public static void setStringValueSync(String key, String value) {
        if (null != sInstance) {
            // Token values stay out of the log.
            XLogger.d(TAG + "::setStringValueSync", "key: " + key + (key.endsWith("Token") ? "" : " value: " + value));
            SharedPreferences sharedPref =
                    sInstance.mContext.getSharedPreferences(
                            sInstance.mContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public static String getStringValue(String key) {
        if (null != sInstance) {
            SharedPreferences sharedPref = sInstance.mContext.getSharedPreferences(
                    sInstance.mContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            // A missing key reads as "", so a stored empty string and an absent key can't be told
            // apart.
            return sharedPref.getString(key, "");
        }
        return "";
    }

    public static void setBooleanValue(String key, Boolean value) {
        if (null != sInstance) {
            // Boolean values are logged in full whatever the key, unlike values under keys ending
            // in Token.
            XLogger.d(TAG + "::setBooleanValue", "key: " + key + " value: " + value);
            SharedPreferences sharedPref =
                    sInstance.mContext.getSharedPreferences(
                            sInstance.mContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public static void setBooleanValueSync(String key, Boolean value) {
        if (null != sInstance) {
            XLogger.d(TAG + "::setBooleanValueSync", "key: " + key + " value: " + value);
            SharedPreferences sharedPref =
                    sInstance.mContext.getSharedPreferences(
                            sInstance.mContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public static Boolean getBooleanValue(String key) {
        if (null != sInstance) {
            SharedPreferences sharedPref = sInstance.mContext.getSharedPreferences(
                    sInstance.mContext.getString(R.string.app_preference), Context.MODE_PRIVATE);
            // A missing key reads as false, the same as a stored false.
            return sharedPref.getBoolean(key, false);
        }
        return false;
    }
}
