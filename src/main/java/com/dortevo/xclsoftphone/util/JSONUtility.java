/*
 * Reads a named array from a JSON object without throwing: a null object, a missing key or a
 * non-array value each yields a new empty JSONArray, and the last two are logged.
 */
package com.dortevo.xclsoftphone.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtility {
    private static final String TAG = "JSONUtility";

    public static JSONArray getJSONArray(final JSONObject json, final String name) {
        if (json != null) {
            try {
                return json.getJSONArray(name);
            } catch (JSONException ex) {
                Log.e(TAG + "::getJSONArray", ex.getMessage());
            }
        }

        return new JSONArray();
    }
}
