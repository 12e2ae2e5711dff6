/*
 * Reads one voicemail's transcript from the nested "voicemail" then "voicemailText" objects, after
 * the parent constructor has parsed the body. It keeps the id, the text, an availability flag and
 * a numeric transcription status, and classifies the status as 0, 1 or 2.
 */
package com.dortevo;

import org.json.JSONObject;

public class VoicemailTranscriptionResponse extends VCPResponse {

    private static final int TRANSCRIPTION_STATUS_NOT_AVAILABLE = 0;
    private static final int TRANSCRIPTION_STATUS_PENDING = 1;
    private static final int TRANSCRIPTION_STATUS_AVAILABLE = 2;

    private String voicemailId = "";
    private String voicemailText = "";
    private boolean transcribeTextAvailable;
    /**
     * Stays 0 when either nested object is missing; optInt also gives 0 for a missing key, so both
     * cases read as not available.
     */
    private int transcriptionStatus = TRANSCRIPTION_STATUS_NOT_AVAILABLE;

    public VoicemailTranscriptionResponse(int responseCode, String jsonResponse) {
        super(responseCode, jsonResponse);

        if (json != null) {
            JSONObject voicemail = json.optJSONObject("voicemail");
            if (voicemail != null) {
                // Read as soon as "voicemail" exists, even when "voicemailText" is missing, so the
                // id can be set while the text stays "".
                voicemailId = voicemail.optString("voicemailId");
                JSONObject text = voicemail.optJSONObject("voicemailText");
                if (text != null) {
                    voicemailText = text.optString("transcribeText");
                    transcribeTextAvailable = text.optBoolean("transcribeTextAvailable");
                    // Any value other than 0, 1 or 2 makes all three predicates below return
                    // false.
                    transcriptionStatus = text.optInt("transcriptionStatus");
                }
            }
        }
    }

    public String getVoicemailId() {
        return voicemailId;
    }

    public void setVoicemailId(String voicemailId) {
        this.voicemailId = voicemailId;
    }

    public String getVoicemailText() {
        return voicemailText;
    }

    public void setVoicemailText(String voicemailText) {
        this.voicemailText = voicemailText;
    }

    public boolean isTranscribeTextAvailable() {
        return transcribeTextAvailable;
    }

    public int getTranscriptionStatus() {
        return transcriptionStatus;
    }

    public void setTranscriptionStatus(int transcriptionStatus) {
        this.transcriptionStatus = transcriptionStatus;
    }

    public boolean isNotAvailable() {
        return transcriptionStatus == TRANSCRIPTION_STATUS_NOT_AVAILABLE;
    }

    public boolean isPending() {
        return transcriptionStatus == TRANSCRIPTION_STATUS_PENDING;
    }

    public boolean isAvailable() {
        return transcriptionStatus == TRANSCRIPTION_STATUS_AVAILABLE;
    }
}
