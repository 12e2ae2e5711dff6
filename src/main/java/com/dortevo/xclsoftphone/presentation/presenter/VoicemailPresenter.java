/*
 * Presenter that forwards voicemail actions from the view to the VCPApiClient singleton and turns
 * the asynchronous callbacks into view updates. Each request method logs, checks that the VCPAPI
 * singleton exists and then passes this presenter as the callback, so results return through
 * onSuccess, onDownloaded, onTranscribeReceived or the error callbacks. Play and download use the
 * same API call, and the boolean sent with the request comes back in onDownloaded to choose which
 * view method runs. Nothing is stored between calls except the view reference.
 */
package com.dortevo.xclsoftphone.presentation.presenter;

import com.dortevo.VCPAPI;
import com.dortevo.VCPApiClient;
import com.dortevo.VCPApiClientCallback;
import com.dortevo.VCPResponse;
import com.dortevo.VoicemailResponse;
import com.dortevo.VoicemailTranscriptionResponse;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.VoicemailContract;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;

public class VoicemailPresenter
        implements VoicemailContract.Presenter,
                    VCPApiClientCallback.VoicemailResponseCallback,
                    VCPApiClientCallback.VoicemailPlayResponseCallback,
                    VCPApiClientCallback.VoicemailTranscribeResponseCallback {

    private static final String TAG = VoicemailPresenter.class.getSimpleName();

    /**
     * View that receives results; onSuccess, onDownloaded and onTranscribeReceived do nothing at
     * all when it is null.
     */
    private final VoicemailContract.View mView;

    public VoicemailPresenter(VoicemailContract.View view) {
        mView = view;
    }

    @Override
    public void loadVoicemails() {
        XLogger.d(TAG + "::loadVoicemails", "");
        // When the VCPAPI singleton is absent, no request is sent, so no callback follows and the
        // view is not updated.
        if (VCPAPI.getInstance() != null)
            VCPApiClient.getInstance().SoftPhoneVoicemail(this);
    }

    @Override
    public void playVoicemail(String voicemailId) {
        XLogger.d(TAG + "::playVoicemail", "voicemailId: " + voicemailId);
        // The false flag marks this as playback; it is echoed back as the download argument of
        // onDownloaded.
        if (VCPAPI.getInstance() != null)
            VCPApiClient.getInstance().SoftPhonePlayVoicemail(voicemailId, false, this);
    }

    @Override
    public void deleteVoicemail(String voicemailId) {
        XLogger.d(TAG + "::deleteVoicemail", "voicemailId: " + voicemailId);
        if (VCPAPI.getInstance() != null)
            VCPApiClient.getInstance().SoftPhoneVoicemailDelete(voicemailId, this);
    }

    @Override
    public void saveVoicemail(String voicemailId) {
        XLogger.d(TAG + "::saveVoicemail", "voicemailId: " + voicemailId);
        if (VCPAPI.getInstance() != null)
            VCPApiClient.getInstance().SoftPhoneVoicemailSave(voicemailId, this);
    }

    @Override
    public void downloadVoicemail(String voicemailId) {
        XLogger.d(TAG + "::downloadVoicemail", "voicemailId: " + voicemailId);
        if (VCPAPI.getInstance() != null) {
            // Same API call as playVoicemail but with true, so onDownloaded routes the result to
            // view.downloadVoicemail instead of playVoicemail.
            VCPApiClient.getInstance().SoftPhonePlayVoicemail(voicemailId, true, this);
        }
    }

    @Override
    public void transcribeVoicemail(String voicemailId) {
        XLogger.d(TAG + "::transcribeVoicemail", "transcribe vmId: " + voicemailId);
        if (VCPAPI.getInstance() != null)
            VCPApiClient.getInstance().SoftPhoneVoicemailTranscription(voicemailId, this);
    }

    @Override
    public void onSuccess(VoicemailResponse response) {
        if (mView != null) {
            // Each limit from the response is inserted into its own localized template, and the
            // three strings are shown before the voicemail list is handed over.
            String savedVoicemailMax = String.format(AppUtils.getString(R.string.saved_voicemail_message), response.getSavedVoicemailMax());
            String unsavedVoicemailMax = String.format(AppUtils.getString(R.string.unsaved_voicemail_message), response.getUnSavedVoicemailMax());
            String deletedVoicemailMax = String.format(AppUtils.getString(R.string.deleted_voicemail_message), response.getDeletedVoicemailMax());
            mView.showVoicemailMessage(savedVoicemailMax, unsavedVoicemailMax, deletedVoicemailMax);
            // The list is passed along with the response's transcription-available flag.
            mView.didLoadVoicemails(response.getVoicemails(), response.isVoicemailTranscriptionAvailable());
        }
    }

    @Override
    public void onUnauthorizedAccess(String message) {
        XLogger.d(TAG + "::onUnauthorizedAccess", "message: " + message);
        List<VCPResponse.VCPMessage> messages = new ArrayList<>();
        String expired = AppUtils.getString(R.string.session_expired_message);
        // An empty message is replaced by the session-expired text before it is stored, so the
        // stored notification is never empty; for example "" stores the session_expired_message
        // string.
        SettingsPreference.setNotificationMessage(message.isEmpty() ? expired : message);
        if (!message.equals(AppUtils.getString(R.string.session_expired_message))) {
            messages.add(new VCPResponse.VCPMessage(message, VCPResponse.VCPMessage.MessageType.ERROR));
        }
        // The view gets the raw message, not the substituted text, so an empty message reaches it
        // as empty.
        mView.showMessage(message);
    }

    @Override
    public void onDownloaded(String voicemailId, boolean download) {
        XLogger.d(TAG + "::onDownloaded", "voicemailId: " + voicemailId + " download: " + download);
        if (mView != null) {
            // The flag sent with the original request decides the action: true downloads, false
            // plays.
            if (download)
                mView.downloadVoicemail(voicemailId);
            else
                mView.playVoicemail(voicemailId);
        }
    }

    @Override
    public void onTranscribeReceived(VoicemailTranscriptionResponse response) {
        XLogger.d(TAG + "::onTranscribeReceived", "transcribe received");
        if (mView != null) {
            XLogger.d(TAG + "::onTranscribeReceived", "transcriptionStatus: " + response.getTranscriptionStatus());
            // Without transcribe text, the not-available text is shown whatever the status. With
            // text, a pending status shows the pending message and an available status shows the
            // transcript. A not-available status shows the not-available text, and any other
            // status leaves the view untouched.
            if (response.isTranscribeTextAvailable()) {
                if (response.isPending()) {
                    mView.onTranscribeReceived(response.getVoicemailId(), AppUtils.getString(R.string.voicemail_pending_transcription_message));
                } else if (response.isAvailable()) {
                    mView.onTranscribeReceived(response.getVoicemailId(), response.getVoicemailText());
                } else if (response.isNotAvailable()) {
                    mView.onTranscribeReceived(response.getVoicemailId(), AppUtils.getString(R.string.voicemail_transcription_not_available));
                }
            } else {
                mView.onTranscribeReceived(response.getVoicemailId(), AppUtils.getString(R.string.voicemail_transcription_not_available));
            }
        }
    }

    @Override
    public void onTranscribeError(String message) {
        XLogger.d(TAG + "::onTranscribeError", "message: " + message);
        List<VCPResponse.VCPMessage> messages = new ArrayList<>();
        String expired = AppUtils.getString(R.string.session_expired_message);
        // Same handling as onUnauthorizedAccess: an empty message is stored as the session-expired
        // text, and the raw message is sent to the view.
        SettingsPreference.setNotificationMessage(message.isEmpty() ? expired : message);
        if (!message.equals(AppUtils.getString(R.string.session_expired_message))) {
            messages.add(new VCPResponse.VCPMessage(message, VCPResponse.VCPMessage.MessageType.ERROR));
        }
        mView.showMessage(message);
    }
}
