/*
 * Declares the presenter and view pair for the call handling settings. The presenter loads and
 * saves the forwarding and blocking options, and the view receives the loaded values through its
 * setters and the save result through onUpdateSuccess.
 */
package com.dortevo.xclsoftphone.contract;

import com.dortevo.VCPResponse;

import java.util.List;

public interface CallHandlingContract {

    interface Presenter {
        void loadCallHandlingSettings();

        /**
         * All thirteen arguments are positional, so callers must keep each number right after its
         * enabled flag and pass the booleans in exactly this order.
         */
        void saveCallHandlingSettings(boolean callsEnabled, String callsNumber, boolean unansweredEnabled, String unansweredNumber, boolean failOverEnabled, String failOverNumber, boolean blockCallerId, boolean blockAnonymousCalls, boolean dnd, boolean disableCallWaiting, boolean captcha, boolean blockLowConfidenceCalls, boolean disableMusicOnHold);
    }

    interface View {
        void onUpdateSuccess(List<VCPResponse.VCPMessage> callForwardUpdates);

        void setForwardIncomingCalls(boolean enabled, String number);

        void setUnansweredCalls(boolean enabled, String number);

        void setForwardFailOverCalls(boolean enabled, String number);

        void setFailOverDisabledOnUpdate(boolean enabled);

        void setUnansweredCallsOnUpdate(boolean enabled);

        void setCallForwardOnUpdate(boolean enabled);

        void setBlockAnonymousCalls(boolean enabled);

        void setBlockCallerId(boolean enabled);

        void setBlockLowConfidenceCalls(boolean enabled, boolean onUpdate);

        void setCaptcha(boolean enabled);

        void setDisableMusicOnHold(boolean enabled, boolean onUpdate);

        void setDisableCallWaiting(boolean enabled);

        void setDnd(boolean enabled);
    }
}
