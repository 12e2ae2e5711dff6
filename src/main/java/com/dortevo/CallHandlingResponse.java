/*
 * Reads the "callHandlingSettings" object of a server reply into flags and forwarding numbers.
 * Unlike AppConfigDataResponse, parsing does not check isSuccessful(); it needs only a non-null
 * json. Most settings arrive as integers, and their getters treat exactly 1 as enabled, so 0, 2 or
 * a missing key all read as off.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.util.XLogger;

import org.json.JSONObject;

public class CallHandlingResponse extends VCPResponse {
    private static final String TAG = "CallHandlingResponse";
    private int blockAnonymousCalls;
    private int blockCallerId;
    private int blockLowConfidenceCalls;
    private boolean blockLowConfidenceCallsSupported;
    private boolean captcha;
    private int companyType;
    private int disableCallWaiting;
    private int disableMusicOnHold;
    private int dndMode;
    private int failOverType;
    private String noAnswerFormattedNumber;
    private String noAnswerNumber;
    private int noAnswerType;
    private String transferFormattedNumber;
    private int transferType;
    private String failOverFormattedNumber;

    public CallHandlingResponse(int responseCode, String responseText) {
        super(responseCode, responseText);
        // If json exists but lacks the settings object, the constructor returns quietly: ints stay
        // 0, booleans false and the number strings stay null.
        if (this.json != null) {
            JSONObject callHandlingSettings = this.json.optJSONObject("callHandlingSettings");
            if (callHandlingSettings != null) {
                this.disableCallWaiting = callHandlingSettings.optInt("disableCallWaiting");
                // Defaulting to -1 keeps a missing key from reading as 0, which isCompanyTypePBX
                // would take as a PBX.
                this.companyType = callHandlingSettings.optInt("companyType", -1);
                this.disableMusicOnHold = callHandlingSettings.optInt("disableMusicOnHold");
                this.noAnswerNumber = callHandlingSettings.optString("noAnswerNumber");
                this.blockCallerId = callHandlingSettings.optInt("blockCallerId");
                this.blockLowConfidenceCalls = callHandlingSettings.optInt("blockLowConfidenceCalls");
                // A domain without the setting leaves the key out.
                this.blockLowConfidenceCallsSupported = callHandlingSettings.has("blockLowConfidenceCalls");
                this.captcha = callHandlingSettings.optBoolean("captcha");
                this.blockAnonymousCalls = callHandlingSettings.optInt("blockAnonymousCalls");
                // The JSON keys are spelled "failoverFormattedNumber" and "failoverType", in lower
                // case, unlike the field names.
                this.failOverFormattedNumber = callHandlingSettings.optString("failoverFormattedNumber");
                this.dndMode = callHandlingSettings.optInt("dndMode");
                this.transferType = callHandlingSettings.optInt("transferType");
                this.transferFormattedNumber = callHandlingSettings.optString("transferFormattedNumber");
                this.noAnswerType = callHandlingSettings.optInt("noAnswerType");
                this.failOverType = callHandlingSettings.optInt("failoverType");
                this.noAnswerFormattedNumber = callHandlingSettings.optString("noAnswerFormattedNumber");
                // Both returns skip the log line below, which therefore runs only when json is
                // null.
                return;
            }
            return;
        }
        XLogger.d("CallHandlingResponse::CallHandlingResponse", "FAILED no JSON responseCode " + responseCode + " responseText " + responseText);
    }

    public boolean isForwardAllIncomingCalls() {
        return this.transferType == 1;
    }

    public String getTransferFormattedNumber() {
        return this.transferFormattedNumber;
    }

    public boolean isForwardAllUnansweredIncomingCalls() {
        return this.noAnswerType == 1;
    }

    /**
     * The raw number is returned when it contains "*" (for example "*98" stays "*98"); otherwise
     * the formatted form is returned.
     */
    public String getNoAnswerNumber() {
        return this.noAnswerNumber.contains("*") ? this.noAnswerNumber : this.noAnswerFormattedNumber;
    }

    public boolean isForwardFailOverCalls() {
        return this.failOverType == 1;
    }

    public String getFailOverFormattedNumber() {
        return this.failOverFormattedNumber;
    }

    public boolean isBlockCallerId() {
        return this.blockCallerId == 1;
    }

    public boolean isBlockAnonymousCall() {
        return this.blockAnonymousCalls == 1;
    }

    public boolean isBlockLowConfidenceCalls() {
        return this.blockLowConfidenceCalls == 1;
    }

    public boolean isBlockLowConfidenceCallsSupported() {
        return this.blockLowConfidenceCallsSupported;
    }

    public boolean isDndMode() {
        return this.dndMode == 1;
    }

    public boolean isDisableCallWaiting() {
        return this.disableCallWaiting == 1;
    }

    public boolean isCaptcha() {
        return this.captcha;
    }

    /**
     * PBX only for companyType 0; the -1 default for a missing key gives false.
     */
    public boolean isCompanyTypePBX() {
        return this.companyType == 0;
    }

    public boolean isDisableMusicOnHold() {
        return this.disableMusicOnHold == 1;
    }
}
