/*
 * Pairs a presenter that sends a two-factor or security code with a view told of success, failure
 * of either code, or an expired login.
 */
package com.dortevo.xclsoftphone.contract;

public interface TwoFactorContract {

    interface Presenter {
        void sendTwoFactorCode(String code);

        void sendSecurityCode(String securityCode);
    }

    interface View {
        void onSendCodeSuccess(String message);
        void onTwoFactorCodeFailed(String message);
        void onLoginExpired(String message);

        void onSecurityCodeFailed(String message);
    }
}
