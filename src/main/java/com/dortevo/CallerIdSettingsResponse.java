/*
 * Parses a caller-ID settings reply into a default caller ID and a list of CallerId entries. All
 * parsing happens in the constructor, after the base class has handled the raw reply. Missing
 * objects, arrays or keys leave the defaults in place, which are an empty default ID and an empty
 * list, so getCallerIds never returns null. getSelectedCallerId then picks one entry from that
 * parsed list.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallerIdSettingsResponse extends VCPResponse {
    private static final String TAG = "CallerIdSettingsResponse";
    private String mDefaultCallerId = "";

    private List<CallerId> mCallerIdList = new ArrayList<>();

    public CallerIdSettingsResponse(int responseCode, String text)
    {
        //sample response:
        //{"callerIdSettings":{"defaultCallerId":"","callerIds":[]}}
        super(responseCode, text);

        // json is the inherited parsed body; when it is null nothing is read and only the response
        // code and raw text are logged.
        if(json != null)
        {
            JSONObject callerIdSettingsJSonObject = json.optJSONObject("callerIdSettings");

            if (callerIdSettingsJSonObject != null) {
                // optString gives "" when the key is missing, so the default caller ID stays an
                // empty string rather than becoming null.
                mDefaultCallerId = callerIdSettingsJSonObject.optString("defaultCallerId");

                JSONArray callerIdsJSONArray = callerIdSettingsJSonObject.optJSONArray("callerIds");

                if (callerIdsJSONArray != null) {
                    // Elements that are not JSON objects are skipped. Keys missing from an element
                    // become "" or false, so {"id":"7"} yields a CallerId with id "7", empty value
                    // and display name, and not selected.
                    for (int i = 0; i < callerIdsJSONArray.length(); i++) {
                        JSONObject callerIdJSONObject = callerIdsJSONArray.optJSONObject(i);
                        if(callerIdJSONObject != null) {
                            String id = callerIdJSONObject.optString("id");
                            String value = callerIdJSONObject.optString("value");
                            String displayName = callerIdJSONObject.optString("displayName");
                            boolean isSelected = callerIdJSONObject.optBoolean("isSelected");
                            addCallerId(id, value, displayName, isSelected);
                        }
                    }
                }
            }
        } else {
            XLogger.d(TAG + "::CallerIdSettingsResponse", "FAILED no JSON responseCode " + responseCode + " responseText " + text);
        }
    }

    private void addCallerId(String id, String value, String displayName, boolean isSelected)
    {
        if (mCallerIdList != null) {
            mCallerIdList.add(new CallerId(id, value, displayName, isSelected));
        }
    }

    public List<CallerId> getCallerIds()
    {
        return mCallerIdList;
    }

    /**
     * Returns the first entry flagged as selected, in the order the server listed them, or null
     * when none is flagged; any later flagged entries are ignored.
     */
    public CallerId getSelectedCallerId()
    {
        return mCallerIdList.stream()
                .filter(CallerId::isSelected)
                .findFirst()
                .orElse(null);
    }

    /**
     * Immutable holder for one caller-ID entry exactly as the server sent it.
     */
    public static class CallerId
    {
        private final String id;
        private final String value;
        private final String displayName;
        private final boolean selected;

        public  CallerId(String id, String value, String displayName, boolean selected)
        {
            this.id = id;
            this.value = value;
            this.displayName = displayName;
            this.selected = selected;
        }

        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
