package com.dortevo.xclsoftphone.contract;

import com.dortevo.VoicemailResponse;

import java.util.List;

public interface VoicemailContract {

    /**
     * Every action names the voicemail by its id, and the results come back through View.
     */
    interface Presenter {
        void loadVoicemails();

        void playVoicemail(String voicemailId);

        void downloadVoicemail(String voicemailId);

        void saveVoicemail(String voicemailId);

        void transcribeVoicemail(String voicemailId);

        void deleteVoicemail(String voicemailId);
    }

    interface View {

        /**
         * Shows the mailbox limits as three finished texts: saved, unsaved and deleted messages.
         */
        void showVoicemailMessage(String savedVoicemailMax, String unsavedVoicemailMax, String deletedVoicemailMax);

        /**
         * Receives the id of a voicemail whose audio was fetched, not the audio data itself.
         */
        void playVoicemail(String voicemailId);

        void downloadVoicemail(String voicemailId);

        void onTranscribeReceived(String voicemailId, String transcribe);

        void didLoadVoicemails(List<VoicemailResponse.Voicemail> voicemails, boolean showTranscribe);

        void showMessage(String errorMessage);
    }
}
