package com.dortevo.xclsoftphone.presentation.presenter;

import android.os.CountDownTimer;

import com.dortevo.AppConfigDataResponse;
import com.dortevo.VCPAPI;
import com.dortevo.VCPApiClient;
import com.dortevo.VCPApiClientCallback;
import com.dortevo.VCPAuthenticator;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.LoginContract;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

/**
 * Drives the credential step of login. After it, either a two-factor or security code is
 * requested, or app config is fetched for the main screen.
 */
public class LoginPresenter implements LoginContract.Presenter, VCPAuthenticator.LoginCompleteCallBack,
        VCPApiClientCallback.AppConfigResponseCallback {

    private static final String TAG = "LoginPresenter";
    private final LoginContract.View mView;

    private String mDomain;
    private String mLoginToken;

    /**
     * 15000 ms in 1000 ms ticks gives 15 ticks. onTick does nothing, so only onFinish matters.
     */
    private static final int MAX_TIMEOUT_LOGIN_MILLI = 15000;
    private static final int INTERVAL_MILLI = 1000;
    private CountDownTimer mLoginCountDownTimer;

    public LoginPresenter(LoginContract.View view) {
        mView = view;
    }

    @Override
    public void login(String domain, String userId, String password) {
        // Cleared on every attempt so a token from an earlier try is not kept.
        mLoginToken = "";

        // A null or empty domain does nothing at all. No timer starts and the view gets no
        // callback.
        if (domain != null && !domain.isEmpty()) {
            if (null == VCPAPI.getInstance()) {
                // before starting login flow please create instance of VCPAPI
                // This call will be required when there is new session that we are using
                // i.e when startup app or when login flow starts again.
                VCPAPI.setup(domain, AppUtils.getAppUserAgent());
            }

            mDomain = domain;
            XLogger.d(TAG + "::login", "domain:" + mDomain + " userId:" + userId);
            // create a countdown timer when login process is starting
            // we need it because we do not have any way to know that whether the provided domain
            // is valid or not.
            // Therefore, we need to start a limited timer while the app is doing login.
            // If the time is over it 's mean the provided domain might be invalid.
            // A timer left from an earlier attempt is cancelled first.
            resetTimer();
            mLoginCountDownTimer = new CountDownTimer(MAX_TIMEOUT_LOGIN_MILLI, INTERVAL_MILLI) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // already timeout, so the provided domain is invalid
                    XLogger.d(TAG + "::onFinish", "already timeout! domain took long time.");
                    onInvalidDomain();
                }
            };
            // Started before the login call, so a domain that never answers turns into
            // onInvalidDomain after 15 seconds.
            mLoginCountDownTimer.start();

            // setup VCPAPI obj with domain.
            VCPAPI.getInstance().setDomain(domain);
            // do the login process.
            VCPAuthenticator.getInstance().login(userId, password, this);
        }
    }

    /**
     * Every outcome that ends the wait calls this. Otherwise the timer would later fire
     * onInvalidDomain on top of the real result. Nulling the field makes repeated calls harmless.
     */
    private void resetTimer() {
        XLogger.d(TAG + "::resetTimer", "");
        if (mLoginCountDownTimer != null) {
            XLogger.d(TAG + "::resetTimer", "reset countdown timer");
            mLoginCountDownTimer.cancel();
            mLoginCountDownTimer = null;
        }
    }

    /**
     * Called when user's userId/password was valid.
     */
    @Override
    public void onLoginSuccess() {
        XLogger.d(TAG + "::onLoginSuccess", "onLoginSuccess: login successfully. Now request app config data");
        // The timer is stopped here, so the 15-second limit does not cover the app config request.
        resetTimer();
        // user provided userId/password is valid
        VCPApiClient.getInstance().appConfigData(1, this);
    }

    @Override
    public void onInvalidCredentials(String message) {
        XLogger.d(TAG + "::onInvalidCredentials", "");
        resetTimer();

        // show FailureMessage which we received if its not null, otherwise show default
        String failureMessage = AppUtils.getString(message, R.string.invalid_credentials_message);
        XLogger.d(TAG + "::onInvalidCredentials", "onInvalidCredentials: failureMessage: " + failureMessage);

        // A network error is shown as the invalid-domain text with the domain filled in. Any other
        // message is shown as received, or as the invalid-credentials default when none was given.
        String displayMessage = AppUtils.isMessageNetworkError(failureMessage) ?
                // Message is network related and so use default message
                String.format(AppUtils.getString(R.string.invalid_domain_message), mDomain)
                : failureMessage;

        mView.onLoginFailed(displayMessage);
    }

    /**
     * Called when user's domain was invalid on server or the login took too long
     */
    @Override
    public void onInvalidDomain() {
        XLogger.d(TAG + "::onInvalidDomain", "");
        resetTimer();
        // show domain invalid error message
        mView.onLoginFailed(String.format(AppUtils.getString(R.string.invalid_domain_message), mDomain));
    }

    /**
     * called when user's userId/password was valid and server is ready to check two factor code
     */
    @Override
    public void onTwoFactorNeed(String loginToken) {
        XLogger.d(TAG + "::onTwoFactorNeed", "login token received");
        resetTimer();
        // Kept here, and also handed straight to the view for the two-factor screen.
        mLoginToken = loginToken;
        mView.onRequestTwoFactorCode(loginToken);
    }

    @Override
    public void onSecurityCodeNeed() {
        XLogger.d(TAG + "::onSecurityCodeNeed", "");
        resetTimer();
        mView.onRequestSecurityCode();
    }

    /**
     * called when user has succeeded to login to the server.
     * with the user's login details we call app config data api to get user's data from the server.
     * @param appConfigDataResponse respond object of appConfigData api.
     */
    @Override
    public void onAppConfigSuccess(AppConfigDataResponse appConfigDataResponse) {
        XLogger.d(TAG + "::onAppConfigSuccess", "appConfigData");
        // navigate to the main screen with app config data.
        mView.onSuccessLogin(appConfigDataResponse.extension);
    }

    /**
     * called when server response is unauthorized
     * @param message error message.
     */
    @Override
    public void onUnauthorizedAccess(String message) {
        XLogger.d(TAG + "::onUnauthorizedAccess", "message:" + message);
        mView.onLoginFailed(AppUtils.getString(message, R.string.session_expired_message));
    }

    /**
     * called when login token invalid
     * @param message error message.
     */
    @Override
    public void onInvalidToken(String message) {
        XLogger.d(TAG + "::onInvalidToken", "message:" + message);
        mView.onLoginFailed(AppUtils.getString(message, R.string.session_expired_message));
    }

    /**
     * called when server is down
     */
    @Override
    public void onServerDown() {
        XLogger.d(TAG + "::onServerDown", "");
        mView.onLoginFailed(AppUtils.getString(R.string.service_down_message));
    }
}
