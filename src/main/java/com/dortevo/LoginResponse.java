/*
 * Parses a login or token reply and, as a side effect of construction, stores each non-empty token
 * field in shared preferences so later requests can read them. The loginToken comes from a nested
 * OBJECTS object. An error_description turns the response into a token-refresh failure: it sets
 * status and publishes the text as a notification message. The boolean helpers compare the
 * inherited result code with VCPAPI constants, and getMessage prefers the parsed error text.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.dortevo.xclsoftphone.util.XLogger;

import org.json.JSONObject;

public class LoginResponse extends VCPResponse {
    private static final String TAG = "LoginResponse";
    /**
     * Status value set only by this class, when the reply carries error_description;
     * isTokenRefreshFailed checks for it.
     */
    private static final int TOKEN_REFRESH_FAILED_STATUS = -2;

    protected String loginToken;
    protected String accessToken;
    protected String tokenType;
    /**
     * 3600 stays when no JSON arrives. With JSON, expires_in replaces it, and the value falls back
     * to 3600 again if the key is absent or not numeric.
     */
    protected int expiresIn = 3600;
    protected String refreshToken;

    public LoginResponse(int responseCode, String responseText) {
        super(responseCode, responseText);
        // message is reset to "" so getMessage can tell whether an error_description was found
        // here.
        message = "";

        if (json != null) {
            if (json.has("OBJECTS")) {
                JSONObject objects = json.optJSONObject("OBJECTS");
                if (objects != null) {
                    loginToken = objects.optString("loginToken");
                }
            }

            accessToken = json.optString("access_token");

            if (!accessToken.isEmpty()) {
                XLogger.i(TAG + "::LoginResponse", "storing access_token");
                SharedPreferenceHelper.setStringValue("VCPAccessToken", accessToken);
            }

            tokenType = json.optString("token_type");

            if (!tokenType.isEmpty()) {
                XLogger.i(TAG + "::LoginResponse", "storing token_type " + tokenType);
                SharedPreferenceHelper.setStringValue("VCPTokenType", tokenType);
            }

            expiresIn = json.optInt("expires_in", 3600);
            // Stored on every parsed reply, even when defaulted, as a decimal string such as
            // "3600".
            SharedPreferenceHelper.setStringValue("VCPExpiresIn", Integer.toString(expiresIn));

            refreshToken = json.optString("refresh_token");

            if (!refreshToken.isEmpty()) {
                XLogger.i(TAG + "::LoginResponse", "storing refresh_token");
                SharedPreferenceHelper.setStringValue("VCPRefreshToken", refreshToken);
            }

            final String errorDescription = json.optString("error_description");

            if (!errorDescription.isEmpty()) {
                XLogger.i(TAG + "::LoginResponse", "storing error_description " + errorDescription);
                message = errorDescription;
                // Replaces whatever status the base class derived, so isTokenRefreshFailed reports
                // true for this reply.
                status = TOKEN_REFRESH_FAILED_STATUS;
                SettingsPreference.setNotificationMessage(message);
            }
        } else {
            XLogger.i(TAG + "::LoginResponse", "FAILED no JSON responseCode " + responseCode + " responseText " + responseText);
        }
    }

    public String getLoginToken() {
        return loginToken;
    }

    public boolean needsTwoFactorCode() {
        // Needs both the two-factor result and a loginToken; loginToken stays null when OBJECTS is
        // missing or is not an object.
        return result == VCPAPI.VCP_LOGIN_TWO_FACTOR && loginToken != null;
    }

    public boolean needsSecurityCode() {
        return result == VCPAPI.VCP_LOGIN_SECURITY_CODE_REQUIRED;
    }

    public boolean isLoginFailed() {
        return result == 404;
    }

    public boolean isTwoFactorCodeInvalid() {
        return result == VCPAPI.VCP_LOGIN_INVALID_TWO_FACTOR_CODE;
    }

    public boolean isLoggedInExpired() {
        return result == VCPAPI.VCP_LOGIN_LOGIN_EXPIRED;
    }

    public boolean isSecurityCodeInvalid() {
        return result == VCPAPI.VCP_LOGIN_INVALID_SECURITY_CODE;
    }

    public boolean isTokenRefreshFailed()
    {
        XLogger.d(TAG + "::isTokenRefreshFailed", "status " + status + " result " + result + " responseCode " + responseCode);
        return status == TOKEN_REFRESH_FAILED_STATUS;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getMessage() {
        // A parsed error_description takes precedence; otherwise the inherited message is
        // returned.
        if (!message.isEmpty())
            return message;

        return super.getMessage();
    }
}
