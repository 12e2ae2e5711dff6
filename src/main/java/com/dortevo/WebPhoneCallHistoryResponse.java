/*
 * Builds a list of past calls from the "calls" array. It does this only when the parent judges the
 * response successful and a parsed body exists. Each entry becomes an immutable Call in array
 * order; a failed or empty response leaves the list empty.
 */
package com.dortevo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPhoneCallHistoryResponse extends VCPResponse {

    private static final String TAG = WebPhoneCallHistoryResponse.class.getSimpleName();
    private final List<Call> calls = new ArrayList<>();

    public WebPhoneCallHistoryResponse(int responseCode, String jsonResponse) {
        super(responseCode, jsonResponse);

        // Both checks are needed: isSuccessful can be true for a 2xx code even when the body
        // failed to parse and json is null.
        if (isSuccessful() && json != null) {
            JSONArray array = json.optJSONArray("calls");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject call = array.optJSONObject(i);
                    // Missing keys give "", false or 0, so a partial entry still yields a Call
                    // with default values.
                    calls.add(
                            new Call(call.optString("phone"),
                                    call.optString("displayName"),
                                    call.optBoolean("missed"),
                                    call.optLong("when"),
                                    call.optInt("duration"),
                                    call.optInt("type"))
                    );
                }
            }
        }
    }

    /**
     * Returns the internal list without copying.
     */
    public List<Call> getCalls() {
        return calls;
    }

    /**
     * Immutable value; every field is fixed in the constructor.
     */
    public static class Call {
        private final String phone;
        private final String displayName;
        private final boolean missed;
        private final long when;
        private final int duration;
        private final int type;

        public Call(String phone,
                    String displayName,
                    boolean missed,
                    long when,
                    int duration,
                    int type) {
            this.phone = phone;
            this.displayName = displayName;
            this.missed = missed;
            this.when = when;
            this.duration = duration;
            this.type = type;
        }

        public String getPhone() {
            return phone;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isMissed() {
            return missed;
        }

        public long getWhen() {
            return when;
        }

        public int getDuration() {
            return duration;
        }

        public int getType() {
            return type;
        }

        // Type 0 is OUTBOUND | Type 1 is INBOUND
        public boolean isOutbound() {
            return type == 0;
        }

        /**
         * Any type other than 0 or 1 makes both isOutbound and isInbound false.
         */
        public boolean isInbound() {
            return type == 1;
        }
    }
}
