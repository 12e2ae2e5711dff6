/*
 * Loads the caller IDs available to the user and saves the one chosen as default, both through the
 * shared API client with this presenter as the callback. Loading and saving both end in onSuccess,
 * which logs every entry and passes the full list and the selected entry to the view, and after a
 * save it also passes the server's messages. On a session failure it stores a notification message
 * and shows any server text other than the default.
 */
package com.dortevo.xclsoftphone.presentation.presenter;

import com.dortevo.CallerIdSettingsResponse;
import com.dortevo.VCPAPI;
import com.dortevo.VCPApiClient;
import com.dortevo.VCPApiClientCallback;
import com.dortevo.VCPResponse;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.CallerIdSettingsContract;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;

public class CallerIdSettingsPresenter implements CallerIdSettingsContract.Presenter,
        VCPApiClientCallback.SettingsResponseCallback<CallerIdSettingsResponse> {
    private static final String TAG = "CallerIdSettingsPresenter";

    private final CallerIdSettingsContract.View mView;

    public CallerIdSettingsPresenter(CallerIdSettingsContract.View mView) {
        this.mView = mView;
    }

    @Override
    public void loadCallerIdSettings() {
        XLogger.d("CallerIdSettingsPresenter::loadCallerIdSettings", "");
        // The request is made only once the API singleton exists; otherwise the call does nothing.
        if (VCPAPI.getInstance() != null) {
            VCPApiClient.getInstance().SoftPhoneCallerId(this);
        }
    }

    @Override
    public void saveDefaultCallerId(String callerId) {
        XLogger.d("CallerIdSettingsPresenter::saveDefaultCallerId", "callerId: " + callerId);
        if (VCPAPI.getInstance() != null) {
            // The result returns through onSuccess with fromUpdate true, so the view gets the
            // refreshed list and the save's messages together.
            VCPApiClient.getInstance().SoftPhoneCallerIdUpdate(callerId, this);
        }
    }

    @Override
    public void onSuccess(CallerIdSettingsResponse callerIdResponse, boolean fromUpdate) {
        if (mView != null) {
            XLogger.d("CallerIdSettingsPresenter::onSuccess", "callerId.size " + callerIdResponse.getCallerIds().size());
            for (CallerIdSettingsResponse.CallerId callerId : callerIdResponse.getCallerIds()) {
                XLogger.d("CallerIdSettingsPresenter::onSuccess", callerId.getId() + " " + callerId.getValue() + " " + callerId.getDisplayName() + " " + callerId.isSelected());
            }

            // This can be null when no entry is selected, and the view receives it as it is.
            CallerIdSettingsResponse.CallerId selectedCallerId = callerIdResponse.getSelectedCallerId();
            if (selectedCallerId != null) {
                XLogger.d("CallerIdSettingsPresenter::onSuccess", "default callerId: " + selectedCallerId.getId() + " " + selectedCallerId.getId());
            }

            // load data to UI
            mView.loadCallerIds(callerIdResponse.getCallerIds(), selectedCallerId);

            // A plain load shows no message.
            if (fromUpdate) {
                // show success/error/auth message
                mView.onUpdateSuccess(callerIdResponse.getWarningErrorMessages());
            }
        }
    }


    @Override
    public void onUnauthorizedAccess(String message) {
        XLogger.d("CallerIdSettingsPresenter::onUnauthorizedAccess", "message:" + message);
        List<VCPResponse.VCPMessage> list = new ArrayList<>();
        String originalMessage = AppUtils.getString(R.string.session_expired_message);
        SettingsPreference
                .setNotificationMessage(!message.isEmpty() ? message : originalMessage);
        // Text equal to the default session-expired message is only stored; any other text is
        // stored and also shown as a single ERROR entry.
        if (!message.equals(originalMessage)) {
            list.add(new VCPResponse.VCPMessage(message, VCPResponse.VCPMessage.MessageType.ERROR));
        }
        if (!list.isEmpty()) {
            mView.onUpdateSuccess(list);
        }
    }
}
