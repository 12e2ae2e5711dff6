/*
 * A presenter checks the login state, and the view learns of success or a failure message.
 */
package com.dortevo.xclsoftphone.contract;

public interface LoginStateContract {

    interface Presenter {
        void checkState();
    }

    interface View {
        void onLoginStateSuccess();

        void onLoginStateFailed(String errorMessage);
    }
}
