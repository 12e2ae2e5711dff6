/*
 * Acts as a lazily created singleton that implements the View callbacks and passes each event to
 * every listener registered for that event kind. Registration, agent-status and voicemail
 * listeners sit in concurrent queues, and adding one that is already present does nothing.
 * Call-state listeners are stored by an integer key in a sorted map, and on each add the queue is
 * rebuilt from the map, so dispatch runs from the lowest key up. A separate static flag, set and
 * read through three static methods, travels with the class but is never consulted by dispatch.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.util.XLogger;

import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

//Forwards web phone events to the registered listeners
public class WebPhoneControllerInterfaceManager implements WebPhoneControllerInterface.View {

    private static final String TAG = WebPhoneControllerInterfaceManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused for every later one.
     */
    private static WebPhoneControllerInterfaceManager sInstanceManager;
    /**
     * Static, so it is shared by all callers whether or not an instance exists.
     */
    private static boolean sShowCallView;
    private final ConcurrentLinkedQueue<WebPhoneControllerInterface.OnRegistrationUpdatedListener> mRegistrationListeners;
    /**
     * Mirrors the map's values in key order; dispatch iterates this queue, not the map.
     */
    private ConcurrentLinkedQueue<WebPhoneControllerInterface.OnCallStateUpdatedListener> mCallStateListeners;
    //Keeps the call state listeners ordered by their priority key
    private final TreeMap<Integer, WebPhoneControllerInterface.OnCallStateUpdatedListener> mMapCallStateListeners;
    private final ConcurrentLinkedQueue<WebPhoneControllerInterface.OnAgentStatusUpdatedListener> mAgentStatusListeners;
    private final ConcurrentLinkedQueue<WebPhoneControllerInterface.OnVoicemailUpdatedListener> mVoicemailListeners;

    private WebPhoneControllerInterfaceManager() {
        XLogger.i(TAG, "Listeners initialized");
        mRegistrationListeners = new ConcurrentLinkedQueue<>();
        mCallStateListeners = new ConcurrentLinkedQueue<>();
        mAgentStatusListeners = new ConcurrentLinkedQueue<>();
        mVoicemailListeners = new ConcurrentLinkedQueue<>();
        mMapCallStateListeners = new TreeMap<>();
    }

    public static WebPhoneControllerInterfaceManager getInstance() {
        if (sInstanceManager == null) {
            sInstanceManager = new WebPhoneControllerInterfaceManager();
        }
        return sInstanceManager;
    }

    public static void setShowCallView(boolean show) {
        XLogger.d(TAG + "::" + "setShowCallView", "show: " + show);
        sShowCallView = show;
    }

    public static void resetShowCallView() {
        sShowCallView = false;
    }

    public static boolean getShowCallView() {
        return sShowCallView;
    }

    /**
     * contains uses equals, so adding a listener that is already registered is ignored.
     */
    public void addRegistrationListener(WebPhoneControllerInterface.OnRegistrationUpdatedListener registrationListener) {
        if (!mRegistrationListeners.contains(registrationListener)) {
            mRegistrationListeners.add(registrationListener);
        }
    }

    public void removeRegistrationListener(WebPhoneControllerInterface.OnRegistrationUpdatedListener registrationListener) {
        mRegistrationListeners.remove(registrationListener);
    }

    /**
     * Putting an existing key replaces that key's listener. Example: add A under 10 and B under 5,
     * and the queue is [B, A]. Adding C under 10 gives [B, C], and A is no longer notified. The
     * same listener added under two keys appears twice.
     */
    public void addCallStateListener(int key, WebPhoneControllerInterface.OnCallStateUpdatedListener callStateListener) {
        // Rebuild the queue in key order
        mMapCallStateListeners.put(key, callStateListener);
        // Clearing before copying keeps the queue identical to the map's values; skipping it would
        // leave duplicates and replaced listeners behind.
        mCallStateListeners.clear();
        mCallStateListeners.addAll(mMapCallStateListeners.values());
        XLogger.d(TAG + "::" + "addCallStateListener", "Add.. priority " + key + " tot listeners " + mCallStateListeners.size());
    }

    /**
     * Each call removes one occurrence from the queue and one entry from the map. A listener added
     * under two keys therefore needs two calls, and the queue and map stay in step.
     */
    public void removeCallStateListener(WebPhoneControllerInterface.OnCallStateUpdatedListener callStateListener) {
        mCallStateListeners.remove(callStateListener);
        mMapCallStateListeners.values().remove(callStateListener);

        XLogger.d(TAG + "::" + "removeCallStateListener", "Delete..  tot listeners " + mCallStateListeners.size());
    }

    public void addAgentStatusListener(WebPhoneControllerInterface.OnAgentStatusUpdatedListener agentStatusListener) {
        if (!mAgentStatusListeners.contains(agentStatusListener)) {
            mAgentStatusListeners.add(agentStatusListener);
        }
    }

    public void removeAgentStatusListener(WebPhoneControllerInterface.OnAgentStatusUpdatedListener agentStatusListener) {
        mAgentStatusListeners.remove(agentStatusListener);
    }

    public void addVoicemailListener(WebPhoneControllerInterface.OnVoicemailUpdatedListener voicemailListener) {
        if (!mVoicemailListeners.contains(voicemailListener)) {
            mVoicemailListeners.add(voicemailListener);
        }
    }

    public void removeVoicemailListener(WebPhoneControllerInterface.OnVoicemailUpdatedListener voicemailListener) {
        mVoicemailListeners.remove(voicemailListener);
    }

    @Override
    public void onRegistrationUpdated(WebPhone.RegistrationStatus registrationStatus) {
        XLogger.d(TAG + "::" + "onRegistrationUpdated", "listeners " + mRegistrationListeners.size());
        // With no listeners the event is only logged as an error and then dropped.
        if (!mRegistrationListeners.isEmpty()) {
            // Iterating a ConcurrentLinkedQueue is weakly consistent. A listener added or removed
            // during dispatch may or may not be called, but no ConcurrentModificationException is
            // thrown.
            for (WebPhoneControllerInterface.OnRegistrationUpdatedListener listener : mRegistrationListeners) {
                XLogger.d(TAG, "  status " + registrationStatus);
                listener.onRegistrationUpdated(registrationStatus);
            }
        } else {
            XLogger.e(TAG + "::" + "onRegistrationUpdated", " no registration listeners registered!");
        }
    }

    @Override
    public void onCallStateUpdated(Call call) {
        XLogger.d(TAG + "::" + "onCallStateUpdated", "listeners " + mCallStateListeners.size());
        XLogger.d(TAG + "::" + "onCallStateUpdated", "map " + mMapCallStateListeners.size());
        if (!mCallStateListeners.isEmpty()) {
            // Order comes from the rebuilt queue, so a lower key is always called before a higher
            // one.
            for (WebPhoneControllerInterface.OnCallStateUpdatedListener listener : mCallStateListeners) {
                // call must be non-null whenever any listener exists, because its getters are
                // called here before each delivery.
                XLogger.d(TAG + "::" + "onCallStateUpdated", "  callId " + call.getCallId() + " state " + call.getCallState() + " number " + call.getCallerIdNumber() + " name " + call.getCallerIdName());
                listener.onCallStateUpdated(call);
            }
        } else {
            XLogger.e(TAG + "::" + "onCallStateUpdated", " no call state listeners registered!");
        }
    }

    @Override
    public void onAgentStatus(String agentStatus) {
        XLogger.d(TAG + "::" + "onAgentStatus", "agentStatus " + agentStatus);
        if (!mAgentStatusListeners.isEmpty()) {
            for (WebPhoneControllerInterface.OnAgentStatusUpdatedListener listener : mAgentStatusListeners) {
                XLogger.d(TAG + "::" + "onAgentStatus", agentStatus);
                listener.onAgentStatus(agentStatus);
            }
        } else {
            XLogger.e(TAG + "::" + "onRegistrationUpdated", " no agent status listeners registered!");
        }
    }

    @Override
    public void onMessages(int newMessages, int totalMessages) {
        XLogger.d(TAG + "::" + "onMessages", "newMessages " + newMessages + " totalMessages " + totalMessages);
        // Listeners receive both counts exactly as passed in; nothing is checked or adjusted.
        if (!mVoicemailListeners.isEmpty()) {
            for (WebPhoneControllerInterface.OnVoicemailUpdatedListener listener : mVoicemailListeners) {
                listener.onMessages(newMessages, totalMessages);
            }
        } else {
            XLogger.e(TAG + "::" + "onRegistrationUpdated", " no voicemail listeners registered!");
        }
    }
}
