/*
 * Callback pair for the outcome of a login attempt: success, or failure with a message.
 */
package com.dortevo;

public interface LoginStateListener {
    void onLoginSuccess();
    void onLoginFailed(String message);
}
