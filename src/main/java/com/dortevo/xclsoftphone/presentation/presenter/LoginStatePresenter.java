package com.dortevo.xclsoftphone.presentation.presenter;

import com.dortevo.AppConfigDataResponse;
import com.dortevo.LoginStateManager;
import com.dortevo.VCPAPI;
import com.dortevo.VCPApiClient;
import com.dortevo.VCPApiClientCallback;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.LoginStateContract;
import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

/**
 * On startup, checks whether a stored session is still valid by requesting app config for the
 * saved domain.
 */
public class LoginStatePresenter implements LoginStateContract.Presenter,
                                            VCPApiClientCallback.AppConfigResponseCallback{

    private static final String TAG = "LoginStatePresenter";
    /**
     * The same value the login and two-factor flows pass literally to appConfigData.
     */
    private static final int APP_ID = 1;

    private final LoginStateContract.View mView;

    public LoginStatePresenter(LoginStateContract.View view) {
        mView = view;
    }

    @Override
    public void checkState() {
        XLogger.d(TAG + "::checkState", "");
        if (mView != null) {
            // get user's domain name from local repository.
            String domain = LoginPreference.getDomain();
            // With no stored domain, no request is made and the view gets a failure with an empty
            // message.
            if (null != domain && !domain.isEmpty()) {

                // Sets up VCPAPI only if it does not exist yet, so an existing instance and its
                // domain are kept.
                if (null == VCPAPI.getInstance()) {
                    // before starting login flow please create instance of VCPAPI
                    // This call will be required when there is new session that we are using
                    // i.e when startup app or when login flow starts again.
                    VCPAPI.setup(domain, AppUtils.getAppUserAgent());
                }

                XLogger.d(TAG + "::checkState", "checking state appConfigData");
                // get data from the server
                VCPApiClient.getInstance().appConfigData(APP_ID, this);
            } else {
                // domain is null or empty, so its login screen.
                mView.onLoginStateFailed("");
            }
        }
    }

    /**
     * called when user has succeeded to login to the server.
     * with the user's login details we call app config data api to get user's data from the server.
     * @param appConfigDataResponse respond object of appConfigData api.
     */
    @Override
    public void onAppConfigSuccess(AppConfigDataResponse appConfigDataResponse) {
        XLogger.d(TAG + "::onSuccess", "");
        // navigate to the main screen.
        mView.onLoginStateSuccess();
        LoginStateManager.getInstance().onLoginSuccess();
    }

    /**
     * called when login state unauthorized
     * @param message error message.
     */
    @Override
    public void onUnauthorizedAccess(String message) {
        XLogger.d(TAG + "::onUnauthorizedAccess", "message:" + message);
        // Uses the server message, or the session-expired text when none was given. It is stored
        // as the notification and also passed to the view.
        String originalMessage = AppUtils.getString(message, R.string.session_expired_message);
        SettingsPreference.setNotificationMessage(originalMessage);
        mView.onLoginStateFailed(originalMessage);
    }

    /**
     * called when login token invalid
     * @param message error message.
     */
    @Override
    public void onInvalidToken(String message) {
        XLogger.d(TAG + "::onInvalidToken", "message:" + message);
        String originalMessage = AppUtils.getString(message, R.string.session_expired_message);
        SettingsPreference.setNotificationMessage(originalMessage);
        mView.onLoginStateFailed(originalMessage);
    }

    /**
     * called when server is down
     */
    @Override
    public void onServerDown() {
        XLogger.d(TAG + "::onServerDown", "");
        // Unlike the expiry paths, a server-down failure is not stored as the notification
        // message.
        mView.onLoginStateFailed(AppUtils.getString(R.string.service_down_message));
    }
}
