/*
 * Indexes the server calls from a JSON array by their key and answers lookups by key, by numeric
 * call id, or for the first connected call. The map is filled once in the constructor, and no
 * method here adds or removes entries afterwards.
 */
package com.dortevo.xclsoftphone;

import com.dortevo.Call;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Maps the server (legacy) calls for the user by their key.
 */
public class ServerCallsManager {

    private static final String TAG = "ServerCallsManager";

    // All the server calls keyed by their key
    private Map<String, ServerCalls> serverCalls;

    public ServerCallsManager(JSONArray calls) {
        serverCalls = new HashMap<>();

        for(int i = 0; i < calls.length(); i++) {
            try {

                ServerCalls sc = new ServerCalls(calls.getJSONObject(i));
                // A later entry with the same key replaces an earlier one. Entries lacking a key
                // all share the "" key, so only the last of them is kept.
                serverCalls.put(sc.getKey(), sc);

            } catch(JSONException je) {
                // An element that is not a JSON object is logged and skipped, so the remaining
                // calls still load.
                XLogger.e(TAG + "::ServerCallsManager", "Whoops", je);
            }
        }
    }

    public boolean hasCall(String key) {
        return serverCalls.get(key) != null ? true : false;
    }

    public boolean hasCall(long callId) {

        for(ServerCalls sc : serverCalls.values()) {
            if(sc.getCallId() == callId) {
                return true;
            }
        }
        return false;
    }

    public ServerCalls findConnected() {
        // With several connected calls, the one returned depends on the map's iteration order, not
        // the array order. Returns null when none is connected.
        Optional<ServerCalls> sc = serverCalls.values().stream().filter(x -> x.getCallState() == Call.CallState.CONNECTED).findFirst();
        if(sc.isPresent()) {
            XLogger.d(TAG + "::findConnected", "cmd found connected server call.");
            return sc.get();
        }
        return null;
    }

    public void dumpCalls() {
        XLogger.d(TAG + "::dumpCalls", "Dumping our server calls...");
        for(ServerCalls sc: serverCalls.values()) {
            XLogger.d(TAG + "::dumpCalls", "Server Calls: " + sc.getKey() + " / " + Call.callStateDecode(sc.getCallState()));
        }
        XLogger.d(TAG + "::dumpCalls", "finish dump server calls");
    }

    /**
     * returns a collection of legacy calls
     */
    public Collection<ServerCalls> getServerCalls() {
        // The collection is a view backed by the map, not a copy.
        return serverCalls.values();
    }
}
