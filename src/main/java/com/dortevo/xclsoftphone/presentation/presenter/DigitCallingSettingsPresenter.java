/*
 * Loads and saves the user's area code through the shared API client. The update call also needs a
 * country code, a radio account area and a use-default flag, which the view never supplies. These
 * are cached from the last successful response and sent back unchanged with the new area code, so
 * a load must succeed before saveAreaCode sends anything. After a save the server's messages go to
 * the view, and on a session failure it stores a notification message and shows any text other
 * than the default.
 */
package com.dortevo.xclsoftphone.presentation.presenter;

import com.dortevo.DigitCallingResponse;
import com.dortevo.VCPAPI;
import com.dortevo.VCPApiClient;
import com.dortevo.VCPApiClientCallback;
import com.dortevo.VCPResponse;
import com.dortevo.xclsoftphone.R;
import com.dortevo.xclsoftphone.contract.DigitCallingSettingsContract;
import com.dortevo.xclsoftphone.data.SettingsPreference;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.List;

public class DigitCallingSettingsPresenter implements DigitCallingSettingsContract.Presenter,
        VCPApiClientCallback.SettingsResponseCallback<DigitCallingResponse> {

    private static final String TAG = "DigitCallingSettingsPresenter";

    private DigitCallingSettingsContract.View mView;
    /**
     * These are cached from the last onSuccess and echoed back on save; the view never edits them.
     */
    private String mCountryCode;
    private String mRadioAccountArea;
    private boolean mUseDefault;

    public DigitCallingSettingsPresenter(DigitCallingSettingsContract.View mView){
        this.mView = mView;
        // Starting with empty strings gives the isEmpty checks in saveAreaCode a non-null value
        // and turns a save before the first load into a no-op.
        mCountryCode = "";
        mRadioAccountArea = "";
        mUseDefault = false;
    }

    @Override
    public void loadDigitCallingSettings() {
        XLogger.d("DigitCallingSettingsPresenter::loadDigitCallingSettings", "");
        if (VCPAPI.getInstance() != null) {
            VCPApiClient.getInstance().SoftPhone7DigitCalling(this);
        }
    }

    @Override
    public void saveAreaCode(String areaCode) {
        XLogger.d("DigitCallingSettingsPresenter::saveAreaCode", "areaCode: " + areaCode);
        // Skips when any of the three is empty, e.g. before the first load has filled the cached
        // fields, so the server's values are never overwritten with empty ones.
        if (mCountryCode.isEmpty() || mRadioAccountArea.isEmpty() || areaCode.isEmpty()) {
            XLogger.d("DigitCallingSettingsPresenter::saveAreaCode", "countryCode, radioAccountArea or areaCode is empty");
            return;
        }
        if (VCPAPI.getInstance() != null) {
            XLogger.d("DigitCallingSettingsPresenter::saveAreaCode", areaCode + "-" + mCountryCode + "-" + mRadioAccountArea + "-" + mUseDefault);
            // For example, saving "212" sends that area code with the cached country code, radio
            // account area and flag exactly as the server last returned them.
            VCPApiClient.getInstance().SoftPhone7DigitCallingUpdate(areaCode, mCountryCode, mRadioAccountArea, mUseDefault, this);
        }
    }

    @Override
    public void onSuccess(DigitCallingResponse response, boolean fromUpdate) {
        // The cache is refreshed only while a view is attached; with a null view the whole
        // response is dropped.
        if (mView != null) {
            // Refreshing after an update as well keeps the next save in step with what the server
            // now holds.
            mCountryCode = response.getCountryCode();
            mRadioAccountArea = response.getRadioAccountArea();
            mUseDefault = response.isUseDefault();
            mView.setAreaCode(response.getAreaCode());

            if (fromUpdate) {
                // show success/error/auth message
                mView.onUpdateSuccess(response.getWarningErrorMessages());
            }
        }
    }

    @Override
    public void onUnauthorizedAccess(String message) {
        XLogger.d("DigitCallingSettingsPresenter::onUnauthorizedAccess", "message:" + message);
        List<VCPResponse.VCPMessage> list = new ArrayList<>();
        String originalMessage = AppUtils.getString(R.string.session_expired_message);
        SettingsPreference
                .setNotificationMessage(!message.isEmpty() ? message : originalMessage);
        // Text equal to the default session-expired message is only stored; any other text is also
        // shown as one ERROR entry.
        if (!message.equals(originalMessage)) {
            list.add(new VCPResponse.VCPMessage(message, VCPResponse.VCPMessage.MessageType.ERROR));
        }
        if (!list.isEmpty()) {
            mView.onUpdateSuccess(list);
        }
    }
}
