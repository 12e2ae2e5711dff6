/*
 * Reads a successful server reply into public fields and pushes some of it into app-wide settings.
 * The inherited json object is read only when isSuccessful() holds and json is non-null; otherwise
 * every field keeps its Java default.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.data.LoginPreference;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.XLogger;

public class AppConfigDataResponse extends VCPResponse {
    private static final String TAG = "AppConfigDataResponse";
    public String companyName;
    public boolean consoleTester;
    public String extension;
    public long mailboxId;
    public String resellerLogo;
    public boolean showCallerIdSettings;

    public AppConfigDataResponse(int responseCode, String responseText) {
        super(responseCode, responseText);
        // Missing keys do not throw: optLong gives 0, optString gives "" and optBoolean gives
        // false. The XLogger and preference calls change shared state as soon as the response is
        // built, not just this object.
        if (isSuccessful() && this.json != null) {
            this.mailboxId = this.json.optLong("mailboxId");
            this.extension = this.json.optString("extension");
            this.companyName = this.json.optString("companyName");
            this.consoleTester = this.json.optBoolean("consoleTester");
            this.resellerLogo = this.json.optString("resellerLogo");
            this.showCallerIdSettings = this.json.optBoolean("showCallerIdSettings");
            XLogger.setCaptureEnable(this.json.optBoolean("appDebug"));
            LoginPreference.setExtension(this.extension);
            SettingsPreference.setShowCallerIdSettings(this.showCallerIdSettings);
        }
    }
}
