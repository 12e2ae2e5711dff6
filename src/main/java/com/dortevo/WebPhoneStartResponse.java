package com.dortevo;

import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.XLogger;

/**
 * <pre>
 * Object that encapsulates the web phone start response.
 * </pre>
 */
public class WebPhoneStartResponse extends VCPResponse {
    private static final String TAG =  "WebPhoneStartResponse";

    public boolean      isACDAgent;
    public long         deviceLineAccount;
    public boolean      isVideoEnabled;
    public int          webPhonePort;

    public int          xclPhoneAPI;

    public WebPhoneStartResponse(final int responseCode,
                                 final String responseText) {
        super(responseCode, responseText);

        // If we have a successful response, we should parse the json
        // and initialize the WebPhoneStartResponse "data" fields.
        if (isSuccessful() && (json != null)) {
            // On a failed response or a missing body, all fields keep their Java defaults of false
            // and 0. Absent keys also read as false or 0.
            isACDAgent = json.optBoolean("isACDAgent");
            // The account comes from the "inbound" key. If that key is missing, 0 is sent to the
            // logger and stored as the string "0".
            deviceLineAccount = json.optLong("inbound");
            isVideoEnabled = json.optBoolean("isVideoEnabled");
            webPhonePort  = json.optInt("webPhonePort");
            xclPhoneAPI = json.optInt("xclPhoneAPI");

            // Set the Dortevo log account
            XLogger.setInboundAccId(this.deviceLineAccount);

            // Store the current inbound account.
            SettingsPreference.setDeviceLineAccount (Long.toString(this.deviceLineAccount));
        }
    }
}
