/*
 * Extends the base parse with the contents of the "voicemailSettings" object. Once the parent
 * constructor has run, each entry of its "voicemails" array becomes a Voicemail through
 * addVoicemail, in array order. Then the three folder-limit strings and the transcription flag are
 * read. Missing objects leave the list empty and the strings at "". Each Voicemail classifies
 * itself from statusCode, folder and type, and some of those predicates can be true at the same
 * time.
 */
package com.dortevo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoicemailResponse extends VCPResponse {

    /**
     * Defaults to "" and keeps that value when the settings object is absent; optString also
     * returns "" for a missing key.
     */
    private String savedVoicemailMax = "";
    private String unSavedVoicemailMax = "";
    private String deletedVoicemailMax = "";
    private boolean voicemailTranscriptionAvailable;
    /**
     * Filled only by the constructor and returned without copying by getVoicemails.
     */
    private final List<Voicemail> mVoicemails = new ArrayList<>();

    public VoicemailResponse(int responseCode, String jsonResponse) {
        super(responseCode, jsonResponse);
        // json is null after an empty or failed body, so the list stays empty and every getter
        // returns its default.
        if (json != null) {
            JSONObject settings = json.optJSONObject("voicemailSettings");
            if (settings != null) {
                JSONArray voicemails = settings.optJSONArray("voicemails");
                if (voicemails != null) {
                    for (int i = 0; i < voicemails.length(); i++) {
                        JSONObject voicemail = voicemails.optJSONObject(i);
                        addVoicemail(
                                voicemail.optLong("id"),
                                voicemail.optLong("timeLong"),
                                voicemail.optString("displayName"),
                                voicemail.optString("fromWho"),
                                voicemail.optString("status"),
                                voicemail.optString("timeFormatted"),
                                voicemail.optString("duration"),
                                voicemail.optInt("statusCode", 1),
                                voicemail.optInt("type"),
                                voicemail.optInt("folder"),
                                voicemail.optString("voicemailTranscriptionText")
                        );
                    }
                }
                // These are read even when "voicemails" is missing, as long as the settings object
                // exists.
                savedVoicemailMax = settings.optString("SavedVoicemailMax");
                unSavedVoicemailMax = settings.optString("UnSavedVoicemailMax");
                deletedVoicemailMax = settings.optString("DeletedVoicemailMax");
                voicemailTranscriptionAvailable = settings.optBoolean("voicemailTranscriptionAvailable");
            }
        }
    }

    public List<Voicemail> getVoicemails() {
        return mVoicemails;
    }

    public String getSavedVoicemailMax() {
        return savedVoicemailMax;
    }

    public String getUnSavedVoicemailMax() {
        return unSavedVoicemailMax;
    }

    public String getDeletedVoicemailMax() {
        return deletedVoicemailMax;
    }

    public boolean isVoicemailTranscriptionAvailable() {
        return voicemailTranscriptionAvailable;
    }

    /**
     * Copies each parsed value into a new Voicemail through its setters and appends it, so list
     * order matches the JSON array.
     */
    private void addVoicemail(long id,
                              long timeLong,
                              String displayName,
                              String fromWho,
                              String status,
                              String timeFormatted,
                              String duration,
                              int statusCode,
                              int type,
                              int folder,
                              String transcriptText) {

        Voicemail voicemail = new Voicemail();
        voicemail.setId(id);
        voicemail.setTimeLong(timeLong);
        voicemail.setDisplayName(displayName);
        voicemail.setFromWho(fromWho);
        voicemail.setStatus(status);
        voicemail.setTimeFormatted(timeFormatted);
        voicemail.setDuration(duration);
        voicemail.setStatusCode(statusCode);
        voicemail.setType(type);
        voicemail.setFolder(folder);
        voicemail.setTranscriptText(transcriptText);
        mVoicemails.add(voicemail);
    }

    enum VoicemailTranscriptionStatus {
        NOT_AVAILABLE,
        PENDING,
        AVAILABLE
    }

    /**
     * Mutable holder whose setters are used only by addVoicemail in the shown code. Its predicates
     * derive state from statusCode, folder and type.
     */
    public static class Voicemail {
        private long id;
        private long timeLong;
        private String displayName;
        private String fromWho;
        private String status;
        private String timeFormatted;
        private String duration;
        private int statusCode;
        private int type;
        private int folder;
        private String transcriptText;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getTimeLong() {
            return timeLong;
        }

        public void setTimeLong(long timeLong) {
            this.timeLong = timeLong;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getFromWho() {
            return fromWho;
        }

        public void setFromWho(String fromWho) {
            this.fromWho = fromWho;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTimeFormatted() {
            return timeFormatted;
        }

        public void setTimeFormatted(String timeFormatted) {
            this.timeFormatted = timeFormatted;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getFolder() {
            return folder;
        }

        public void setFolder(int folder) {
            this.folder = folder;
        }

        /**
         * Depends on statusCode alone, so a voicemail in folder 2 with statusCode 0 is both new
         * and deleted.
         */
        public boolean isNew() {
            return getStatusCode() == 0;
        }

        /**
         * Example: statusCode 0 with type 1 is urgent; statusCode 1 with type 1 is not, because it
         * is no longer new.
         */
        public boolean isUrgent() {
            return isNew() && getType() == 1;
        }

        /**
         * Needs both statusCode 1 and folder 1. Example: statusCode 1 with folder 2 is neither
         * saved nor played, only deleted.
         */
        public boolean isSaved() {
            return getStatusCode() == 1 && getFolder() == 1;
        }

        public boolean isPlayed() {
            return getStatusCode() == 1 && getFolder() == 0;
        }

        /**
         * Ignores statusCode entirely.
         */
        public boolean isDeleted() {
            return getFolder() == 2;
        }

        public String getTranscriptText() {
            return transcriptText;
        }

        public void setTranscriptText(String transcriptText) {
            this.transcriptText = transcriptText;
        }
    }
}
