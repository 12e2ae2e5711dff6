/*
 * Pairs a login presenter with a view notified of success, a security or two-factor code request,
 * or failure.
 */
package com.dortevo.xclsoftphone.contract;

public interface LoginContract {

    interface Presenter {
        void login(String domain, String username, String password);

    }

    interface View {
        void onSuccessLogin(String fullExtension);

        void onRequestSecurityCode();

        void onRequestTwoFactorCode(String message);

        void onLoginFailed(String message);
    }

}
