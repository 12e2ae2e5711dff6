/*
 * Reads the area code, country code, radio account area and useDefault flag from the
 * digitCallingSettings object of a reply.
 */
package com.dortevo;

import org.json.JSONObject;

public class DigitCallingResponse extends VCPResponse {
    private String areaCode = "";
    private String countryCode = "";
    private String radioAccountArea = "";
    private boolean useDefault;
    private boolean showDefault;

    public DigitCallingResponse(int responseCode, String text)
    {
        super(responseCode, text);

        // If json or the settings object is absent, the strings stay "" and useDefault stays
        // false. Keys missing inside the object fall back to the same values through the opt
        // calls.
        if (json != null) {
            JSONObject digitCallingSettings = json.optJSONObject("digitCallingSettings");

            if (digitCallingSettings != null) {
                areaCode = digitCallingSettings.optString("areaCode");
                countryCode = digitCallingSettings.optString("countryCode");
                useDefault = digitCallingSettings.optBoolean("useDefault");
                radioAccountArea = digitCallingSettings.optString("radioAccountArea");
            }
        }
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getRadioAccountArea() {
        return radioAccountArea;
    }

    public boolean isUseDefault() {
        return useDefault;
    }
}
