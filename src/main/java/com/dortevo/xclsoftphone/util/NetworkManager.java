/*
 * Process-wide holder that registers one NetworkConnectionCallback with ConnectivityManager for
 * internet-capable Wi-Fi or cellular networks and lets listeners subscribe to that callback. init
 * must run before registerListener or unregisterListener, which read sInstance directly.
 */
package com.dortevo.xclsoftphone.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.dortevo.xclsoftphone.service.NetworkConnectionCallback;

public class NetworkManager {
    private final static String TAG = "NetworkManager";

    private final Context mContext;

    private ConnectivityManager mConnectivityManager;
    private NetworkConnectionCallback mNetworkCallback;

    private static NetworkManager sInstance;

    private NetworkManager(final Context context) {
        mContext = context;
    }

    /**
     * Creates the singleton once and keeps the first context. Every call re-registers, though:
     * prep unregisters the previous callback, builds a new one and replaces mNetworkCallback, so
     * listeners must be registered after the last init.
     */
    public static void init(final Context context) {
        if (sInstance == null) {
            sInstance = new NetworkManager(context);
        }

        sInstance.prep();
    }

    /**
     * With two transport types the request matches a network that has either one, and the internet
     * capability is required as well.
     */
    private void prep() {
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        // The previous callback is unregistered first, so repeated init calls leave only one
        // callback registered with the system.
        if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
        mNetworkCallback = new NetworkConnectionCallback();
        // The system service is taken from the application context, not from the context passed to
        // init.
        mConnectivityManager = mContext.getApplicationContext().getSystemService(ConnectivityManager.class);

        mConnectivityManager.registerNetworkCallback(networkRequest, mNetworkCallback);
    }

    public static void registerListener(final OnNetworkStateChangedListener listener) {
        sInstance.mNetworkCallback.registerListener(listener);
    }

    public static void unregisterListener(final OnNetworkStateChangedListener listener) {
        sInstance.mNetworkCallback.unregisterListener(listener);
    }

    public interface OnNetworkStateChangedListener {
        void onAvailableConnection();
        void onLostConnection();
    }

}
