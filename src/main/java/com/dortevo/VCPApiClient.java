/*
 * Wraps the shared VCPAPI object in a singleton that turns softphone operations into OAuth POST
 * requests: app config, call history, directory, web phone start and credentials, call-handling,
 * 7-digit calling and caller-ID settings, and voicemail listing, delete, save, playback and
 * transcription. Each public method builds a String map whose OPTION key names the server
 * operation, adds its parameters, and passes it to VCPAPI.postOAuthRequest with a
 * PostRequestCallback. When completed runs, the response code and text are parsed into the
 * operation's own response type and into a LoginResponse, and the outcome goes to one method of
 * the caller's callback. The only instance state is the VCPAPI reference, which initVcpApi obtains
 * after setting VCPAPI up from the stored login domain.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.Utils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.HashMap;

/**
 * Callers reach this class only through getInstance because the constructor is private; every
 * request method is fire-and-forget from the caller's side, returning nothing and reporting
 * results only through the callback object it was given.
 */
public class VCPApiClient {
    private static final String TAG = "VCPApiClient";
    /**
     * Each OPTION value below is sent under the "OPTION" key of a request map and tells the server
     * which operation to run; the rest of the map carries that operation's parameters.
     */
    private static final String VCP_OPTION_APP_CONFIG_DATA = "appConfigData";
    private static final String VCP_OPTION_WEB_PHONE_CREDENTIALS = "WebPhoneCredentials";
    private static final String VCP_OPTION_WEB_PHONE_START = "WebPhoneStart";
    private static final String VCP_OPTION_SOFT_PHONE_CALL_HISTORY = "SoftPhoneCallHistory";
    private static final String VCP_OPTION_SOFT_PHONE_CONTACTS = "SoftPhoneContacts";

    /**
     * Settings come in read and update pairs; the read methods report success with
     * onSuccess(message, false) and the update methods with onSuccess(message, true), so one
     * callback can tell a fetch from a save.
     */
    private static final String VCP_OPTION_SOFT_PHONE_CALL_HANDLING = "SoftPhoneCallHandling";
    private static final String VCP_OPTION_SOFT_PHONE_CALL_HANDLING_UPDATE = "SoftPhoneCallHandlingUpdate";
    private static final String VCP_OPTION_SOFT_PHONE_7_DIGIT_CALLING = "SoftPhone7DigitCalling";
    private static final String VCP_OPTION_SOFT_PHONE_7_DIGIT_CALLING_UPDATE = "SoftPhone7DigitCallingUpdate";
    private static final String VCP_OPTION_SOFT_PHONE_CALLER_ID = "SoftPhoneCallerId";
    private static final String VCP_OPTION_SOFT_PHONE_CALLER_ID_UPDATE = "SoftPhoneCallerIdUpdate";

    /**
     * Voicemail options cover listing, deleting and saving; delete and save identify the message
     * through a key built from its id rather than a fixed parameter name.
     */
    private static final String VCP_OPTION_SOFT_PHONE_VOICEMAIL = "SoftPhoneVoicemail";
    private static final String VCP_OPTION_SOFT_PHONE_VOICEMAIL_DELETE = "SoftPhoneVoicemailDelete";
    private static final String VCP_OPTION_SOFT_PHONE_VOICEMAIL_SAVE = "SoftPhoneVoicemailSave";


    private static final String VCP_OPTION_CSP_REPORT = "CSPREPORT";

