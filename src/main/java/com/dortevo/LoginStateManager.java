/*
 * Lazily created singleton that fans login outcomes out to the listeners registered with it. It
 * implements LoginStateListener itself, so code reports a result to it once and every registered
 * listener receives the same call. Listeners are held in a concurrent queue, so adding or removing
 * one during a broadcast does not break the iteration.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.util.XLogger;

import java.util.concurrent.ConcurrentLinkedQueue;

public class LoginStateManager implements LoginStateListener {
    private static final String TAG = "LoginStateManager";
    private static LoginStateManager sInstance;
    private final ConcurrentLinkedQueue<LoginStateListener> mLoginStateListener = new ConcurrentLinkedQueue<>();

    public static LoginStateManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginStateManager();
        }

        return sInstance;
    }

    private LoginStateManager() {
    }

    public void addListener(LoginStateListener listener)
    {
        XLogger.d(TAG + "::addListener", "");
        // The contains check uses the listener's equals and keeps a listener from being notified
        // twice when it registers more than once.
        if(!mLoginStateListener.contains(listener))
        {
            mLoginStateListener.add(listener);
        }

        XLogger.d(TAG + "::addListener", "size: " + mLoginStateListener.size());
    }

    public void removeListener(LoginStateListener listener)
    {
        mLoginStateListener.remove(listener);
    }

    @Override
    public void onLoginSuccess() {
        XLogger.d(TAG + "::onLoginSuccess", "");
        // With no listeners registered, the event is dropped and only an error is logged.
        if(!mLoginStateListener.isEmpty()) {
            // Listeners are called one after another on the caller's thread, in registration
            // order.
            for (LoginStateListener l : mLoginStateListener) {
                l.onLoginSuccess();
            }
        } else {
            XLogger.e(TAG + "::onLoginSuccess", " no login state listeners registered!");
        }
    }

    @Override
    public void onLoginFailed(String message)
    {
        XLogger.d(TAG + "::onLoginFailed", "message " + message);
        // As with success, a failure with no registered listeners is only logged and goes nowhere.
        if(!mLoginStateListener.isEmpty()) {
            for (LoginStateListener l : mLoginStateListener) {
                l.onLoginFailed(message);
            }
        } else {
            XLogger.e(TAG + "::onLoginFailed", " no login state listeners registered!");
        }
    }
}
