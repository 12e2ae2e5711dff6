/*
 * Pairs a presenter that loads and saves an area code with a view that shows the code and the save
 * result messages.
 */
package com.dortevo.xclsoftphone.contract;

import com.dortevo.VCPResponse;

import java.util.List;

public interface DigitCallingSettingsContract {

    interface Presenter {
        void loadDigitCallingSettings();

        void saveAreaCode(String areaCode);
    }

    interface View {
        void setAreaCode(String areaCode);

        void onUpdateSuccess(List<VCPResponse.VCPMessage> messages);
    }

}