    private static final String VCP_OPTION_SOFT_PHONE_PLAY_VOICEMAIL = "SoftPhonePlayVoicemail";
    private static final String VCP_OPTION_SOFT_PHONE_TRANSCRIPTION = "SoftPhoneVoicemailTranscript";
    /**
     * Set by initVcpApi from VCPAPI.getInstance(); every request method tests it for null and, if
     * so, only logs and never invokes the callback.
     */
    private VCPAPI mVcpApi;
    /**
     * Lazily created by getInstance and kept for the life of the process; it is a plain static
     * field with no synchronization around its creation.
     */
    private static VCPApiClient  sInstance;
    /**
     * Returns the single client, creating it on first use. initVcpApi runs on every call, not just
     * the first, so a domain saved after an earlier call with an empty domain can still trigger
     * VCPAPI.setup later, as long as mVcpApi was never set non-null.
     */
    public static VCPApiClient getInstance() {
        if (sInstance == null) {
            sInstance = new VCPApiClient();
        }
        // Re-running initialization here is what lets a client created before login pick up the
        // domain afterwards. On the very first call it runs twice, once from the constructor and
        // once here; the second run skips setup when the first already left mVcpApi non-null.
        sInstance.initVcpApi();
        return sInstance;
    }
    /**
     * Private so that getInstance is the only way to obtain a client.
     */
    private VCPApiClient() {
        initVcpApi();
    }

    /**
     * Reads the domain from LoginPreference and, only while mVcpApi is still null and the domain
     * is non-empty, calls VCPAPI.setup with that domain and the app user agent. getDomain must
     * return a non-null string, since isEmpty is called on it directly. Once mVcpApi is non-null,
     * setup is not repeated even if the stored domain changes.
     */
    private void initVcpApi() {
        String domain = LoginPreference.getDomain();
        XLogger.d("VCPApiClient::initVcpApi", "domain: " + domain);
        if (mVcpApi == null) {
            // An empty domain means there is nothing to point VCPAPI at, so setup is skipped and
            // the field is filled from whatever VCPAPI.getInstance currently holds.
            if (!domain.isEmpty()) {
                XLogger.d("VCPApiClient::initVcpApi", "setting up vcpAPi domain");
                VCPAPI.setup(domain, AppUtils.getAppUserAgent());
            }
        }
        // Runs whether or not setup ran, so mVcpApi always mirrors VCPAPI.getInstance() after this
        // method; request methods rely on their own null check for the case where that is null.
        mVcpApi = VCPAPI.getInstance();
    }

