/*
 * Keeps a static registry of service run states keyed by tag and informs registered listeners
 * after every update. Services such as CallConnectionService call findOrCreate with their tag and
 * new state. It reuses the stored ServiceState or makes one, sets the flag, stores it and then
 * notifies every listener with the whole map.
 */
package com.dortevo.xclsoftphone.service;

import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceStateManager {

    public interface OnServiceStatesChangedListener {
        void OnServiceStatesChanged(Map<String, ServiceState> serviceStates);
    }
    /**
     * Listeners receive this map itself, not a copy. They see later updates through it, and any
     * change they make to it changes the registry.
     */
    static Map<String, ServiceState> serviceStates = new HashMap<>();
    static List<OnServiceStatesChangedListener> listeners = new ArrayList<>();

    private final static String TAG = "ServiceStateManager";


    /**
     * Adding the same listener twice has no effect.
     */
    public static void registerListener(OnServiceStatesChangedListener listener) {
        if (listeners.contains(listener) == false) {
            listeners.add(listener);
        }
    }

    public static void unregisterListener(OnServiceStatesChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the caller's thread. Unregistering from within a callback modifies the list being
     * iterated and throws ConcurrentModificationException.
     */
    public static void notifyChanges() {
        for (OnServiceStatesChangedListener iter : listeners) {
            iter.OnServiceStatesChanged(serviceStates);
        }
    }

    /**
     * Every call notifies the listeners, even when the state is unchanged. For example, calling
     * findOrCreate("CallConnectionService", true) twice sends two notifications.
     */
    public static ServiceState findOrCreate(String tag, boolean isRunning) {

        XLogger.d("ServiceStateManager::findOrCreate", tag + " : " + isRunning);
        ServiceState state = find(tag);
        if (state == null) {
            state = new ServiceState(tag);
        }

        state.setState(isRunning);

        return insertServiceState(state);
    }

    /**
     * Returns null for a tag that was never passed to findOrCreate.
     */
    public static ServiceState find(String tag) {
        return serviceStates.get(tag);
    }

    private static ServiceState insertServiceState(ServiceState state) {
        serviceStates.put(state.getTag(), state);
        XLogger.d("ServiceStateManager::insertServiceState", "size " + serviceStates.size());
        notifyChanges();
        return state;
    }
}
