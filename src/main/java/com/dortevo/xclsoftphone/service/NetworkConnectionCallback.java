/*
 * Turns ConnectivityManager network callbacks into app-wide online and offline events for
 * registered listeners. These callbacks fire per network, so each event rechecks
 * AppUtils.isNetworkAvailable. Listeners hear onAvailableConnection only when a network appears
 * and that check passes. They hear onLostConnection only when a network goes and the check fails.
 * The losing and unavailable callbacks are only logged.
 */
package com.dortevo.xclsoftphone.service;

import android.net.ConnectivityManager;
import android.net.Network;

import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.NetworkManager;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;

public class NetworkConnectionCallback extends ConnectivityManager.NetworkCallback {
    public static final String TAG = "NetworkConnectionCallback";

    /**
     * Listeners are kept in registration order. registerListener skips one that is already
     * present, so each listener is notified once per event.
     */
    private List<NetworkManager.OnNetworkStateChangedListener> mListeners = new ArrayList<>();

    public void registerListener(NetworkManager.OnNetworkStateChangedListener listener) {
        if (mListeners.contains(listener) == false) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(NetworkManager.OnNetworkStateChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Iterates the live list, so a listener that registers or unregisters from inside its callback
     * makes the loop throw ConcurrentModificationException.
     */
    private void notifyOnAvailableConnection() {
        for (NetworkManager.OnNetworkStateChangedListener iter : mListeners) {
            iter.onAvailableConnection();
        }
    }

    private void notifyOnLostConnection() {
        for (NetworkManager.OnNetworkStateChangedListener iter : mListeners) {
            iter.onLostConnection();
        }
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        XLogger.d("NetworkConnectionCallback::onAvailable", "network " + network + " one network available " + AppUtils.isNetworkAvailable());
        if (AppUtils.isNetworkAvailable()) {
            notifyOnAvailableConnection();
        }
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
        XLogger.d("NetworkConnectionCallback::onLosing", "network " + network);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        XLogger.d("NetworkConnectionCallback::onLost", "network " + network + "all network lost " + !AppUtils.isNetworkAvailable());
        // For example, with Wi-Fi and mobile data both up, if isNetworkAvailable still reports a
        // network after Wi-Fi drops, nothing is sent. Losing the last network notifies.
        if (AppUtils.isNetworkAvailable() == false) {
            notifyOnLostConnection();
        }
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        XLogger.d("NetworkConnectionCallback::onUnavailable", "");
    }
}
