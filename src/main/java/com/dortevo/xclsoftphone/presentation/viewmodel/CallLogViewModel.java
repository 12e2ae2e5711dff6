/*
 * Holds the call list shown by the call log screen in one LiveData and fills it from two sources:
 * the local repository filtered by call type, and the softphone call history fetched from the
 * server. fetchCallLogs must run first, because it creates mCallLogs. The typed fetch methods and
 * onSuccess all write into that same instance, so one observer sees whichever source wrote last.
 * getViewData wraps the current list for the adapter.
 */
package com.dortevo.xclsoftphone.presentation.viewmodel;

import android.app.Application;
import android.provider.CallLog.Calls;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dortevo.LoginStateManager;
import com.dortevo.VCPAPI;
import com.dortevo.VCPApiClient;
import com.dortevo.VCPApiClientCallback;
import com.dortevo.WebPhoneCallHistoryResponse;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.data.CallLog;
import com.dortevo.xclsoftphone.data.CallLogRepository;
import com.dortevo.xclsoftphone.data.CallLogView;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;

public class CallLogViewModel extends AndroidViewModel implements VCPApiClientCallback.WebPhoneCallHistoryResponseCallback {

    private static final String TAG = "CallLogViewModel";
    private CallLogRepository mRepository;
    private VCPAPI mVCPApi;
    /**
     * Created by fetchCallLogs and null before that, so the typed fetch methods and onSuccess
     * depend on that call having run.
     */
    private MutableLiveData<List<CallLog>> mCallLogs;

    public CallLogViewModel(Application application) {
        super(application);
        mRepository = new CallLogRepository(application);
        mVCPApi = VCPAPI.getInstance();
    }

    @Override
    public void onSuccess(WebPhoneCallHistoryResponse callHistoryResponse) {
        XLogger.d(TAG + "::onSuccess", "LOADING CALL HISTORY@@");

        List<CallLog> callLogs = new ArrayList<>();

        for (WebPhoneCallHistoryResponse.Call historyCall : callHistoryResponse.getCalls()) {
            CallLog callLog = new CallLog();
            callLog.setName(historyCall.getPhone());
            callLog.setNumber(historyCall.getPhone());
            // The name falls back to the phone number when the display name is null or empty; for
            // example, no display name and phone 1001 gives the name 1001.
            if (historyCall.getDisplayName() != null && !historyCall.getDisplayName().isEmpty()) {
                callLog.setName(historyCall.getDisplayName());
            } else {
                callLog.setName(historyCall.getPhone());
            }

            // 1 = incoming, 2 = outgoing, 3 = missed
            if (historyCall.isInbound()) {
                // Inbound calls are split by the missed flag into MISSED_TYPE or INCOMING_TYPE; a
                // call that is neither inbound nor outbound gets no type set here.
                callLog.setType(historyCall.isMissed() ? Calls.MISSED_TYPE : Calls.INCOMING_TYPE);
            } else if (historyCall.isOutbound()) {
                callLog.setType(Calls.OUTGOING_TYPE);
            }

            callLog.setFullDate(String.valueOf(historyCall.getWhen()));
            callLog.setFullDuration(String.valueOf(historyCall.getDuration()));

            callLogs.add(callLog);
        }

        XLogger.d(TAG + "::onSuccess", "call count: " + callHistoryResponse.getCalls().size());
        // postValue hands the list to the main thread, so this works on whatever thread the API
        // callback runs.
        mCallLogs.postValue(callLogs);
    }

    @Override
    public void onUnauthorizedAccess(String message) {
        XLogger.d(TAG + "::onUnauthorizedAccess", "message:" + message);
        String defaultMessage = AppUtils.getString(R.string.session_expired_message);
        // An empty server message is replaced by the session-expired text before it is stored for
        // display.
        SettingsPreference.setNotificationMessage(message.isEmpty() ? defaultMessage : message);
        LoginStateManager.getInstance().onLoginFailed(AppUtils.getString(R.string.unauthorized_message));
    }

    public void fetchSipCallLogs() {
        if (VCPAPI.getInstance() != null) {
            // Results come back asynchronously through onSuccess or onUnauthorizedAccess on this
            // object.
            VCPApiClient.getInstance().SoftPhoneCallHistory(this);
        }
    }

    public LiveData<List<CallLog>> fetchCallLogs() {
        if (mCallLogs == null) {
            mCallLogs = loadCallLogs();
        } else {
            // A new MutableLiveData holds no value, so later calls set null and clear the list
            // observers see rather than reloading it.
            mCallLogs.setValue(loadCallLogs().getValue());
        }

        return mCallLogs;
    }

    public void cancelObservable(LifecycleOwner lifecycleOwner) {
        if (mCallLogs != null) {
            mCallLogs.removeObservers(lifecycleOwner);
        }
    }

    public LiveData<List<CallLog>> fetchMissedCallLogs() {
        // Copies the repository LiveData's current value rather than subscribing to it; if that
        // value is not loaded yet, null is set.
        mCallLogs.setValue(mRepository.fetchCallLogs(Calls.MISSED_TYPE).getValue());
        return mCallLogs;
    }

    public LiveData<List<CallLog>> fetchIncomingCallLogs() {
        mCallLogs.setValue(mRepository.fetchCallLogs(Calls.INCOMING_TYPE).getValue());
        return mCallLogs;
    }

    public LiveData<List<CallLog>> fetchOutgoingCallLogs() {
        mCallLogs.setValue(mRepository.fetchCallLogs(Calls.OUTGOING_TYPE).getValue());
        return mCallLogs;
    }

    /**
     * Returns an empty holder with no value; nothing is loaded here.
     */
    public MutableLiveData<List<CallLog>> loadCallLogs() {
        return new MutableLiveData<>();
    }

    public List<CallLogView> getViewData() {
        List<CallLogView> callLogViewData = new ArrayList<>();

        if (mCallLogs != null && mCallLogs.getValue() != null) {
            for (CallLog callLog : mCallLogs.getValue()) {
                callLogViewData.add(new CallLogView(callLog));
            }
        }

        XLogger.d(TAG + "::getViewData", "size: " + callLogViewData.size());
        return callLogViewData;
    }

    public enum CallTypeFilter {
        ALL,
        MISSED_CALL,
        INCOMING_CALL,
        OUTGOING_CALL,
        SIP_CALL
    }
}
