/*
 * Reads and writes the user's call handling settings through the shared API client and pushes the
 * results into the view. Loading and saving both report back through onSuccess, which refills
 * every view control from the server response and, only after a save, also hands over the server's
 * warning and error messages. Two support flags, set by the owner before saving, decide whether
 * the low-confidence-call and music-on-hold keys go into the update request. On a session failure
 * it stores a notification message and shows any message other than the default session-expired
 * text.
 */
package com.dortevo.xclsoftphone.presentation.presenter;

import com.dortevo.CallHandlingResponse;
import com.dortevo.VCPAPI;
import com.dortevo.VCPApiClient;
import com.dortevo.VCPApiClientCallback;
import com.dortevo.VCPResponse;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.CallHandlingContract;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CallHandlingPresenter implements CallHandlingContract.Presenter,
        VCPApiClientCallback.SettingsResponseCallback<CallHandlingResponse> {
    private static final String TAG = "CallHandlingPresenter";

    /**
     * Set once in the constructor; onSuccess skips every view update when it is null.
     */
    private final CallHandlingContract.View mView;
    /**
     * Both flags start false, so until their setters are called saveCallHandlingSettings leaves
     * the optional keys out of the request.
     */
    private boolean mIsBlockLowConfidenceCallsSupport = false;
    private boolean mIsDisableMusicOnHoldSupport = false;

    public CallHandlingPresenter(CallHandlingContract.View mView) {
        this.mView = mView;
    }

    /** Set disable music on hold support for current domain or not
     * @param isDisableMusicOnHoldSupport true will support disable music on hold and vice versa */
    public void setDisableMusicOnHoldSupport(boolean isDisableMusicOnHoldSupport){
        mIsDisableMusicOnHoldSupport = isDisableMusicOnHoldSupport;
    }

    /**
     * Set block low confidence calls support for current domain or not
     * @param isBlockLowConfidenceCallsSupport true will support block low confidence calls and vice versa
     * */
    public void setBlockLowConfidenceCallsSupport(boolean isBlockLowConfidenceCallsSupport){
        mIsBlockLowConfidenceCallsSupport = isBlockLowConfidenceCallsSupport;
    }

    @Override
    public void loadCallHandlingSettings() {
        // No request is sent while the API singleton has not been set up, and then no callback
        // arrives, so the view keeps what it already shows.
        if (VCPAPI.getInstance() != null) {
            VCPApiClient.getInstance().SoftPhoneCallHandling(this);
        }
    }

    @Override
    public void saveCallHandlingSettings(boolean transferType,
                                         String transferNumber,
                                         boolean noAnswerType,
                                         String noAnswerNumber,
                                         boolean failOverType,
                                         String failOverNumber,
                                         boolean blockCallerId,
                                         boolean blockAnonymousCalls,
                                         boolean enableDnd,
                                         boolean disableCallWaiting,
                                         boolean captcha,
                                         boolean blockLowConfidenceCalls,
                                         boolean disableMusicOnHold) {
        // Booleans go in as "true" or "false" through String.valueOf, and the number strings go in
        // as given; the captcha argument travels under the mailboxRoboCalling key.
        HashMap<String, String> settingParams = new HashMap<>();
        settingParams.put("mailboxTransferNumber", transferNumber);
        settingParams.put("mailboxTransferType", String.valueOf(transferType));
        settingParams.put("mailboxNoAnswerType", String.valueOf(noAnswerType));
        settingParams.put("mailboxNoAnswerNumber", noAnswerNumber);
        settingParams.put("mailboxFailOverType", String.valueOf(failOverType));
        settingParams.put("mailboxFailOverNumber", failOverNumber);
        settingParams.put("mailboxBlockCallerId", String.valueOf(blockCallerId));
        settingParams.put("mailboxBlockAnonymousCalls", String.valueOf(blockAnonymousCalls));
        settingParams.put("mailboxDndMode", String.valueOf(enableDnd));
        settingParams.put("mailboxDisableCallWaiting", String.valueOf(disableCallWaiting));
        settingParams.put("mailboxRoboCalling", String.valueOf(captcha));
        // With support on, the key ending in 0 with a fixed "true" and the chosen value are both
        // sent; with support off, neither key is present, so the map keeps its 11 base entries
        // even if blockLowConfidenceCalls is true.
        if (mIsBlockLowConfidenceCallsSupport){
            settingParams.put("mailboxBlockLowConfidenceCalls0", "true");
            settingParams.put("mailboxBlockLowConfidenceCalls", String.valueOf(blockLowConfidenceCalls));
        }
        // Music on hold uses the same pairing, so with both support flags set the map holds 15
        // entries.
        if (mIsDisableMusicOnHoldSupport) {
            settingParams.put("mailboxDisableMusicOnHold0","true");
            settingParams.put("mailboxDisableMusicOnHold", String.valueOf(disableMusicOnHold));
        }

        if (VCPAPI.getInstance() != null) {
            // The update result comes back through onSuccess with fromUpdate true.
            VCPApiClient.getInstance().SoftPhoneCallHandlingUpdate(this, settingParams);
        }
    }

    @Override
    public void onSuccess(CallHandlingResponse callHandlingResponse, boolean fromUpdate) {
        XLogger.d("CallHandlingPresenter::onSuccess", "call handling response!");
        if (mView != null) {
            mView.setForwardIncomingCalls(
                    callHandlingResponse.isForwardAllIncomingCalls(),
                    callHandlingResponse.getTransferFormattedNumber());
            mView.setUnansweredCalls(
                    callHandlingResponse.isForwardAllUnansweredIncomingCalls(),
                    callHandlingResponse.getNoAnswerNumber());
            mView.setForwardFailOverCalls(
                    callHandlingResponse.isForwardFailOverCalls(),
                    callHandlingResponse.getFailOverFormattedNumber());
            mView.setBlockCallerId(callHandlingResponse.isBlockCallerId());
            mView.setBlockAnonymousCalls(callHandlingResponse.isBlockAnonymousCall());
            // The view gets the server's own support flag here, which is separate from
            // mIsBlockLowConfidenceCallsSupport; only the setter changes that field, and the field
            // alone decides what a save sends.
            mView.setBlockLowConfidenceCalls(callHandlingResponse.isBlockLowConfidenceCallsSupported(),
                    callHandlingResponse.isBlockLowConfidenceCalls());
            mView.setDnd(callHandlingResponse.isDndMode());
            mView.setDisableCallWaiting(callHandlingResponse.isDisableCallWaiting());
            mView.setCaptcha(callHandlingResponse.isCaptcha());
            // Whether music on hold is offered follows the company type the server reports.
            mView.setDisableMusicOnHold(callHandlingResponse.isCompanyTypePBX(),
                    callHandlingResponse.isDisableMusicOnHold());

            // A plain load shows no message; after a save the server's warnings and errors are
            // passed on with the refreshed values.
            if (fromUpdate) {
                mView.onUpdateSuccess(callHandlingResponse.getWarningErrorMessages());
            }
        }
    }

    @Override
    public void onUnauthorizedAccess(String message) {
        XLogger.d("CallHandlingPresenter::onUnauthorizedAccess", "message:" + message);
        List<VCPResponse.VCPMessage> list = new ArrayList<>();
        // The resource text is the fallback for an empty message and also the filter that decides
        // what gets shown.
        String originalMessage = AppUtils.getString(R.string.session_expired_message);
        SettingsPreference
                .setNotificationMessage(!message.isEmpty() ? message : originalMessage);
        // A server message equal to the default session-expired text is only stored; any other
        // message is stored and also shown as one ERROR entry.
        if (!message.equals(originalMessage)) {
            list.add(new VCPResponse.VCPMessage(message, VCPResponse.VCPMessage.MessageType.ERROR));
        }
        if (!list.isEmpty()) {
            mView.onUpdateSuccess(list);
        }
    }
}
