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
         * Reports the outcome of an action on one voicemail; voicemailId ties the message to that
         * voicemail.
         */
        void showVoicemailMessage(String actionType, String message, String voicemailId);

        /**
         * Receives a URL to play or download, not the audio data itself.
         */
        void playVoicemail(String url);

        void downloadVoicemail(String url);

        void onTranscribeReceived(String voicemailId, String transcribe);

        void didLoadVoicemails(List<VoicemailResponse.Voicemail> voicemails, boolean showTranscribe);

        void showMessage(String errorMessage);
    }
}
