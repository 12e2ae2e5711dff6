/*
 * Keeps a static registry of calls keyed by id and answers lookups over it by id, intercept key or
 * CallState. All state is static, so every CallManager instance shares one map, one activeCallId
 * and one pending callToAction. Calls come from several creators that all insert into the same
 * map. getCurrentCall picks one call by a fixed state priority, and deleteCall removes a call
 * while clearing callToAction when it refers to that call.
 */
package com.dortevo;

import com.dortevo.Call.CallState;
import com.dortevo.xclsoftphone.ServerCalls;
import com.dortevo.xclsoftphone.ServerCallsManager;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CallManager {
    private static final String TAG = "CallManager";
    /**
     * Set through setMostRecentActiveCallId and checked first by getCurrentCall; defaults to 0 and
     * is not reset by deleteCall or clearCalls.
     */
    static long activeCallId;
    /**
     * Set to null by deleteCall when its call's id is removed.
     */
    static CallWrapper callToAction;
    /**
     * A ConcurrentHashMap's iterators are weakly consistent, so clearCalls can remove entries
     * while looping over values() without a ConcurrentModificationException.
     */
    static Map<Long, Call> calls = new ConcurrentHashMap<>();
    /**
     * Math.random() is in [0, 1), so the start value is in [65536, 131072) and after the int cast
     * lies in 65536..131071; the first id handed out is that value plus one.
     */
    static int outboundCallId = (int) ((Math.random() + 1.0d) * 65536.0d);

    public enum CallAction {
        ANSWER,
        HANG_UP
    }

    /**
     * Pairs a call with the action (answer or hang up) pending for it; read through
     * getCallToAction.
     */
    public static class CallWrapper {
        private Call mCall;
        private CallAction mCallAction;

        CallWrapper(Call call, CallAction action) {
            this.mCallAction = action;
            this.mCall = call;
        }

        public Call getCall() {
            return this.mCall;
        }

        public CallAction getCallAction() {
            return this.mCallAction;
        }
    }

    public CallManager() {
        XLogger.d(TAG + "::CallManager", "New CallManager created");
    }

    /**
     * Looks up by id first and creates only on a miss, so a second call with the same id returns
     * the existing object.
     */
    public static Call findOrCreateCall(long callId) {
        Call call = findCall(callId);
        if (call == null) {
            XLogger.d(TAG + "::findOrCreateCall", "creating new call " + callId);
            call = createCall(callId);
        }
        return call;
    }

    /**
     * Synchronized on the class so the increment and read of the static counter happen together
     * and concurrent creators get distinct ids.
     */
    private static synchronized long getNewOutboundCallId() {
        outboundCallId++;
        return outboundCallId;
    }

    public static Call createCall(long callId) {
        Call call = new Call(callId);
        return insertCall(call);
    }

    /**
     * The destination goes into the caller id number, and the state stays NONE, so
     * getActiveCallList leaves this call out until its state changes.
     */
    public static Call createOutboundCall(String destination) {
        Call call = new Call(getNewOutboundCallId());
        XLogger.d(TAG + "::createOutboundCall", "callId " + call.getCallId());
        call.setCallerIdNumber(destination);
        call.setCallState(CallState.NONE);
        return insertCall(call);
    }

    /**
     * Missing "number", "name" or "key" entries become "", and the call starts RINGING. An empty
     * key leaves isFireBaseCall() false and makes the call unreachable through cancelFireBaseCall.
     */
    public static Call createFireBaseCall(Map<String, String> data) {
        Call call = new Call(getNewOutboundCallId());
        XLogger.w(TAG + "::createFireBaseCall", "callId " + call.getCallId());
        String number = data.get("number");
        if (number == null) {
            number = "";
        }
        String name = data.get("name");
        if (name == null) {
            name = "";
        }
        String key = data.get("key");
        if (key == null) {
            key = "";
        }
        call.setCallerIdName(name);
        call.setCallerIdNumber(number);
        call.setInterceptKey(key);
        call.setCallState(CallState.RINGING);
        return insertCall(call);
    }

    /**
     * Marks the call as belonging to another client and takes the given state as is.
     */
    public static Call createServerCall(String name, String number, String key, CallState callState) {
        XLogger.d(TAG + "::createServerCall", "create server call " + name + " " + number + " " + key + " " + callState);
        Call call = new Call(getNewOutboundCallId());
        call.setOtherClient(true);
        call.setCallerIdName(name);
        call.setCallerIdNumber(number);
        call.setInterceptKey(key);
        call.setCallState(callState);
        return insertCall(call);
    }

    /**
     * Returns the call only when the key is non-empty, a call holds that exact key, no intercept
     * began in the last 3000 ms, and the call is still RINGING; it then becomes TERMINATED but
     * stays in the map until deleteCall. Example: an intercept started 1 s earlier gives null and
     * leaves the call ringing.
     */
    public static Call cancelFireBaseCall(Map<String, String> data) {
        String fireBaseKey = data.get("key");
        if (fireBaseKey == null) {
            fireBaseKey = "";
        }
        XLogger.w(TAG + "::cancelFireBaseCall", "fireBaseKey " + fireBaseKey);
        if (fireBaseKey.isEmpty()) {
            XLogger.e(TAG + "::cancelFireBaseCall", "key not valid");
            return null;
        }
        Call call = findByKey(fireBaseKey);
        if (call == null) {
            XLogger.w(TAG + "::cancelFireBaseCall", "call not found");
            return null;
        } else if (call.interceptRecent()) {
            return null;
        } else {
            if (call.getCallState() != CallState.RINGING) {
                return null;
            }
            call.setCallState(CallState.TERMINATED);
            return call;
        }
    }

    /**
     * callToAction is cleared first when it points at the same id, so getCallToAction never
     * returns a call that has been removed here.
     */
    public static void deleteCall(Call call) {
        XLogger.d(TAG + "::deleteCall", "delete callId " + call.getCallId());
        if (callToAction != null) {
            Call peek = callToAction.getCall();
            if (peek != null && peek.getCallId() == call.getCallId()) {
                XLogger.d(TAG + "::deleteCall", "reset callToAction");
                callToAction = null;
            }
        }
        calls.remove(Long.valueOf(call.getCallId()));
    }

    public static Call findCall(long callId) {
        XLogger.d(TAG + "::findCall", "callId " + callId + " calls " + calls.size());
        return calls.get(Long.valueOf(callId));
    }

    public static int size() {
        return calls.size();
    }

    /**
     * Returns a new list, so callers can keep or change it without touching the map.
     */
    public static List<Call> getCallList() {
        return new ArrayList<>(calls.values());
    }

    /**
     * NONE and TERMINATED calls are excluded; every other state counts as active.
     */
    public static List<Call> getActiveCallList() {
        return calls.values().stream().filter(i -> i.getCallState() != CallState.NONE && i.getCallState() != CallState.TERMINATED).collect(Collectors.toList());
    }

    /**
     * Priority: the call with activeCallId in any state (even TERMINATED), then CONNECTED, then
     * CALLING or RING_BACK, then HOLD or a pending transfer or join, then RINGING, else null.
     * Within a tier findFirst follows the map's iteration order, not creation order.
     */
    public static Call getCurrentCall() {
        Call activeCall = findCall(activeCallId);
        if (activeCall != null) {
            return activeCall;
        }
        Optional<Call> connectedCall = calls.values().stream().filter(c -> c.getCallState() == CallState.CONNECTED).findFirst();
        if (connectedCall.isPresent()) {
            XLogger.d(TAG + "::getCurrentCall", "connectedCall");
            return connectedCall.get();
        }
        Optional<Call> outboundCall = calls.values().stream().filter(c -> c.getCallState() == CallState.CALLING || c.getCallState() == CallState.RING_BACK).findFirst();
        if (outboundCall.isPresent()) {
            XLogger.d(TAG + "::getCurrentCall", "outboundCall");
            return outboundCall.get();
        }
        Optional<Call> holdCall = calls.values().stream().filter(c -> c.getCallState() == CallState.HOLD || c.getCallState() == CallState.PENDING_TRANSFER || c.getCallState() == CallState.PENDING_JOIN).findFirst();
        if (holdCall.isPresent()) {
            XLogger.d(TAG + "::getCurrentCall", "onHoldCall");
            return holdCall.get();
        }
        Optional<Call> ringingCall = calls.values().stream().filter(c -> c.getCallState() == CallState.RINGING).findFirst();
        XLogger.d(TAG + "::getCurrentCall", "ringing or null");
        return ringingCall.orElse(null);
    }

    public static long getCallCountByCallState(CallState callState) {
        return calls.values().stream().filter(c -> c.getCallState() == callState).count();
    }

    public static boolean hasOutboundCall() {
        return calls.values().stream().anyMatch(c -> c.getCallState() == CallState.CALLING || c.getCallState() == CallState.RING_BACK);
    }

    /**
     * True for exactly one active call; zero or two both give false.
     */
    public static boolean hasSingleActiveCall() {
        return getActiveCallList().size() == 1;
    }

    private static Call insertCall(Call call) {
        calls.put(Long.valueOf(call.getCallId()), call);
        return call;
    }

    /**
     * Exact match: an empty argument matches a call whose key is empty, and cancelFireBaseCall
     * rejects empty keys before calling this.
     */
    public static Call findByKey(String key) {
        return calls.values().stream().filter(c -> c.getInterceptKey().equals(key)).findFirst().orElse(null);
    }

    /**
     * For example, a call keyed "abc" is found for the text "x-abc-y".
     */
    public static Call findByKeyPart(String interceptKey) {
        XLogger.d(TAG + "::findByKeyPart", "interceptKey: " + interceptKey);
        // Containment runs the other way: a call matches when its key is a substring of the given
        // text. A call without a key is no part of any key, so it never matches.
        return calls.values().stream().filter(c -> !c.getInterceptKey().isEmpty() && interceptKey.contains(c.getInterceptKey())).findFirst().orElse(null);
    }

    public static Call findPendingTransfer() {
        return calls.values().stream().filter(c -> c.getCallState() == CallState.PENDING_TRANSFER).findFirst().orElse(null);
    }

    public static Call findPendingJoin() {
        return calls.values().stream().filter(c -> c.getCallState() == CallState.PENDING_JOIN).findFirst().orElse(null);
    }

    public static Call findConnected() {
        Optional<Call> connectedCall = calls.values().stream().filter(c -> c.getCallState() == CallState.CONNECTED).findFirst();
        if (connectedCall.isPresent()) {
            XLogger.d(TAG + "::findConnected", "connectedCall");
            return connectedCall.get();
        }
        return null;
    }

    /**
     * Maps the connected entry from serverCalls to a local call through its key; returns null when
     * no entry is connected or no local call carries that key.
     */
    public static Call findConnectedFromServerCalls(ServerCallsManager serverCalls) {
        ServerCalls connectedCall = serverCalls.findConnected();
        if (connectedCall != null) {
            Call call = findByKey(connectedCall.getKey());
            if (call != null) {
                XLogger.d(TAG + "::findConnectedFromServerCalls", "found call from server! " + call.getCallId() + " " + call.getCallState() + " " + call.getInterceptKey());
            }
            return call;
        }
        return null;
    }

    /**
     * Matches HOLD only; pending transfer and join calls, which getCurrentCall groups with hold,
     * are not returned.
     */
    public static Call findHold() {
        Optional<Call> holdCall = calls.values().stream().filter(c -> c.getCallState() == CallState.HOLD).findFirst();
        if (holdCall.isPresent()) {
            XLogger.d(TAG + "::findHold", "found hold call");
            return holdCall.get();
        }
        return null;
    }

    public static Call findRinging() {
        Optional<Call> ringingCall = calls.values().stream().filter(c -> c.getCallState() == CallState.RINGING).findFirst();
        if (ringingCall.isPresent()) {
            XLogger.d(TAG + "::findRinging", "found ringing call.");
            return ringingCall.get();
        }
        return null;
    }

    /**
     * Same HOLD-only filter as findHold; the two differ only in their log text.
     */
    public static Call findHoldCall() {
        Optional<Call> holdCall = calls.values().stream().filter(c -> c.getCallState() == CallState.HOLD).findFirst();
        if (holdCall.isPresent()) {
            XLogger.d(TAG + "::findHoldCall", "found hold call.");
            return holdCall.get();
        }
        return null;
    }

    public static void setMostRecentActiveCallId(long callId) {
        activeCallId = callId;
    }

    /**
     * Replaces any pending action, so only the most recent call and action are kept.
     */
    public static void setCallToAction(Call call, CallAction callAction) {
        XLogger.d(TAG + "::setCallToAction", "call: " + call.getCallId() + " action: " + callAction);
        callToAction = new CallWrapper(call, callAction);
    }

    public static CallWrapper getCallToAction() {
        return callToAction;
    }

    /**
     * Dialing (CALLING or RING_BACK) or a CONNECTED call blocks a new outbound call; calls on hold
     * or ringing do not.
     */
    public static boolean canMakeOutboundCall() {
        if (hasOutboundCall()) {
            XLogger.d(TAG + "::canMakeOutboundCall", "can't make outbound call. we are dialing at the moment.");
            return false;
        } else if (findConnected() != null) {
            XLogger.d(TAG + "::canMakeOutboundCall", "can't make outbound call. we have connected call. must hold first.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each line shows id, intercept key and the state label from Call.toString().
     */
    public static void dumpCalls() {
        XLogger.d(TAG + "::dumpCalls", "Dumping our calls...");
        for (Call call : calls.values()) {
            XLogger.d(TAG + "::dumpCalls", call.getCallId() + " " + call.getInterceptKey() + " " + call.toString());
        }
        XLogger.d(TAG + "::dumpCalls", "finish dumping our calls");
    }

    /**
     * Each call goes through deleteCall so a matching callToAction is cleared too; activeCallId
     * keeps its value.
     */
    public static void clearCalls() {
        XLogger.d(TAG + "::clearCalls", "clear all calls");
        for (Call call : calls.values()) {
            XLogger.d(TAG + "::clearCalls", "removing callId: " + call.getCallId());
            deleteCall(call);
        }
        dumpCalls();
    }
}
