/*
 * Runs one softphone session over a secure WebSocket signaling channel plus a separate media
 * layer. start asks VCPApiClient for start parameters, then opens a blocking connection to the
 * domain on the returned port. After that, callbacks from WebPhoneSignalClient move
 * registrationStatus from STARTING through IN_PROGRESS and REGISTERED to XCL_PHONE_READY. Call
 * actions such as answer, call out, hold, transfer, join and hangup send signaling through the
 * signal client and drive media through the WebPhoneRTCInterface; each media setup first passes
 * through prepICE to get ICE credentials. Calls live in CallManager, and each state change is
 * pushed to WebPhoneControllerInterfaceManager. init must run before getInstance returns a usable
 * instance.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.ServerCalls;
import com.dortevo.xclsoftphone.ServerCallsManager;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.SharedPreferenceHelper;
import com.dortevo.xclsoftphone.util.WebPhoneServiceStub;
import com.dortevo.xclsoftphone.util.XLogger;

import java.net.URISyntaxException;
import java.util.Map;

import org.java_websocket.framing.CloseFrame;

/**
 * Process-wide singleton that also serves as the listener for its own signal client, so signaling
 * events arrive through the interface methods further down.
 */
public class WebPhone implements WebPhoneSignalClientInterface {

    /**
     * Set by the first init call only; getInstance returns null until then.
     */
    private static WebPhone sInstance;

    private static final String TAG = "WebPhone";

    private static final long FIREBASE_CANCEL_DELAY_MS = 500;

    /**
     * Host used both for the signaling URL and for the first VCPAPI setup. A null or empty value
     * makes needsSetup return true, and wakeup refills it from LoginPreference.
     */
    private String domain;

    /**
     * Set to null by start so that openSignalChannel builds a fresh client. reject, _hold,
     * bargeIn, transfer and join use it directly, so they expect start to have created it.
     */
    WebPhoneSignalClient webPhoneSignalClient;
    /**
     * Media side supplied through init; openSignalChannel hands it the signal client before
     * connecting.
     */
    WebPhoneRTCInterface webPhoneRTC;
    private final WebPhoneControllerInterfaceManager webPhoneControllerInterfaceManager;
    /**
     * Written by the start path, the signaling callbacks and the prepICE transport failure. Most
     * transitions are also reported through onRegistrationUpdated; the start failures are not.
     */
    private RegistrationStatus registrationStatus;

    boolean isVideo = false;
    /**
     * Zero means not yet known. start resets it, so the next start response seeds this field and
     * the four fields below it, and onConnectionOpen sends the value with the register request.
     */
    long deviceLineAccount = 0;
    /**
     * Default port, replaced by webPhonePort from the start response before the URL is built.
     */
    int signalPort = 59008;

    /**
     * When true, onRegistered also requests the agent feature service after registering.
     */
    boolean isACDAgent = false;
    int xclPhoneAPI = 0;

    public enum RegistrationStatus {
        STARTING,
        START_FAILED,
        UNREGISTERED,
        IN_PROGRESS,
        REGISTERED,
        XCL_PHONE_READY
    }

    /**
     * An empty value means not loaded yet. getFirebaseToken fills it lazily from shared
     * preferences under the "firebaseToken" key.
     */
    private String fireBaseToken = "";
    /**
     * Last agent status accepted by onAsFeature. It starts as logged off and changes only to one
     * of the six names that switch recognizes.
     */
    private String asFeatureAgentStatus = "AgentLoggedOffEvent";

    /**
     * Mirrors the last counts from onMessages so that callers can read them through the getters
     * without waiting for another event.
     */
    private int newMessages = 0;
    private int totalMessages = 0;

    /**
     * Cached credentials passed to every peer connection. prepICE fetches new ones only when this
     * is null or isExpired reports true.
     */
    private WebPhoneCredentialsResponse webPhoneICECredentials = null;

    /**
     * Only the first call builds the instance; later calls leave it unchanged and ignore their
     * argument.
     */
    public static void init(WebPhoneRTCInterface webPhoneRTCInterface) {
        if (sInstance == null) {
            sInstance = new WebPhone(webPhoneRTCInterface);
        }
    }

    public static WebPhone getInstance() {
        return sInstance;
    }

    /**
     * No connection is opened here. The phone stays UNREGISTERED until start runs.
     */
    private WebPhone(WebPhoneRTCInterface webPhoneRTC) {
        XLogger.d(TAG + "::WebPhone", "********************* CREATING WebPhone Instance ********************");
        this.webPhoneRTC = webPhoneRTC;
        this.webPhoneControllerInterfaceManager = WebPhoneControllerInterfaceManager.getInstance();
        this.registrationStatus = RegistrationStatus.UNREGISTERED;
    }

    public RegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    public boolean needsSetup() {
        return domain == null || domain.isEmpty();
    }

    /**
     * Changes only the field. No controller update is sent and no socket is closed, so afterwards
     * exit returns early, and a STARTING state no longer blocks start, although an open socket
     * still does.
     */
    public void resetRegistrationStatus() {
        this.registrationStatus = RegistrationStatus.UNREGISTERED;
        XLogger.d(TAG + "::resetRegistrationStatus", "registrationStatus: " + registrationStatus);
    }

