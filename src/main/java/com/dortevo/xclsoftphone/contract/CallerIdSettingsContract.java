/*
 * Pairs a presenter that loads caller ids and saves the default one with a view that lists the ids
 * alongside the current default and shows the save result.
 */
package com.dortevo.xclsoftphone.contract;

import com.dortevo.CallerIdSettingsResponse;
import com.dortevo.VCPResponse;

import java.util.List;

public interface CallerIdSettingsContract {

    interface Presenter {
        void loadCallerIdSettings();

        void saveDefaultCallerId(String callerId);

    }

    interface View {
        void onUpdateSuccess(List<VCPResponse.VCPMessage> message);

        void loadCallerIds(List<CallerIdSettingsResponse.CallerId> callerIds, CallerIdSettingsResponse.CallerId currentDefaultCallerId);
    }
}
