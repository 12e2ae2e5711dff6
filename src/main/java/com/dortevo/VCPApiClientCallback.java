/*
 * Groups the callback interfaces through which API requests report their results, one nested
 * interface per request type. Most of them pair a success method with an unauthorized-access
 * method that carries a message. The web-phone start, credentials and transcription callbacks
 * instead pair success with a failure or error message.
 */
package com.dortevo;

public interface VCPApiClientCallback {
    /**
     * Besides success and unauthorized access, an app-config request can report an invalid token
     * or the server being down as separate outcomes.
     */
    public interface AppConfigResponseCallback {
        void onAppConfigSuccess(AppConfigDataResponse response);

        void onInvalidToken(final String msg);

        void onServerDown();

        void onUnauthorizedAccess(String msg);

    }

    public interface VCPDirectoryResponseCallback {
        void onSuccess(VCPAddressBookResponse response);

        void onUnauthorizedAccess(String msg);
    }

    public interface WebPhoneCallHistoryResponseCallback {
        void onSuccess(WebPhoneCallHistoryResponse response);

        void onUnauthorizedAccess(String msg);

    }

    public interface WebPhoneStartResponseCallback {
        void onWebPhoneStartSuccess(WebPhoneStartResponse response);

        void onWebPhoneStartFailed(final String msg);
    }

    public interface  WebPhoneCredentialsResponseCallback
    {
        void completed(WebPhoneCredentialsResponse webPhoneCredentialsResponse);

        void failed(final String error);
    }

    /**
     * Generic over the response type so every settings request shares one callback shape;
     * fromUpdate tells whether the result answers an update rather than a load.
     */
    public interface SettingsResponseCallback<T extends VCPResponse> {
        void onSuccess(T response, boolean fromUpdate);

        void onUnauthorizedAccess(String msg);
    }

    public interface VoicemailResponseCallback {
        void onSuccess(VoicemailResponse response);

        void onUnauthorizedAccess(final String msg);
    }

    public interface VoicemailPlayResponseCallback {
        /**
         * Reports the voicemail ID together with a download flag instead of a response object.
         */
        void onDownloaded(final String voicemailId, final boolean download);

        void onUnauthorizedAccess(String msg);
    }

    public interface VoicemailTranscribeResponseCallback {
        void onTranscribeReceived(final VoicemailTranscriptionResponse response);

        void onTranscribeError(final String error);
    }
}