    /**
     * Begins a start unless one is in progress or a socket is already open. The request itself
     * runs asynchronously through onDisconnect, and the outcome arrives later through its
     * callbacks and the signaling callbacks.
     */
    public void start(String domain) {
        XLogger.d(TAG + "::start", "********** domain " + domain + " registrationStatus: " + registrationStatus);

        if (isWebPhoneStarting()) {
            XLogger.d(TAG + "::start", "WebPhone is already running or starting!!!!!!!!!!!!");
            return;
        }

        // Marking STARTING before the asynchronous request makes repeated start or wakeup calls
        // return early until the state moves on.
        registrationStatus = RegistrationStatus.STARTING;
        webPhoneControllerInterfaceManager.onRegistrationUpdated(registrationStatus);
        this.domain = domain;
        // Clearing both values forces onPeerSignal to copy fresh settings and forces
        // openSignalChannel to build a new client with the new domain and port.
        deviceLineAccount = 0;
        webPhoneSignalClient = null;

        // VCPAPI is set up only once. A later start with a different domain still reuses the
        // existing API instance, while the signaling URL uses the new domain.
        if (VCPAPI.getInstance() == null) {
            VCPAPI.setup(domain, AppUtils.getAppUserAgent());
        }

        onDisconnect();
    }

    /**
     * Returns true while STARTING or while the current socket is open. STARTING ends when
     * onConnectionOpen sets IN_PROGRESS, or when a failure sets START_FAILED or UNREGISTERED.
     */
    public boolean isWebPhoneStarting() {
        XLogger.d(TAG + "::isWebPhoneStarting", "registrationStatus: " + registrationStatus);

        if (registrationStatus == RegistrationStatus.STARTING) {
            XLogger.e(TAG + "::isWebPhoneStarting", "webPhone is already trying to restart!");
            return true;
        }

        if (webPhoneSignalClient != null && webPhoneSignalClient.isOpen()) {
            XLogger.e(TAG + "::isWebPhoneStarting", "webPhone IS ALREADY RUNNING!!!!");
            return true;
        }
        XLogger.d(TAG + "::isWebPhoneStarting", "WebPhone is not running");
        return false;
    }

    /**
     * Sends the start request. On success, onPeerSignal opens signaling first, and only then are
     * the peer connection factory and camera track prepared. Because openSignalChannel blocks on
     * connect, that media setup waits until the socket has connected or failed.
     */
    private void onDisconnect() {
        XLogger.d(TAG + "::onDisconnect", "");
        VCPAPI.getInstance();
        VCPApiClient vcpApiClient = VCPApiClient.getInstance();
        vcpApiClient.WebPhoneStart(new VCPApiClientCallback.WebPhoneStartResponseCallback() {
            @Override
            public void onWebPhoneStartSuccess(WebPhoneStartResponse r) {
                XLogger.d(TAG + "::onDisconnect", "completed " + r.responseCode + " status:" + r.status + " result: " + r.result);
                // A reply arrived but was not successful. The status becomes START_FAILED without
                // a controller update, and the login state manager gets the generic start-failed
                // text.
                if (r.isSuccessful()) {
                    XLogger.d(TAG + "::onDisconnect", "");
                    onPeerSignal(r);
                    webPhoneRTC.initializePeerConnectionFactory();
                    webPhoneRTC.createVideoTrackFromCameraAndShowIt();
                } else {
                    XLogger.d(TAG + "::onDisconnect", "******** Start XCLPhone failed!!! WHAT DO I DO? ***** " + r.getResponseCode());
                    registrationStatus = RegistrationStatus.START_FAILED;
                    LoginStateManager.getInstance().onLoginFailed(AppUtils.getString(R.string.webphone_start_failed));
                }
            }

            @Override
            public void onWebPhoneStartFailed(String message) {
                XLogger.d(TAG + "::onDisconnect::onWebPhoneStartFailed", "******** Start XCLPhone failed!!! WHAT DO I DO? *****");
                XLogger.d(TAG + "::onDisconnect::onWebPhoneStartFailed", "message: " + message);
                // Transport-level failure. It is handled like an unsuccessful reply, and the
                // message is also stored as the notification message in settings.
                registrationStatus = RegistrationStatus.START_FAILED;
                SettingsPreference.setNotificationMessage(message);
                LoginStateManager.getInstance().onLoginFailed(AppUtils.getString(R.string.webphone_start_failed));
            }
        });
    }

    /**
     * Copies settings only when deviceLineAccount is still zero, which after start means the first
     * reply. For example, a reply with webPhonePort 59008 and a nonzero line account fills all
     * five fields, and any later reply within the same start is ignored.
     */
    private void onPeerSignal(WebPhoneStartResponse r) {
        XLogger.d(TAG + "::onPeerSignal", "");

        if (deviceLineAccount == 0) {
            deviceLineAccount = r.deviceLineAccount;
            isVideo = r.isVideoEnabled;
            signalPort = r.webPhonePort;
            isACDAgent = r.isACDAgent;
            xclPhoneAPI = r.xclPhoneAPI;
        }

        openSignalChannel();
    }

