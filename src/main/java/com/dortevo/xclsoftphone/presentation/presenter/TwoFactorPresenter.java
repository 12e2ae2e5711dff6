package com.dortevo.xclsoftphone.presentation.presenter;

import com.dortevo.AppConfigDataResponse;
import com.dortevo.VCPApiClient;
import com.dortevo.VCPApiClientCallback;
import com.dortevo.VCPAuthenticator;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.TwoFactorContract;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

/**
 * Finishes login after the credential step by sending either a two-factor or a security code, then
 * fetching app config. The token, userId and password fields start null, so their setters must be
 * called before sending.
 */
public class TwoFactorPresenter implements TwoFactorContract.Presenter,VCPApiClientCallback.AppConfigResponseCallback,
        VCPAuthenticator.TwoFactorCompleteCallBack {

    private static final String TAG = "TwoFactorPresenter";
    private final TwoFactorContract.View mView;

    private String mLoginToken;
    private String mUserId;
    private String mPassword;

    public TwoFactorPresenter(TwoFactorContract.View view) {
        mView = view;
    }

    public void setLoginToken(String loginToken) {
        mLoginToken = loginToken;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * called when user enters two factor code into the TwoFactorActivity.
     * @param twoFactorCode two factor code which used for login.
     */
    @Override
    public void sendTwoFactorCode(String twoFactorCode) {
        // loginToken, userId, password and twoFactorCode was required for the login.
        VCPAuthenticator.getInstance().sendTwoFactor(mLoginToken, mUserId, mPassword, twoFactorCode, this);
    }

    /**
     * called when user enters security code into the TwoFactorActivity.
     * @param securityCode device security code which used for login.
     */
    @Override
    public void sendSecurityCode(String securityCode) {
        // The security code path sends no login token; only userId, password and the code go out.
        XLogger.d(TAG + "::sendSecurityCode", "userId " + mUserId);
        // userId, password and security code was required for the login.
        VCPAuthenticator.getInstance().sendSecurityCode(mUserId, mPassword, securityCode, false, this);
    }

    /**
     * called when two factor code and user's userId/password was valid to the server.
     * we call app config data api to get user's data from the server.
     * @param appConfigDataResponse respond object of app config data api.
     */
    @Override
    public void onAppConfigSuccess(AppConfigDataResponse appConfigDataResponse) {
        // if extension was not null, navigate user to the main activity screen
        if (null != appConfigDataResponse.extension) {
            mView.onSendCodeSuccess(appConfigDataResponse.extension);
        } else {
            // WARNING:: if extension is null!!!! The login ends like the other app config failures.
            XLogger.d(TAG + "::onAppConfigSuccess", "no extension?");
            mView.onLoginExpired(AppUtils.getString(R.string.something_went_wrong));
        }
    }

    /**
     * called when server response is unauthorized
     * @param message error message.
     */
    @Override
    public void onUnauthorizedAccess(String message) {
        XLogger.d(TAG + "::onUnauthorizedAccess", "message:" + message);
        mView.onLoginExpired(AppUtils.getString(message, R.string.session_expired_message));
    }

    /**
     * called when login token invalid
     * @param message error message.
     */
    @Override
    public void onInvalidToken(String message) {
        XLogger.d(TAG + "::onInvalidToken", "message:" + message);
        mView.onLoginExpired(AppUtils.getString(message, R.string.session_expired_message));
    }

    /**
     * called when server is down
     */
    @Override
    public void onServerDown() {
        XLogger.d(TAG + "::onServerDown", "");
        // A server-down failure is routed through the same view callback as an expired login.
        mView.onLoginExpired(AppUtils.getString(R.string.service_down_message));
    }

    // ---------------- VCPAuthenticator.TwoFactorCompleteCallBack ---------

    /**
     * called when user's two factor code was valid. Because we have now with a valid we are get
     * user details from the server with a appConfigData api.
     */
    @Override
    public void onTwoFactorSuccess() {
        // App config is requested only after the code is accepted, using app id 1 as in the login
        // flow.
        XLogger.d(TAG + "::onTwoFactorSuccess", "");
        // getting app config data to retrieve user details from the server.
        VCPApiClient.getInstance().appConfigData(1, this);
    }

    /**
     * called when user's login token was expired from the previous try of login.
     * @param message message from the server
     */
    @Override
    public void onLoginExpired(String message) {
        // When this is called we need to
        // 1.  clear device's loginToken
        // 2.  show the message returned to the user along with loginActivity
        XLogger.d(TAG + "::onLoginExpired", "onLoginExpired: " + message);
        // Cleared so that a later sendTwoFactorCode sends an empty token rather than the expired
        // one.
        mLoginToken = "";
        mView.onLoginExpired(message);
    }

    /**
     * called when user's two factor was invalid
     * @param message message from the server.
     */
    @Override
    public void onInvalidTwoFactorCode(String message) {
        // when call sendTwoFactor() api was invalid for two factor code,
        // server will send ones message, and we assist this message and set as failed message on the UI.
        XLogger.d(TAG + "::onInvalidTwoFactorCode", "onInvalidTwoFactorCode: "+ message);
        // The server message is passed on unchanged, with no fallback text, unlike the expiry
        // paths.
        mView.onTwoFactorCodeFailed(message);
    }

    /**
     * called when user's security code was invalid
     * @param message message from the server.
     */
    @Override
    public void onInvalidSecurityCode(String message) {
        // when call sendSecurityCode() api was invalid for security code,
        // server will send ones message, and we assist this message and set as failed message on the UI.
        XLogger.d(TAG + "::onInvalidSecurityCode", "onInvalidSecurityCode: " + message);
        mView.onSecurityCodeFailed(message);
    }
}