    /**
     * Requests the app configuration for appId and maps the reply onto AppConfigResponseCallback.
     * Checks run in a fixed order: token refresh failure, then success, then unauthorized, then
     * invalid token, then server down; the first that matches picks the callback method.
     */
    public void appConfigData(int appId, final VCPApiClientCallback.AppConfigResponseCallback appConfigResponseCB) {
        XLogger.d("VCPApiClient::appConfigData", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_APP_CONFIG_DATA);
        // The id is sent as its decimal text, so appId 7 becomes the string "7".
        postContent.put("appId", Integer.toString(appId));
        if (mVcpApi != null) {
            // postOAuthRequest takes the map, the callback, a request type and a file name; JSON
            // with an empty file name is the form used for the data requests here.
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::appConfigData::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    // Both objects are parsed from the same code and text: LoginResponse answers
                    // whether the token refresh failed, while AppConfigDataResponse answers
                    // success, unauthorized, invalid token and server down for this operation.
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    AppConfigDataResponse appConfigMessage = new AppConfigDataResponse(responseCode, responseText);
                    XLogger.d("VCPApiClient::appConfigData::completed", "appConfigMessage: " + appConfigMessage.getMessage() + " isSuccess? " + appConfigMessage.isSuccessful());
                    XLogger.d("VCPApiClient::appConfigData::completed", "loginResponseMessage: " + loginResponse.getMessage());
                    XLogger.d("VCPApiClient::appConfigData::completed", "loginResponse token failed: " + loginResponse.isTokenRefreshFailed());
                    // Token refresh failure is tested before anything else, so even a reply that
                    // AppConfigDataResponse would call successful is reported through
                    // onInvalidToken when the refresh failed.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::appConfigData::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        appConfigResponseCB.onInvalidToken(loginResponse.getMessage());
                    } else {
                        // On success the parsed AppConfigDataResponse itself is handed to the
                        // callback, so the caller reads the config from that object.
                        if (appConfigMessage.isSuccessful()) {
                            appConfigResponseCB.onAppConfigSuccess(appConfigMessage);
                        } else {
                            // Unauthorized is tested before invalid token, so a reply flagged as
                            // both goes to onUnauthorizedAccess; both callbacks receive the
                            // message parsed from the reply.
                            if (appConfigMessage.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::appConfigData::completed", "UNAUTHORIZED ACCOUNT!"+ appConfigMessage.getMessage());
                                appConfigResponseCB.onUnauthorizedAccess(appConfigMessage.getMessage());
                            } else if (appConfigMessage.isTokenInvalid()) {
                                XLogger.d("VCPApiClient::appConfigData::completed", "INVALID TOKEN!"+ appConfigMessage.getMessage());
                                appConfigResponseCB.onInvalidToken(appConfigMessage.getMessage());
                            } else if (appConfigMessage.isServerDown()) {
                                appConfigResponseCB.onServerDown();
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::appConfigData", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Loads the call history with no parameters beyond the OPTION key. Every failure path ends in
     * onUnauthorizedAccess, with either the LoginResponse message, the parsed message, or the
     * localized session-expired text as its argument.
     */
    public void SoftPhoneCallHistory(final VCPApiClientCallback.WebPhoneCallHistoryResponseCallback callBack) {
        XLogger.d("VCPApiClient::SoftPhoneCallHistory", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_CALL_HISTORY);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhoneCallHistory::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    WebPhoneCallHistoryResponse message = new WebPhoneCallHistoryResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh is reported before the history's own status is looked
                    // at, using LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhoneCallHistory::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callBack.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhoneCallHistory::completed", "success load call history");
                            // onSuccess receives a second WebPhoneCallHistoryResponse parsed from
                            // the same code and text, not the instance used for the status checks
                            // above.
                            callBack.onSuccess(new WebPhoneCallHistoryResponse(responseCode, responseText));
                        } else {
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhoneCallHistory::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callBack.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhoneCallHistory::completed", "might be access token is not available?");
                                callBack.onUnauthorizedAccess(AppUtils.getString(R.string.session_expired_message));
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneCallHistory", "VCPAPI is null. Need to setup VcpApi.");
        }
    }


    /**
     * Loads the directory of contacts. Success and failure are judged with a
     * WebPhoneCallHistoryResponse parse of the reply, and the routing of failures matches
     * SoftPhoneCallHistory, ending in onUnauthorizedAccess.
     */
    public void VCPDirectory(final VCPApiClientCallback.VCPDirectoryResponseCallback callBack) {
        XLogger.d("VCPApiClient::VCPDirectory", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_CONTACTS);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::VCPDirectory::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    WebPhoneCallHistoryResponse message = new WebPhoneCallHistoryResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // Checked first so that a failed refresh is reported with LoginResponse's
                    // message regardless of the directory status.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::VCPDirectory::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callBack.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::VCPDirectory::completed", "success load call history");
                            // The payload handed to onSuccess is a VCPAddressBookResponse built
                            // from the same code and text, so the caller gets address book parsing
                            // rather than the object used for the status test.
                            callBack.onSuccess(new VCPAddressBookResponse(responseCode, responseText));
                        } else {
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::VCPDirectory::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callBack.onUnauthorizedAccess(message.getMessage());
                            } else {
                                // Falls back to the localized session-expired text for any failure
                                // that is not flagged unauthorized.
                                XLogger.d("VCPApiClient::WebPhoneCallHistory::completed", "might be access token is not available?");
                                callBack.onUnauthorizedAccess(AppUtils.getString(R.string.session_expired_message));
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneCallHistory", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Asks the server to start the web phone and reports through WebPhoneStartResponseCallback. It
     * has a single failure method, onWebPhoneStartFailed, used both for token refresh failures and
     * for any other unsuccessful reply.
     */
    public void WebPhoneStart(final VCPApiClientCallback.WebPhoneStartResponseCallback webPhoneStartResponseCB) {
        XLogger.d("VCPApiClient::WebPhoneStart", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_WEB_PHONE_START);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::WebPhoneStart::completed", "WebPhoneStartResponseCallback responseCode: " + responseCode + " responseText: " + responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    WebPhoneStartResponse webPhoneStartResponse = new WebPhoneStartResponse(responseCode, responseText);
                    // A failed refresh is passed on with LoginResponse's message before the start
                    // response's own success flag is examined.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::WebPhoneStart::completed", "webphone start failed: " + loginResponse.getMessage());
                        webPhoneStartResponseCB.onWebPhoneStartFailed(loginResponse.getMessage());
                    } else {
                        // On success the parsed WebPhoneStartResponse is passed through unchanged
                        // for the caller to read.
                        if (webPhoneStartResponse.isSuccessful()) {
                            XLogger.d("VCPApiClient::WebPhoneStart::completed", "webphone start response success!");
                            webPhoneStartResponseCB.onWebPhoneStartSuccess(webPhoneStartResponse);
                        } else {
                            XLogger.d("VCPApiClient::WebPhoneStart::completed", "webphone start other failed: " + loginResponse.getMessage());
                            String errorMessage;
                            // The failure text depends on LoginResponse's responseCode field: a
                            // code of 999 is replaced by the localized session-expired string, and
                            // any other code passes LoginResponse's message through. For example,
                            // a reply with code 999 reaches the caller as the session-expired
                            // text, while code 500 reaches it with whatever message LoginResponse
                            // parsed.
                            if(loginResponse.responseCode == 999) {
                                errorMessage = AppUtils.getString(R.string.session_expired_message);
                            } else {
                                errorMessage = loginResponse.getMessage();
                            }
                            XLogger.d("VCPApiClient::WebPhoneStart::completed", "webphone start other failed, message: " + errorMessage);
                            webPhoneStartResponseCB.onWebPhoneStartFailed(errorMessage);
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneCallHistory", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Fetches the web phone credentials and reports through WebPhoneCredentialsResponseCallback's
     * completed and failed methods, following the same order of checks as WebPhoneStart.
     */
    public void WebPhoneCredentials(final VCPApiClientCallback.WebPhoneCredentialsResponseCallback webPhoneCredentialsResponseCB) {
        XLogger.d("VCPApiClient::WebPhoneCredentials", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_WEB_PHONE_CREDENTIALS);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    // The response carries credentials, so only the code is logged
                    XLogger.d("VCPApiClient::WebPhoneCredentials::completed", "responseCode: " + responseCode);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    WebPhoneCredentialsResponse webPhoneCredentialsResponse = new WebPhoneCredentialsResponse(responseCode, responseText);
                    // Refresh failure wins over the credentials response's own status and is sent
                    // to failed with LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::WebPhoneCredentials::completed", "WebPhoneCredentials failed: " + loginResponse.getMessage());
                        webPhoneCredentialsResponseCB.failed(loginResponse.getMessage());
                    } else {
                        // On success the parsed WebPhoneCredentialsResponse is handed to
                        // completed, so the caller reads the credentials from that object.
                        if (webPhoneCredentialsResponse.isSuccessful()) {
                            XLogger.d("VCPApiClient::WebPhoneCredentials::completed", "WebPhoneCredentials response success!");
                            webPhoneCredentialsResponseCB.completed(webPhoneCredentialsResponse);
                        } else {
                            XLogger.d("VCPApiClient::WebPhoneCredentials::completed", "WebPhoneCredentials start other failed: " + loginResponse.getMessage());
                            String errorMessage;
                            // As in WebPhoneStart, code 999 becomes the localized session-expired
                            // text and other codes keep LoginResponse's message.
                            if(loginResponse.responseCode == 999) {
                                errorMessage = AppUtils.getString(R.string.session_expired_message);
                            } else {
                                errorMessage = loginResponse.getMessage();
                            }
                            XLogger.d("VCPApiClient::WebPhoneCredentials::completed", "WebPhoneCredentials start other failed, message: " +errorMessage);
                            webPhoneCredentialsResponseCB.failed(errorMessage);
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::WebPhoneCredentials", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Reads the call-handling settings and reports through a SettingsResponseCallback typed on
     * CallHandlingResponse.
     */
    public void SoftPhoneCallHandling(final VCPApiClientCallback.SettingsResponseCallback<CallHandlingResponse> callback) {
        XLogger.d("VCPApiClient::SoftPhoneCallHandling", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_CALL_HANDLING);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhoneCallHandling::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    CallHandlingResponse message = new CallHandlingResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // Refresh failure is tested first and reported with LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhoneCallHandling::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhoneCallHandling::completed", "success load call handling settings");
                            // false marks this as a load rather than an update;
                            // SoftPhoneCallHandlingUpdate reports through the same callback type
                            // with true.
                            callback.onSuccess(message, false);
                        } else {
                            // An unauthorized reply passes the parsed message on; any other
                            // failure falls to the next branch.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhoneCallHandling::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhoneCallHandling::completed", "might be access token is not available?");
                                // Unlike the history and directory methods, the fallback here
                                // passes the raw response text to onUnauthorizedAccess rather than
                                // a localized string.
                                callback.onUnauthorizedAccess(responseText);
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneCallHandling", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Saves call-handling settings from settingMap. The caller's map is written into and sent as
     * is: the OPTION key and eight mailbox flags are added to it, so the caller's map holds those
     * entries after the call.
     */
    public void SoftPhoneCallHandlingUpdate(final VCPApiClientCallback.SettingsResponseCallback<CallHandlingResponse> callback, HashMap<String, String> settingMap) {
        XLogger.d("VCPApiClient::SoftPhoneCallHandlingUpdate", "");
        settingMap.put("OPTION", VCP_OPTION_SOFT_PHONE_CALL_HANDLING_UPDATE);
        // These eight keys are set to the string "true" on every update; put replaces any value
        // the caller placed under the same key, so they cannot be sent with another value through
        // this method.
        settingMap.put("mailboxTransferType0", "true");
        settingMap.put("mailboxNoAnswerType0", "true");
        settingMap.put("mailboxFailOverType0", "true");
        settingMap.put("mailboxBlockCallerId0", "true");
        settingMap.put("mailboxBlockAnonymousCalls0", "true");
        settingMap.put("mailboxDndMode0", "true");
        settingMap.put("mailboxDisableCallWaiting0", "true");
        settingMap.put("mailboxRoboCalling0", "true");
        if (mVcpApi != null) {
            // The caller's own map object is what gets posted, carrying the caller's setting
            // entries alongside the keys added above.
            mVcpApi.postOAuthRequest(settingMap, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhoneCallHandlingUpdate::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    CallHandlingResponse message = new CallHandlingResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh is reported with LoginResponse's message before the
                    // update's own status is checked.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhoneCallHandlingUpdate::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhoneCallHandlingUpdate::completed", "success update call handling");
                            // true tells the callback this success followed an update, not a plain
                            // load.
                            callback.onSuccess(message, true);
                        } else {
                            // An unauthorized reply passes the parsed message on; the fallback
                            // branch below only logs.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhoneCallHandlingUpdate::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhoneCallHandlingUpdate::completed", "might be access token is not available?");
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneCallHandlingUpdate", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Reads the 7-digit calling settings and reports through a SettingsResponseCallback typed on
     * DigitCallingResponse.
     */
    public void SoftPhone7DigitCalling(final VCPApiClientCallback.SettingsResponseCallback<DigitCallingResponse> callback) {
        XLogger.d("VCPApiClient::SoftPhone7DigitCalling", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_7_DIGIT_CALLING);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhone7DigitCalling::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    DigitCallingResponse message = new DigitCallingResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh is reported first with LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhone7DigitCalling::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhone7DigitCalling::completed", "success load call handling settings");
                            // false marks this as a load, matching the other settings read
                            // methods.
                            callback.onSuccess(message, false);
                        } else {
                            // An unauthorized reply passes the parsed message on; the fallback
                            // branch below only logs.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhone7DigitCalling::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhone7DigitCalling::completed", "might be access token is not available?");

                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhone7DigitCalling", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Saves the 7-digit calling settings. The area code, country code and account area strings are
     * sent under their own keys exactly as given, and useDefault is sent as text.
     */
    public void SoftPhone7DigitCallingUpdate(String mailboxAreaCode, String mailboxCountryCode, String radioAccountArea, boolean useDefault, final VCPApiClientCallback.SettingsResponseCallback<DigitCallingResponse> callback) {
        XLogger.d("VCPApiClient::SoftPhone7DigitCallingUpdate", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_7_DIGIT_CALLING_UPDATE);
        postContent.put("mailboxAreaCode", mailboxAreaCode);
        postContent.put("mailboxCountryCode", mailboxCountryCode);
        postContent.put("RADIO_ACCOUNT_AREA", radioAccountArea);
        // String.valueOf turns the flag into the text "true" or "false".
        postContent.put("useDefault", String.valueOf(useDefault));
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhone7DigitCallingUpdate::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    DigitCallingResponse message = new DigitCallingResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh is reported first with LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhone7DigitCallingUpdate::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhone7DigitCallingUpdate::completed", "success load call handling settings");
                            // true marks the success as coming from an update.
                            callback.onSuccess(message, true);
                        } else {
                            // An unauthorized reply passes the parsed message on; the fallback
                            // branch below only logs.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhone7DigitCallingUpdate::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhone7DigitCallingUpdate::completed", "might be access token is not available?");
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhone7DigitCallingUpdate", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Reads the caller-ID settings and reports through a SettingsResponseCallback typed on
     * CallerIdSettingsResponse.
     */
    public void SoftPhoneCallerId(final VCPApiClientCallback.SettingsResponseCallback<CallerIdSettingsResponse> callback) {
        XLogger.d("VCPApiClient::SoftPhoneCallerId", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_CALLER_ID);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhoneCallerId::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    CallerIdSettingsResponse message = new CallerIdSettingsResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // Token refresh failure is checked before the caller-ID response's own flags.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhoneCallerId::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhoneCallerId::completed", "success load call handling settings");
                            // false marks the success as a load.
                            callback.onSuccess(message, false);
                        } else {
                            // An unauthorized reply passes the parsed message on; the fallback
                            // branch below only logs.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhoneCallerId::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhoneCallerId::completed", "might be access token is not available?");
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneCallerId", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Sets the default caller ID; the value is sent unchanged under the mailboxDefaultCallerId key
     * alongside the OPTION key.
     */
    public void SoftPhoneCallerIdUpdate(String mailboxDefaultCallerId, final VCPApiClientCallback.SettingsResponseCallback<CallerIdSettingsResponse> callback) {
        XLogger.d("VCPApiClient::SoftPhoneCallerIdUpdate", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_CALLER_ID_UPDATE);
        postContent.put("mailboxDefaultCallerId", mailboxDefaultCallerId);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhoneCallerIdUpdate::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    CallerIdSettingsResponse message = new CallerIdSettingsResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh is reported first with LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhoneCallerIdUpdate::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhoneCallerIdUpdate::completed", "success load call handling settings");
                            // true marks the success as coming from an update.
                            callback.onSuccess(message, true);
                        } else {
                            // An unauthorized reply passes the parsed message on; the fallback
                            // branch below only logs.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhoneCallerIdUpdate::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhoneCallerIdUpdate::completed", "might be access token is not available?");
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneCallerIdUpdate", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Loads the voicemail list and reports through VoicemailResponseCallback, whose onSuccess
     * takes only the parsed response.
     */
    public void SoftPhoneVoicemail(final VCPApiClientCallback.VoicemailResponseCallback callback) {
        XLogger.d("VCPApiClient::SoftPhoneVoicemail", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_VOICEMAIL);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhoneVoicemail::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    VoicemailResponse message = new VoicemailResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh is reported first with LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhoneVoicemail::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhoneVoicemail::completed", "success load call handling settings");
                            // The parsed VoicemailResponse is handed over as is; this callback has
                            // no load-or-update flag.
                            callback.onSuccess(message);
                        } else {
                            // An unauthorized reply passes the parsed message on; the fallback
                            // branch below only logs.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhoneVoicemail::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhoneVoicemail::completed", "might be access token is not available?");
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneVoicemail", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Deletes one voicemail and reports through the same VoicemailResponseCallback as the list
     * request, so the caller receives the server's VoicemailResponse for the delete.
     */
    public void SoftPhoneVoicemailDelete(String voicemailId, final VCPApiClientCallback.VoicemailResponseCallback callback) {
        XLogger.d("VCPApiClient::SoftPhoneVoicemailDelete", "");
        HashMap postContent = new HashMap();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_VOICEMAIL_DELETE);
        // The key is built from the id and the value is the id itself; for id 42 the map gets
        // voicemailBulkId42 mapped to 42.
        postContent.put("voicemailBulkId" + voicemailId, voicemailId);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhoneVoicemailDelete::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    VoicemailResponse message = new VoicemailResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh is reported first with LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhoneVoicemailDelete::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhoneVoicemailDelete::completed", "success load voicemails");
                            // On success the callback receives the VoicemailResponse parsed from
                            // the delete reply.
                            callback.onSuccess(message);
                        } else {
                            // An unauthorized reply passes the parsed message on; the fallback
                            // branch below only logs.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhoneVoicemailDelete::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhoneVoicemailDelete::completed", "might be access token is not available?");
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneVoicemailDelete", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Saves one voicemail, with the same parameter layout and callback routing as
     * SoftPhoneVoicemailDelete; only the OPTION value differs.
     */
    public void SoftPhoneVoicemailSave(String voicemailId, final VCPApiClientCallback.VoicemailResponseCallback callback) {
        XLogger.d("VCPApiClient::SoftPhoneVoicemailSave", "");
        HashMap postContent = new HashMap();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_VOICEMAIL_SAVE);
        // Same key scheme as delete: id 42 is sent as voicemailBulkId42 mapped to 42.
        postContent.put("voicemailBulkId" + voicemailId, voicemailId);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhoneVoicemailSave::completed", "responseCode: " + responseCode + " responseText: " + responseText);
                    VoicemailResponse message = new VoicemailResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh is reported first with LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhoneVoicemailSave::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhoneVoicemailSave::completed", "success load voicemails");
                            // On success the callback receives the VoicemailResponse parsed from
                            // the save reply.
                            callback.onSuccess(message);
                        } else {
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhoneVoicemailSave::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhoneVoicemailSave::completed", "might be access token is not available?");
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneVoicemailSave", "VCPAPI is null. Need to setup VcpApi.");
        }
    }


    /**
     * Fetches one voicemail's audio as a file and reports through VoicemailPlayResponseCallback.
     * On success the callback gets back the voicemail id and the download flag the caller passed
     * in, rather than a parsed response object.
     */
    public void SoftPhonePlayVoicemail(String voicemailId, boolean download, final VCPApiClientCallback.VoicemailPlayResponseCallback callback) {
        XLogger.d("VCPApiClient::SoftPhonePlayVoicemail", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_PLAY_VOICEMAIL);
        postContent.put("voicemailId", voicemailId);
        postContent.put("download", "true");
        if (mVcpApi != null) {
            // This request uses RequestType.FILE and a file name from Utils.generateFileName built
            // from "vm", the voicemail id and "wav", which is how VCPAPI is told where the fetched
            // audio goes.
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhonePlayVoicemail::completed", "responseCode: " + responseCode + " responseText: " + responseText + " ");
                    VoicemailResponse message = new VoicemailResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh is reported first with LoginResponse's message.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhonePlayVoicemail::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onUnauthorizedAccess(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhonePlayVoicemail::completed", "success load file!");
                            // onDownloaded carries only the id and the caller's flag, so the
                            // caller locates the audio by the same id it asked for.
                            callback.onDownloaded(voicemailId, download);
                        } else {
                            // An unauthorized reply passes the parsed message on; any other
                            // failure falls to the next branch.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhonePlayVoicemail::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onUnauthorizedAccess(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhonePlayVoicemail::completed", "might be access token is not available? or error");
                                XLogger.d("VCPApiClient::SoftPhonePlayVoicemail", responseCode + " " + responseText);
                                // Any other failure is reported through onUnauthorizedAccess with
                                // the localized voicemail-not-found string, after the code and
                                // text are logged.
                                callback.onUnauthorizedAccess(AppUtils.getString(R.string.voicemail_not_found_message));
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.FILE, Utils.generateFileName("vm", voicemailId, "wav"));
        } else {
            XLogger.d("VCPApiClient::SoftPhonePlayVoicemail", "VCPAPI is null. Need to setup VcpApi.");
        }
    }

    /**
     * Requests the transcript of one voicemail by id and reports through
     * VoicemailTranscribeResponseCallback.
     */
    public void SoftPhoneVoicemailTranscription(String voicemailId, final VCPApiClientCallback.VoicemailTranscribeResponseCallback callback) {
        XLogger.d("VCPApiClient::SoftPhoneVoicemailTranscription", "");
        HashMap<String, String> postContent = new HashMap<>();
        postContent.put("OPTION", VCP_OPTION_SOFT_PHONE_TRANSCRIPTION);
        postContent.put("voicemailId", voicemailId);
        if (mVcpApi != null) {
            mVcpApi.postOAuthRequest(postContent, new VCPAPI.PostRequestCallback() {
                @Override
                public void completed(int responseCode, String responseText) {
                    XLogger.d("VCPApiClient::SoftPhoneVoicemailTranscription::completed", "responseCode: " + responseCode + " responseText: " + responseText + " ");
                    VoicemailTranscriptionResponse message = new VoicemailTranscriptionResponse(responseCode, responseText);
                    LoginResponse loginResponse = new LoginResponse(responseCode, responseText);
                    // A failed token refresh goes to onTranscribeError, not onUnauthorizedAccess,
                    // since this callback type has no separate auth method.
                    if (loginResponse.isTokenRefreshFailed()) {
                        XLogger.d("VCPApiClient::SoftPhoneVoicemailTranscription::completed", "we failed to refresh token! or unauthorized account. go to login.");
                        callback.onTranscribeError(loginResponse.getMessage());
                    } else {
                        if (message.isSuccessful()) {
                            XLogger.d("VCPApiClient::SoftPhoneVoicemailTranscription::completed", "transcription success!");
                            // On success the parsed VoicemailTranscriptionResponse is handed over
                            // for the caller to read the transcript from.
                            callback.onTranscribeReceived(message);
                        } else {
                            // Unauthorized replies also go to onTranscribeError with the parsed
                            // message; other failures are only logged with their code and text.
                            if (message.isUnAuthorized()) {
                                XLogger.d("VCPApiClient::SoftPhoneVoicemailTranscription::completed", "unauthorized, do go here? or only in token refresh failed?");
                                callback.onTranscribeError(message.getMessage());
                            } else {
                                XLogger.d("VCPApiClient::SoftPhoneVoicemailTranscription::completed", "might be access token is not available? or error");
                                XLogger.d("VCPApiClient::SoftPhoneVoicemailTranscription", responseCode + " " + responseText);
                            }
                        }
                    }
                }
            }, VCPAPI.RequestType.JSON, "");
        } else {
            XLogger.d("VCPApiClient::SoftPhoneVoicemailTranscription", "VCPAPI is null. Need to setup VcpApi.");
        }
    }
}