    /**
     * Does nothing when a client already exists. Otherwise it builds the URL from domain and
     * signalPort, so port 59008 gives a URL ending in ":59008", creates the client and connects it
     * on the calling thread.
     */
    private void openSignalChannel() {
        XLogger.d(TAG + "::openSignalChannel", "domain " + domain);
        if (webPhoneSignalClient == null) {
            try {
                String wssUrl = "wss://" + domain + ":" + signalPort;

                webPhoneSignalClient = new WebPhoneSignalClient(this, wssUrl);
                // The RTC layer gets the client before the connection opens, so it can send
                // signaling as soon as the socket is up.
                webPhoneRTC.setSignalClient(webPhoneSignalClient);

                XLogger.d(TAG + "::openSignalChannel", "connecting");
                // Blocks this thread until the handshake completes or fails. A successful open
                // reaches onConnectionOpen, which sends the registration.
                webPhoneSignalClient.connectBlocking();
                XLogger.d(TAG + "::openSignalChannel", "connected");
            } catch (URISyntaxException e) {
                XLogger.e(TAG + "::openSignalChannel", "failed ", e);
                onConnectionClose();
                LoginStateManager.getInstance().onLoginFailed("URISyntaxException: " + e.getLocalizedMessage());
            } catch (InterruptedException e) {
                XLogger.e(TAG + "::openSignalChannel", "failed2 ", e);
                onConnectionClose();
                LoginStateManager.getInstance().onLoginFailed("InterruptedException: " + e.getLocalizedMessage());
            } catch (IllegalStateException e) {
                XLogger.e(TAG + "::openSignalChannel", "failed3 ", e);
                onConnectionClose();
                LoginStateManager.getInstance().onLoginFailed("IllegalStateException: " + e.getLocalizedMessage());
            } catch (IllegalThreadStateException e) {
                XLogger.e(TAG + "::openSignalChannel", "failed4 ", e);
                onConnectionClose();
                LoginStateManager.getInstance().onLoginFailed("IllegalThreadStateException: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Continuation for prepICE. completed runs once usable credentials are cached; failure carries
     * the HTTP response code and a message that is either localized or comes from the server.
     */
    private interface prepICEResponseCB {
        void completed();
        void failure(int responseCode, String message);
    }

    private void setTurnCredentials(WebPhoneCredentialsResponse r) {
        webPhoneICECredentials = r;
    }

    /**
     * Answers a remote offer. The remote description from the call's SDP must be set before
     * createAnswer can build a matching answer, and streaming starts in between so the answer
     * includes local media. On credential failure only an unauthorized code is acted upon; other
     * failures are logged only.
     */
    private void onPeerInbound(Call call) {
        XLogger.d(TAG + "::onPeerInbound", "");
        prepICE(new prepICEResponseCB() {
            @Override
            public void completed() {
                XLogger.d(TAG + "::completed", "onPeer.prepICEResponseCB.completed");
                initializePeerConnections(call, webPhoneICECredentials);
                webPhoneRTC.setRemoteDescriptionOffer(call);
                startStreamingVideo(call);
                webPhoneRTC.createAnswer(call);
                call.setCallState(Call.CallState.CONNECTED);
                webPhoneControllerInterfaceManager.onCallStateUpdated(call);
            }

            @Override
            public void failure(int responseCode, String message) {
                XLogger.d(TAG + "::failure", "onPeer.prepICEResponseCB.failure responseCode: " + responseCode + " message: " + message);
                if (responseCode == VCPAPI.HTTP_UNAUTHORIZED) {
                    LoginStateManager.getInstance().onLoginFailed(AppUtils.getString(R.string.unauthorized_message));
                }
            }
        });
    }

    /**
     * Reuses cached credentials when they are present and not expired, and otherwise fetches new
     * ones. An unauthorized reply passes the localized unauthorized text to failure. Other
     * unsuccessful replies pass the server's message. A transport failure calls neither completed
     * nor failure; it sets START_FAILED and reports a login failure directly.
     */
    private void prepICE(final prepICEResponseCB prepICECB) {

        if (webPhoneICECredentials == null || webPhoneICECredentials.isExpired()) {
            VCPApiClient vcpApiClient = VCPApiClient.getInstance();
            vcpApiClient.WebPhoneCredentials(new VCPApiClientCallback.WebPhoneCredentialsResponseCallback() {
                @Override
                public void completed(WebPhoneCredentialsResponse r) {
                    if (r.isSuccessful()) {
                        XLogger.d(TAG + "::prepICE", "webPhoneICECredentials retrieve successful");
                        // The credentials are cached before completed runs, because every
                        // continuation reads webPhoneICECredentials rather than the response
                        // object.
                        setTurnCredentials(r);
                        prepICECB.completed();
                    } else {
                        if (r.isUnAuthorized()) {
                            XLogger.d(TAG + "::prepICE", "webPhoneICECredentials retrieve not successful. isUnAuthorized");
                            prepICECB.failure(r.responseCode, AppUtils.getString(R.string.unauthorized_message));
                        } else {
                            prepICECB.failure(r.responseCode, r.getMessage());
                            XLogger.d(TAG + "::prepICE", "webphoneCredentials retrieve not successful: " + r.isSuccessful());
                        }
                    }
                }

                @Override
                public void failed(String message) {
                    registrationStatus = RegistrationStatus.START_FAILED;
                    LoginStateManager.getInstance().onLoginFailed(AppUtils.getString(R.string.webphone_start_failed));
                }
            });
        } else {
            XLogger.d(TAG + "::prepICE", "WebPhoneICECredentials are not yet expired.");
            prepICECB.completed();
        }
    }

    /**
     * Offer side of a call. After the credentials are ready it creates the peer connection, starts
     * local streaming and lets the RTC layer send the offer. It serves new outbound calls,
     * onGetNewSdp re-invites and resume. Any failure reports a login failure, using the
     * unauthorized text for that code and a generic text otherwise.
     */
    private void onPeerOutbound(Call call) {
        XLogger.d(TAG + "::onPeerOutbound", "");
        prepICE(new prepICEResponseCB() {
            @Override
            public void completed() {
                XLogger.d(TAG + "::completed", "onPeerOutbound.prepICEResponseCB.completed");
                initializePeerConnections(call, webPhoneICECredentials);
                startStreamingVideo(call);
                webPhoneRTC.doCall(call);
            }

            @Override
            public void failure(int responseCode, String message) {
                XLogger.d(TAG + "::failure", "onPeerOutbound.prepICEResponseCB.failure " + message);
                if (responseCode == VCPAPI.HTTP_UNAUTHORIZED)
                    LoginStateManager.getInstance().onLoginFailed(AppUtils.getString(R.string.unauthorized_message));
                else
                    LoginStateManager.getInstance().onLoginFailed(AppUtils.getString(R.string.something_went_wrong));
            }
        });
    }

    private void onCallIn(Call call) {
        XLogger.d(TAG + "::onCallIn", "");
        onPeerInbound(call);
    }

    /**
     * Registers a new outbound call and reports it as CALLING before the credentials are fetched.
     * The call is returned while media setup may still be pending; the remote answer later arrives
     * in onAnswer, which sets CONNECTED.
     */
    public Call callOut(String destination) {
        XLogger.d(TAG + "::callOut", "");
        Call call = CallManager.createOutboundCall(destination);
        call.setCallState(Call.CallState.CALLING);
        webPhoneControllerInterfaceManager.onCallStateUpdated(call);

        onPeerOutbound(call);

        return call;
    }

    public void reject(Call call,String message) {
        XLogger.d(TAG + "::reject", "");
        webPhoneSignalClient.reject(call.getCallId(), message);
    }

    /**
     * Without a signal client it returns without touching the call. Otherwise it sends the hangup,
     * releases media, marks the call TERMINATED and removes it from CallManager. The controller is
     * notified last, so listeners see the final state.
     */
    public void hangup(Call call) {
        XLogger.d(TAG + "::hangup", "");

        if (webPhoneSignalClient == null) {
            XLogger.d(TAG + "::hangup", "webphonesignal is null??");
            return;
        }

        webPhoneSignalClient.hangup(call.getCallId());

        webPhoneRTC.reset(call);
        call.setCallState(Call.CallState.TERMINATED);
        CallManager.deleteCall(call);

        webPhoneControllerInterfaceManager.onCallStateUpdated(call);
    }

    /**
     * Sends the exit command when a signal client exists and we are not unregistered.
     */
    public void exit() {
        XLogger.d(TAG + "::exit", "registrationStatus: " + registrationStatus);

        if (webPhoneSignalClient == null || registrationStatus == RegistrationStatus.UNREGISTERED) {
            XLogger.d(TAG + "::exit", "failed to send exit command webPhoneSignalClient is " + webPhoneSignalClient + " or unregistered.");
            return;
        }

        XLogger.d(TAG + "::exit", "send exit command");
        webPhoneSignalClient.exit();
    }

    /**
     * Closes the socket for a while through the signal client, but only when it is open. When no
     * client exists nothing happens. wakeup reconnects later through start.
     */
    public void sleep() {
        XLogger.d(TAG + "::sleep", "");

        if (webPhoneSignalClient != null) {
            if (webPhoneSignalClient.isOpen()) {
                XLogger.d(TAG + "::sleep", "trying to close connection temporarily...");
                webPhoneSignalClient.sleepConnection();
            } else {
                XLogger.w(TAG + "::sleep", "connection is already closed...");
            }
        }
    }

    /**
     * Falls back to the domain saved at login when none is set in memory. start still returns
     * early if a start is pending or the socket is open.
     */
    public void wakeup() {
        XLogger.d(TAG + "::wakeup", "");

        if (domain == null || domain.isEmpty()) {
            domain = LoginPreference.getDomain();
        }

        XLogger.d(TAG + "::wakeUp", "domain " + domain);
        start(domain);
    }

    /**
     * Loads the saved token once. A null from preferences keeps the empty value, which
     * onRegistered treats as no token.
     */
    private String getFirebaseToken() {
        if (fireBaseToken.isEmpty()) {
            String savedToken = SharedPreferenceHelper.getStringValue("firebaseToken");
            if (savedToken != null) fireBaseToken = savedToken;
        }
        return fireBaseToken;
    }

    /**
     * Always persists the token, but sends it to the server only in the REGISTERED state. In any
     * other state, including XCL_PHONE_READY, it is only stored, and onRegistered sends it on the
     * next registration.
     */
    public void setFireBaseToken(String token) {
        XLogger.d(TAG + "::setFireBaseToken", "token updated");
        fireBaseToken = token;
        SharedPreferenceHelper.setStringValue("firebaseToken", token);
        if (registrationStatus.equals(RegistrationStatus.REGISTERED)) {
            webPhoneSignalClient.registerFireBaseToken(token);
        }
    }

    public void dial(String digits) {
        webPhoneRTC.sendDTMF(digits);
    }

    /**
     * Handles a push message addressed to this line. The "devid" value must equal the in-memory
     * line account, or the saved one when the in-memory value is zero. A "cancel" action removes
     * the matching call. An "intercept" value of "true" wakes the registration service and creates
     * a call. Every other message, including one without "devid", falls through to the error log.
     */
    public void onFireBaseMessage(Map<String, String> data) {
        XLogger.d(TAG + "::onFireBaseMessage", "");

        for (String key: data.keySet()) {
            XLogger.d(TAG + "::onFireBaseMessage", "  *** Key: " + key + ", Value: " + data.get(key) + " ***");
        }

        String messageDevId = data.get("devid");
        if (messageDevId != null) {
            long dla = deviceLineAccount;
            // If the saved value is empty, dla stays zero, so only a devid of "0" matches. A saved
            // value that is not numeric makes Long.parseLong throw a NumberFormatException.
            if (deviceLineAccount == 0) {
                String deviceLineAccountStr = SettingsPreference.getDeviceLineAccount();
                if (!deviceLineAccountStr.isEmpty()) {
                    dla = Long.parseLong(deviceLineAccountStr);
                }
            }
            if (messageDevId.equals(Long.toString(dla))) {
                // Cancellation notifies the controller only when CallManager returns a call for
                // this data. The call is deleted before the update so listeners see it gone.
                if ("cancel".equals(data.get("action"))) {
                    Call call = CallManager.cancelFireBaseCall(data);
                    if (call != null) {
                        CallManager.deleteCall(call);
                        webPhoneControllerInterfaceManager.onCallStateUpdated(call);
                    }
                    return;
                } else if ("true".equals(data.get("intercept"))) {
                    // The wakeup command goes out before the call is created, so the signaling
                    // connection can come back while the call is shown. The call is not answered
                    // here.
                    WebPhoneServiceStub.sendCommandToWebPhoneRegistrationService("ACTION_WAKEUP_WEBPHONE", null);
                    Call call = CallManager.createFireBaseCall(data);
                    webPhoneControllerInterfaceManager.onCallStateUpdated(call);
                    return;
                }
            } else {
                XLogger.i(TAG + "::onFireBaseMessage", "ignoring not our devId: " + deviceLineAccount + " dla: " + dla + " msgDevId: " + messageDevId);
            }
        }

        XLogger.e(TAG + "::onFireBaseMessage", "ignoring message " + data);
    }

    /**
     * Stores the server's intercept key on a known call. onActiveCalls later uses these keys to
     * match local calls with server calls.
     */
    @Override
    public void onInterceptKey(long callId, String key) {
        Call call = CallManager.findCall(callId);
        if (call == null) {
            XLogger.e(TAG + "::onInterceptKey", "ERROR onInterceptKey called with an unknown callId: " + callId);
            return;
        }

        call.setInterceptKey(key);
    }

    // callbacks from WebPhoneSignalClient

    @Override
    public void onConnectionOpen() {
        final String methodName = "onConnectionOpen";
        XLogger.d(TAG + "::" + methodName, "");

        // Send registration request
        webPhoneSignalClient.register(deviceLineAccount, AppUtils.getAppUserAgent());

        registrationStatus = RegistrationStatus.IN_PROGRESS;
        webPhoneControllerInterfaceManager.onRegistrationUpdated(registrationStatus);
        XLogger.d(TAG + "::" + methodName, "Peer socket: sent registration request");
    }

    /**
     * Every call sets UNREGISTERED and reports the generic start-failed login failure. That
     * includes the calls made from openSignalChannel's exception handlers.
     */
    @Override
    public void onConnectionClose() {
        final String methodName = "onConnectionClose";
        XLogger.d(TAG + "::" + methodName, "WebPhone socket closed");
        registrationStatus = RegistrationStatus.UNREGISTERED;
        webPhoneControllerInterfaceManager.onRegistrationUpdated(registrationStatus);

        LoginStateManager.getInstance().onLoginFailed(AppUtils.getString(R.string.webphone_start_failed));
    }

    @Override
    public void onUpdateStatus(int status) {
        final String methodName = "OnUpdateStatus";
        XLogger.d(TAG + "::" + methodName, "status " + status);
    }

    /**
     * Incoming call. findOrCreateCall reuses an existing entry with the same id. With autoAnswer
     * the answer flow starts at once, without a ring or an early controller update; otherwise a
     * ring is sent back and the RINGING call is shown to the controller.
     */
    @Override
    public void onCall(long callId, String callerIdNumber, String callerIdName, boolean autoAnswer,
                       boolean webPhoneCalling, String verstat, String sdp) {
        final String methodName = "onCall";
        Call call = CallManager.findOrCreateCall(callId);

        call.setSDP(sdp);
        call.setWebPhoneCalling(webPhoneCalling);
        call.setAutoAnswer(autoAnswer);
        call.setCallerIdName(callerIdName);
        call.setCallerIdNumber(callerIdNumber);
        call.setCallState(Call.CallState.RINGING);
        call.setVerstat(verstat);

        XLogger.d(TAG + "::" + methodName, "sdp\n" + sdp);

        if (autoAnswer) {
            onCallIn(call);
        } else {
            webPhoneSignalClient.ring(call.getCallId());
            webPhoneControllerInterfaceManager.onCallStateUpdated(call);
        }
    }

    @Override
    public void onOffer(long callId, String sdp) {
        final String methodName = "onOffer";
        Call call = CallManager.findCall(callId);
        if (call == null) {
            XLogger.e(TAG + "::" + methodName, "ERROR onOffer called with an unknown callId " + callId);
            return;
        }

        XLogger.d(TAG + "::" + methodName, "exit");
    }

    /**
     * A new remote offer for a call that already exists. The SDP is stored and flagged as needed,
     * and the answer flow then sets CONNECTED. Unknown ids are logged and dropped.
     */
    @Override
    public void onSdpOffer(long callId, boolean webPhoneCalling, String sdp) {
        final String methodName = "onSdpOffer";

        Call call = CallManager.findCall(callId);

        if (call == null) {
            XLogger.e(TAG + "::" + methodName, "ERROR onSdpOffer called with an unknown callId " + callId);
            return;
        }

        call.setWebPhoneCalling(webPhoneCalling);
        call.setSDP(sdp);
        call.setNeedsSDP(true);
        onPeerInbound(call);

        XLogger.d(TAG + "::" + methodName, "exit");
    }

    /**
     * Remote answer to an offer this device sent. Setting otherClient to false marks the call as
     * handled here, so answerWebPhone takes the onCallIn path for it rather than an intercept.
     */
    @Override
    public void onAnswer(String event, long callId, String sdp) {
        final String methodName = "onAnswer";
        XLogger.d(TAG + "::" + methodName, "");

        Call call = CallManager.findCall(callId);

        if (call == null) {
            XLogger.e(TAG + "::" + methodName, "ERROR onAnswer called with an unknown callId " + callId);
            return;
        }

        XLogger.d(TAG + "::" + methodName, "sdp\n" + sdp);
        call.setOtherClient(false);
        webPhoneRTC.setRemoteDescriptionAnswer(call, sdp);

        call.setCallState(Call.CallState.CONNECTED);
        webPhoneControllerInterfaceManager.onCallStateUpdated(call);

        XLogger.d(TAG + "::" + methodName, "exit");
    }

    /**
     * Registration has succeeded. The push token is sent only when one is known, and ACD agents
     * also request the agent feature service, whose replies come back through onAsFeature.
     */
    @Override
    public void onRegistered() {
        final String methodName = "onRegistered";
        XLogger.d(TAG + "::" + methodName, "");

        registrationStatus = RegistrationStatus.REGISTERED;
        webPhoneControllerInterfaceManager.onRegistrationUpdated(registrationStatus);
        String token = getFirebaseToken();
        if (!token.isEmpty()) {
            webPhoneSignalClient.registerFireBaseToken(token);
        } else {
            XLogger.i(TAG + "::" + methodName, "Firebase token not available");
        }

        if (isACDAgent) {
            webPhoneSignalClient.asFeatureService();
        }
    }

    /**
     * Accepts only the six listed agent events. An unknown value returns before the assignment, so
     * the previous status is kept and no controller update is sent.
     */
    @Override
    public void onAsFeature(String agentStatus) {
        final String methodName = "onAsFeature";
        XLogger.d(TAG + "::" + methodName, "status " + agentStatus);
        switch (agentStatus) {
            case "AgentLoggedOnEvent" -> {}
            case "AgentWorkingAfterCallEvent" -> {}
            case "AgentReadyEvent" -> {}
            case "AgentBusyEvent" -> {}
            case "AgentLoggedOffEvent" -> {}
            case "AgentNotReadyEvent" -> {}
            default -> {
                XLogger.e(TAG + "::" + methodName, "unknown status " + agentStatus);
                return;
            }
        }

        asFeatureAgentStatus = agentStatus;
        webPhoneControllerInterfaceManager.onAgentStatus(agentStatus);
    }

    public String getAgentStatus() {
        return asFeatureAgentStatus;
    }

    /**
     * Stores both counts before notifying the controller, so a listener that reads the getters
     * sees the new values.
     */
    @Override
    public void onMessages(int newMessagesCount, int totalMessagesCount) {
        newMessages = newMessagesCount;
        totalMessages = totalMessagesCount;
        webPhoneControllerInterfaceManager.onMessages(newMessages, totalMessages);
    }

    public int getNewMessages() {
        return newMessages;
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    /**
     * Updates the caller id on a known call and notifies the controller. The call state stays
     * unchanged.
     */
    @Override
    public void onUpdateCall(long callId, String callerIdNumber, String callerIdName) {
        final String methodName = "onUpdateCall";
        Call call = CallManager.findCall(callId);

        if (call == null) {
            XLogger.e(TAG + "::" + methodName, "ERROR onUpdateCall called with an unknown callId " + callId);
            return;
        }

        call.setCallerIdName(callerIdName);
        call.setCallerIdNumber(callerIdNumber);
        webPhoneControllerInterfaceManager.onCallStateUpdated(call);
        XLogger.d(TAG + "::" + methodName, "exit");
    }

    /**
     * The server asks for fresh SDP. The call is marked RE_INVITE and renegotiated through the
     * offer flow, and onAnswer later restores CONNECTED.
     */
    @Override
    public void onGetNewSdp(long callId) {
        final String methodName = "onGetNewSdp";
        Call call = CallManager.findCall(callId);

        if (call == null) {
            XLogger.e(TAG + "::" + methodName, "ERROR onGetNewSdp called with an unknown callId " + callId);
            return;
        }

        call.setCallState(Call.CallState.RE_INVITE);
        onPeerOutbound(call);
        XLogger.d(TAG + "::" + methodName, "exit");
    }

    /**
     * Remote hangup. The local teardown matches hangup, minus sending a hangup message.
     * onActiveCalls also uses it to drop local calls that the server no longer lists.
     */
    @Override
    public void onHangup(long callId) {
        final String methodName = "onHangup";
        XLogger.d(TAG + "::" + methodName, "hangup callId: " + callId);
        Call call = CallManager.findCall(callId);

        if (call == null) {
            XLogger.e(TAG + "::" + methodName, "ERROR onHangup called with an unknown callId " + callId);
            return;
        }

        webPhoneRTC.reset(call);
        call.setCallState(Call.CallState.TERMINATED);
        CallManager.deleteCall(call);

        webPhoneControllerInterfaceManager.onCallStateUpdated(call);
    }

    /**
     * The far end of an outbound call is ringing, so the call moves to RING_BACK.
     */
    @Override
    public void onRing(long callId) {
        final String methodName = "onRing";
        XLogger.d(TAG + "::" + methodName, "ring callId: " + callId);
        Call call = CallManager.findCall(callId);

        if (call == null) {
            XLogger.e(TAG + "::" + methodName, "ERROR onRing called with an unknown callId " + callId);
            return;
        }

        call.setCallState(Call.CallState.RING_BACK);
        webPhoneControllerInterfaceManager.onCallStateUpdated(call);
    }

    @Override
    public void onExpel(String message) {
        XLogger.d(TAG + "::onExpel", "Another webPhone signed in");
    }

    @Override
    public void onIceThisClient(String message) {
        XLogger.d(TAG + "::onIceThisClient", "");
    }

    // end callbacks from WebPhoneSignalClient

    private void startStreamingVideo(Call call) {
        webPhoneRTC.startStreaming(call);
    }

    /**
     * Hands the cached credentials to the RTC layer, so callers must run this inside a prepICE
     * completion.
     */
    private void initializePeerConnections(Call call, WebPhoneCredentialsResponse webPhoneCredentials) {
        webPhoneRTC.createPeerConnection(call, webPhoneCredentials);
    }

    /**
     * Pulls a call onto this device by sending a fresh offer, like onPeerOutbound. A credential
     * failure is only logged here, without a login failure.
     */
    private void onCallIntercept(Call call) {
        XLogger.d(TAG + "::onCallIntercept", "");
        // call intercept out.
        prepICE(new prepICEResponseCB() {
            @Override
            public void completed() {
                XLogger.d(TAG + "::completed", "onCallIntercept.prepICEResponseCB");
                initializePeerConnections(call, webPhoneICECredentials);
                startStreamingVideo(call);
                webPhoneRTC.doCall(call);
            }

            @Override
            public void failure(int responseCode, String message) {
                XLogger.d(TAG + "::failure", "onCallIntercept.prepICEResponseCB.failure");
            }
        });
    }

    /**
     * Calls that onActiveCalls marked as other-client are intercepted with a new offer. Other
     * calls answer the remote offer already stored on them.
     */
    public void answerWebPhone(Call call) {
        if (call.isOtherClient()) {
            onCallIntercept(call);
        } else {
            onCallIn(call);
        }
    }

    /**
     * Shared by hold, startTransfer and startJoin. It sends hold, sets the requested state (HOLD,
     * PENDING_TRANSFER or PENDING_JOIN), releases media and then notifies. resume later rebuilds
     * media through the offer flow.
     */
    private void _hold(Call call, Call.CallState newState) {
        XLogger.d(TAG + "::_hold", "");
        webPhoneSignalClient.hold(call.getCallId());
        call.setCallState(newState);
        webPhoneRTC.reset(call);
        webPhoneControllerInterfaceManager.onCallStateUpdated(call);
    }

    public void hold(Call call) {
        _hold(call, Call.CallState.HOLD);
    }

    public void bargeIn(Call call, String bargeInMsg) {
        XLogger.d(TAG + "::bargeIn", bargeInMsg);
        webPhoneSignalClient.bargeIn(call.getCallId(), bargeInMsg);
    }

    /**
     * At most one pending transfer or join may exist at a time. For example, if call A is
     * PENDING_TRANSFER, startJoin on call B returns false and B stays untouched; otherwise the
     * call is held in the new pending state and true is returned.
     */
    private boolean _startTransferOrJoin(Call call, Call.CallState newState) {
        XLogger.d(TAG + "::_startTransfer", "");

        if (pendingTransferOrJoin()) {
            return false;    // can't have more than one pending transfer or join
        }

        _hold(call, newState);

        return true;
    }

    public boolean startTransfer(Call call) {
        return _startTransferOrJoin(call, Call.CallState.PENDING_TRANSFER);
    }

    /**
     * Completes the transfer of the call held by startTransfer. If no call is pending, nothing is
     * sent.
     */
    public void transfer(String transferTo) {
        XLogger.d(TAG + "::transfer ", transferTo);
        Call call = CallManager.findPendingTransfer();
        if (call != null) {
            // send transfer through signal
            webPhoneSignalClient.transfer(call.getCallId(), transferTo);
        }
    }

    public boolean pendingTransfer() {
        return CallManager.findPendingTransfer() != null;
    }

    public boolean startJoin(Call call) {
        return _startTransferOrJoin(call, Call.CallState.PENDING_JOIN);
    }

    /**
     * bridged is the call held by startJoin and bridge is the current call; both ids are sent. If
     * no join is pending, nothing is sent.
     */
    public void join(Call bridge) {
        XLogger.d(TAG + "::join", "");
        Call bridged = CallManager.findPendingJoin();
        if (bridged != null) {
            webPhoneSignalClient.join(bridged.getCallId(), bridge.getCallId());
        }
    }

    public boolean pendingJoin() {
        return CallManager.findPendingJoin() != null;
    }

    public boolean pendingTransferOrJoin() {
        return CallManager.findPendingTransfer() != null || CallManager.findPendingJoin() != null;
    }

    /**
     * Only renegotiates media through the offer flow. The state set by _hold stays until onAnswer
     * marks the call CONNECTED.
     */
    public void resume(Call call) {
        XLogger.d(TAG + "::resume", "");
        onPeerOutbound(call);
    }

    /**
     * Passes a remote candidate to the RTC layer for a known call; candidates for unknown ids are
     * logged and dropped.
     */
    @Override
    public void onIceCandidate(long callId, String sdpCandidate) {
        XLogger.d(TAG + "::onIceCandidate", "");

        final Call call = CallManager.findCall(callId);

        if (call != null) {
            webPhoneRTC.onIceCandidate(call, sdpCandidate);
        } else {
            XLogger.e(TAG + "::onIceCandidate", "ERROR onIceCandidate called with an unknown callId: " + callId);
        }
    }

    /**
     * Reconciles local calls with the server's list. After a fresh registration, every local call
     * is first marked as other-client, so later answers become intercepts. Each server call is
     * then matched by id, by full key or by key part, or created. Local calls missing from the
     * list are hung up. Finally a connected call is intercepted, and a fresh registration moves
     * the status to XCL_PHONE_READY.
     */
    @Override
    public void onActiveCalls(ServerCallsManager serverCallsManager, boolean recentlyRegistered) {
        final String methodName = "onActiveCalls";
        XLogger.d(TAG + "::" + methodName, "recentlyRegistered: " + recentlyRegistered + " serverCallsCount: " + serverCallsManager.getServerCalls().size());
        serverCallsManager.dumpCalls();

        CallManager.dumpCalls();

        for (Call localCall: CallManager.getCallList()) {
            if (recentlyRegistered) {
                localCall.setOtherClient(true);
            }
        }

        for (ServerCalls sCall: serverCallsManager.getServerCalls()) {
            // A local call with the same nonzero id takes over the server's current key, even when
            // the keys already match.
            Call foundCallById = CallManager.findCall(sCall.getCallId());
            if (foundCallById != null) {
                XLogger.d(TAG + "::" + methodName, "foundCallById: " + foundCallById.getCallId() + " " + foundCallById.getInterceptKey() + " " + foundCallById.getCallerIdName() + " " + foundCallById.getCallerIdNumber());
                XLogger.d(TAG + "::" + methodName, sCall.toString());
                if (foundCallById.getInterceptKey().equals(sCall.getKey())) {
                    XLogger.d(TAG + "::" + methodName, "call has the same key still");
                }
                if (foundCallById.getCallId() == sCall.getCallId() && sCall.getCallId() != 0) {
                    XLogger.e(TAG + "::" + methodName, "via callId assign new interceptKey for call: " + foundCallById.getCallId() + " with " + sCall.getKey());
                    foundCallById.setInterceptKey(sCall.getKey());
                }
            }

            Call foundCallByKey = CallManager.findByKey(sCall.getKey());
            // Both lookups run before the checks. A full-key match needs no change, while a
            // partial match gets the full server key so that later passes find it by full key.
            Call foundCallByKeyPart = CallManager.findByKeyPart(sCall.getKey());
            if (foundCallByKey != null) {
                XLogger.d(TAG + "::" + methodName, "foundCallByKey: " + foundCallByKey.getCallId() + " " + foundCallByKey.getInterceptKey() + " " + foundCallByKey.getCallerIdName() + " " + foundCallByKey.getCallerIdNumber());
                continue;
            }
            XLogger.d(TAG + "::" + methodName, "foundCallByKey not found: " + sCall.getKey() + " will try to find by part. otherwise create call.");
            if (foundCallByKeyPart != null) {
                XLogger.d(TAG + "::" + methodName, "foundCallByKeyPart. assign new key: " + sCall.getKey());
                foundCallByKeyPart.setInterceptKey(sCall.getKey());
                XLogger.e(TAG + "::" + methodName, "foundCallByKeyPart. new set key: " + CallManager.findByKey(sCall.getKey()).getInterceptKey());
                continue;
            }

            boolean isAccessTokenAvailable = LoginPreference.isAccessTokenAvailable();
            boolean isDeviceLineAvailable = SettingsPreference.isDeviceLineAccountAvailable();

            XLogger.d(TAG + "::" + methodName, "isAccessTokenAvailable: " + isAccessTokenAvailable + " isDeviceLineAvailable: " + isDeviceLineAvailable);
            // Unknown server calls are created only when an access token or a saved line account
            // exists; otherwise they are skipped and only logged.
            if (isAccessTokenAvailable || isDeviceLineAvailable) {
                Call call = CallManager.createServerCall(sCall.getName(), sCall.getNumber(), sCall.getKey(), sCall.getCallState());
                XLogger.e(TAG + "::" + methodName, "did not found by keyPart. CALL NOT KNOWN: " + sCall.getName() + " " + sCall.getNumber() + " " + call.getCallId() + " " + call.getInterceptKey()  + " " + call.getCallState());
                webPhoneControllerInterfaceManager.onCallStateUpdated(call);
            } else {
                // neither an access token nor a device line account is available
                XLogger.d(TAG + "onActiveCalls", "no token or deviceLine. don't create call for key: " + sCall.getKey() + " state: " + sCall.getCallState());
            }
        }

        // A local call survives only if the server lists either its key or its id. Otherwise the
        // onHangup teardown runs, though no hangup message is sent.
        for (Call localCall: CallManager.getCallList()) {
            if (!serverCallsManager.hasCall(localCall.getInterceptKey()) && !serverCallsManager.hasCall(localCall.getCallId())) {
                XLogger.e(TAG + "::" + methodName, "CALL NOT ON SERVER " + localCall.getCallId() + " " + localCall.getInterceptKey() + " " + localCall.getCallState());
                onHangup(localCall.getCallId());
            }
        }

        Call appCall = CallManager.findConnected();
        Call serverCall = CallManager.findConnectedFromServerCalls(serverCallsManager);

        // After a fresh registration, the connected local call is put on HOLD and its media
        // released locally without a hold message, so the intercept below can rebuild media with a
        // new offer.
        if (appCall != null && recentlyRegistered) {
            XLogger.d(TAG + "::" + methodName, "try hold for a moment callId: " + appCall.getCallId());
            appCall.setCallState(Call.CallState.HOLD);
            webPhoneRTC.reset(appCall);
            webPhoneControllerInterfaceManager.onCallStateUpdated(appCall);
        }

        // The server's connected call is intercepted only when no local call is connected, and
        // that branch runs whether or not the registration is fresh.
        if (appCall != null) {
            if (recentlyRegistered) {
                XLogger.d(TAG + "::" + methodName, "try call intercept call: " + appCall.getCallId());
                onCallIntercept(appCall);
            }
        } else {
            if (serverCall != null) {
                XLogger.d(TAG + "::" + methodName, "try intercept server call: " + serverCall.getCallId());
                onCallIntercept(serverCall);
            }
        }

        if (recentlyRegistered) {
            registrationStatus = RegistrationStatus.XCL_PHONE_READY;
            webPhoneControllerInterfaceManager.onRegistrationUpdated(registrationStatus);
        }
    }

    /**
     * Close the connection from the client side. This does not send exit.
     */
    public void closeConnection() {
        XLogger.d(TAG + "::closeConnection", "");
        // Without a client, nothing happens. With a closed socket, only a warning is logged.
        if (webPhoneSignalClient != null) {
            if (webPhoneSignalClient.isOpen()) {

                XLogger.d(TAG + "::closeConnection", "Inform server we are logging out... no firebase");
                webPhoneSignalClient.closeConnection(CloseFrame.NORMAL, "temporary close connection");
            } else {
                XLogger.w(TAG + "::closeConnection", "connection is already closed...");
            }
        }
    }

    private boolean isCallActive() {

        return false;
    }
}
