/*
 * Runs the three password-grant login steps against the VCP API: a plain login, a follow-up with a
 * two-factor code and login token, and a follow-up with a security code. Each step builds a form
 * map with the same fixed client fields plus the credentials and posts it as a JSON request. The
 * reply is parsed into a LoginResponse, which also stores any returned tokens, and the outcome is
 * mapped to exactly one method of the caller's callback. Every getInstance call re-reads the
 * configured domain and sets up the API client while none is held.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.HashMap;

public class VCPAuthenticator {

    private static final String TAG = "VCPAuthenticator";
    private static final String VCP_OPTION_OAUTH_TOKEN = "OAuthToken";
    private static VCPAuthenticator sInstance;
    private VCPAPI mVcpApi;

    /**
     * initVcpApi runs on every call, not only the first, so a domain saved after an earlier call
     * can still trigger setup later while mVcpApi is null.
     */
    public static VCPAuthenticator getInstance() {
        if (sInstance == null) {
            sInstance = new VCPAuthenticator();
        }
        sInstance.initVcpApi();
        return sInstance;
    }

    private void initVcpApi() {
        final String domain = LoginPreference.getDomain();
        XLogger.d(TAG + "::initVcpApi", "domain: " + domain);
        // Setup runs only while no client is held and a domain is configured. Otherwise the step
        // is skipped and mVcpApi takes whatever VCPAPI.getInstance returns.
        if(mVcpApi == null && !domain.isEmpty()) {
            XLogger.d(TAG + "::initVcpApi", "setting up vcpAPi domain");
            VCPAPI.setup(domain, AppUtils.getAppUserAgent());
        }
        mVcpApi = VCPAPI.getInstance();
    }

    public void login(String username, String password, LoginCompleteCallBack loginResponseCB) {
        XLogger.d(TAG + "::login", "");
        // The OPTION, grant_type, client and scope entries are repeated identically in
        // sendTwoFactor and sendSecurityCode, so a change to one of them must be made in all three
        // methods.
        final HashMap<String, String> map = new HashMap<>();
        map.put("OPTION", VCP_OPTION_OAUTH_TOKEN);
        map.put("grant_type", "password");
        map.put("client_id", "def");
        map.put("client_secret", "abc");
        map.put("scope", "softphone");
        map.put("username", username);
        map.put("password", password);
        if(mVcpApi != null) {
            mVcpApi.postRequest(map, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String text) {
                    LoginResponse response = new LoginResponse(responseCode, text);
                    // Branch order matters: both failure branches come first, so every later check
                    // only sees successful responses. A failed reply that isLoginFailed reports
                    // bad credentials, and any other failed reply is reported as an invalid
                    // domain.
                    if (!response.isSuccessful() && response.isLoginFailed()) {
                        loginResponseCB.onInvalidCredentials(response.getMessage());
                    } else if (!response.isSuccessful() && !response.isLoginFailed()) {
                        // FIXME: This could be an invalid domain or no network...
                        XLogger.d(TAG + "::login::completed", "maybe valid url but not ours????");
                        loginResponseCB.onInvalidDomain();
                    } else if (response.needsTwoFactorCode() && response.getLoginToken() != null) {
                        loginResponseCB.onTwoFactorNeed(response.getLoginToken());
                    } else if (response.needsSecurityCode() && !response.isLoggedIn()) {
                        loginResponseCB.onSecurityCodeNeed();
                    } else if (response.isLoggedIn() && response.isSuccessful()) {
                        XLogger.d(TAG + "::login::completed", "success login!!!!!!!!!!!!!!!");
                        loginResponseCB.onLoginSuccess();
                    } else {
                        // FIXME: This could be an invalid domain or no network...
                        XLogger.d(TAG + "::login::completed", "maybe valid url but not ours?");
                        // Successful replies that match none of the checks above, for example ones
                        // that are not logged in and carry neither a two-factor nor a
                        // security-code result, also end as an invalid domain.
                        loginResponseCB.onInvalidDomain();
                    }

                }
            }, null, VCPAPI.RequestType.JSON, "");
        }
        else
        {
            // Without a client nothing is posted and the callback is never invoked, so a caller
            // waiting on it gets no answer.
            XLogger.d(TAG + "::login", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Repeats the password grant with the user's two-factor code and the loginToken handed out
     * earlier through onTwoFactorNeed, then maps the reply onto TwoFactorCompleteCallBack.
     */
    public void sendTwoFactor(String loginToken, String username, String password, String twoFactor, TwoFactorCompleteCallBack twoFactorCallback) {
        XLogger.d(TAG + "::sendTwoFactor", "");
        final HashMap<String, String> map = new HashMap<>();
        map.put("OPTION", VCP_OPTION_OAUTH_TOKEN);
        map.put("grant_type", "password");
        map.put("client_id", "def");
        map.put("client_secret", "abc");
        map.put("scope", "softphone");
        map.put("username", username);
        map.put("password", password);
        map.put("twoFactor", twoFactor);
        map.put("loginToken", loginToken);
        if(mVcpApi != null) {
            mVcpApi.postRequest(map, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String text) {
                    LoginResponse response = new LoginResponse(responseCode, text);
                    // Success needs both logged-in and successful. The remaining checks compare
                    // the single result value in turn, expiry first, so only the first match
                    // fires.
                    if (response.isLoggedIn() && response.isSuccessful()) {
                        XLogger.d(TAG + "::sendTwoFactor::completed", "success login");
                        twoFactorCallback.onTwoFactorSuccess();
                    } else if (response.isLoggedInExpired()) {
                        XLogger.d(TAG + "::sendTwoFactor::completed", "login expired");
                        twoFactorCallback.onLoginExpired(response.getMessage());
                    } else if (response.isTwoFactorCodeInvalid()) {
                        XLogger.d(TAG + "::sendTwoFactor::completed", "two factor code invalid");
                        twoFactorCallback.onInvalidTwoFactorCode(response.getMessage());
                    } else if (response.isSecurityCodeInvalid()) {
                        XLogger.d(TAG + "::sendTwoFactor::completed", "security code invalid");
                        twoFactorCallback.onInvalidSecurityCode(response.getMessage());
                    } else {
                        // Any other answer, or none, is shown on the code screen like a wrong code.
                        XLogger.d(TAG + "::sendTwoFactor::completed", "failed: " + responseCode);
                        twoFactorCallback.onInvalidTwoFactorCode(response.getMessage());
                    }
                }
            }, null, VCPAPI.RequestType.JSON, "");
        }
        else
        {
            // As in login, a missing client means no request and no callback.
            XLogger.d(TAG + "::sendTwoFactor", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Sends the security code with the credentials. Unlike sendTwoFactor, no loginToken is sent,
     * and the invalid-code check runs before the expiry check.
     */
    public void sendSecurityCode(String username, String password, String securityCode, boolean reusable, TwoFactorCompleteCallBack twoFactorCallBack) {
        XLogger.d(TAG + "::sendSecurityCode","");
        final HashMap<String, String> map = new HashMap<>();
        map.put("OPTION", VCP_OPTION_OAUTH_TOKEN);
        map.put("grant_type", "password");
        map.put("client_id", "def");
        map.put("client_secret", "abc");
        map.put("scope", "softphone");
        map.put("username", username);
        map.put("password", password);
        map.put("securityCode", securityCode);
        // The flag travels as the string "true" or "false".
        map.put("reusable", Boolean.toString(reusable));
        if(mVcpApi != null) {
            mVcpApi.postRequest(map, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String text) {
                    LoginResponse response = new LoginResponse(responseCode, text);
                    if (response.isLoggedIn() && response.isSuccessful()) {
                        XLogger.d(TAG + "::sendSecurityCode", "isSuccessful Login");
                        twoFactorCallBack.onTwoFactorSuccess();
                    } else if (response.isSecurityCodeInvalid()) {
                        XLogger.d(TAG + "::sendSecurityCode", "isSecurityCodeInvalid: "
                                + response.getMessage());
                        twoFactorCallBack.onInvalidSecurityCode(response.getMessage());
                    } else if (response.isLoggedInExpired()) {
                        XLogger.d(TAG + "::sendSecurityCode", "isLoggedInExpired: " +
                                response.getMessage());
                        twoFactorCallBack.onLoginExpired(response.getMessage());
                    } else {
                        // Any other answer, or none, is shown on the code screen like a wrong code.
                        XLogger.d(TAG + "::sendSecurityCode", "failed: " + responseCode);
                        twoFactorCallBack.onInvalidSecurityCode(response.getMessage());
                    }
                }
            }, null, VCPAPI.RequestType.JSON, "");
        }
        else
        {
            // As in login, a missing client means no request and no callback.
            XLogger.d(TAG + "::sendSecurityCode", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Exactly one of these methods fires for each reply that login receives.
     */
    public interface LoginCompleteCallBack {
        void onTwoFactorNeed(String loginToken);

        void onInvalidCredentials(String error);

        void onInvalidDomain();

        void onSecurityCodeNeed();

        void onLoginSuccess();
    }

    /**
     * Shared by sendTwoFactor and sendSecurityCode; each routes its catch-all failures to its own
     * invalid-code method.
     */
    public interface TwoFactorCompleteCallBack {
        void onInvalidSecurityCode(String error);

        void onTwoFactorSuccess();

        void onInvalidTwoFactorCode(String error);

        void onLoginExpired(String error);
    }
}
