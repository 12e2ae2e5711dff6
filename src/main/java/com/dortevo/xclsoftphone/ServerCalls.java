/*
 * Holds one call reported by the server, read from a JSON object whose key, name, number, cid and
 * state fields are copied into fields exposed only through getters. The constructor maps the
 * server's state text onto Call.CallState.
 */
package com.dortevo.xclsoftphone;

import com.dortevo.Call;
import com.dortevo.xclsoftphone.util.XLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCalls {

    private static final String TAG = "ServerCalls";
    private String interceptKey;
    private String name;
    private String number;
    private long callId;
    private Call.CallState state;

    public ServerCalls(JSONObject object) throws JSONException {
        interceptKey = object.optString("key");
        name = object.optString("name");
        number = object.optString("number");
        callId = object.optLong("cid");
        state = Call.CallState.NONE;
        // optString yields "" for a missing state, which matches no branch, so the state stays
        // NONE and an error is logged. The comparison is case sensitive, so "active" also ends as
        // NONE.
        String serverState = object.optString("state");
        if (serverState.equals("Active")) {
            state = Call.CallState.CONNECTED;
        } else if (serverState.equals("Hold")) {
            state = Call.CallState.HOLD;
        } else if (serverState.equals("Alert")) {
            state = Call.CallState.RINGING;
        } else {
            XLogger.e(TAG + "::ServerCalls", "unknown server state: " + serverState);
        }
    }

    public String getKey() {
        return interceptKey;
    }

    public com.dortevo.Call.CallState getCallState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public long getCallId() {
        return callId;
    }

    @Override
    public String toString() {
        return "ServerCall: callId='" + callId + "', interceptKey=" + interceptKey + ", name='" + name + "', number='" + number + "', state=" + state;
    }
}
