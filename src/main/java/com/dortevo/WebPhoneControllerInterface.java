/*
 * Declares the contracts between a phone controller and whatever shows its state. View receives
 * four kinds of event: registration, call state, agent status and message counts. Controller
 * exposes call lookup and control: dialing, answering, hold, resume, hangup and transfers. Each of
 * the four listener interfaces repeats one View callback, so a component can subscribe to a single
 * event kind. WebPhoneControllerInterfaceManager implements View and relays each event to these
 * listeners.
 */
package com.dortevo;

import java.util.List;

/**
 * Call here names the com.dortevo type, not WebPhoneCallHistoryResponse.Call, which is nested and
 * not imported.
 */
public interface WebPhoneControllerInterface {

    /**
     * Each method has the same signature as the single method of one listener interface below.
     */
    interface View {
        void onRegistrationUpdated(WebPhone.RegistrationStatus registrationStatus);

        void onCallStateUpdated(Call call);

        void onAgentStatus(String agentStatus);

        void onMessages(int newMessages, int totalMessages);
    }

    interface Controller {
        Call getCall(long callId);

        List<Call> getCalls();

        Call callOut(String phoneNumber);

        WebPhone.RegistrationStatus getRegistrationStatus();

        void dial(String number);

        void answer(Call call);

        void hold(Call call);

        void resume(Call call);

        void hangup(Call call);

        String getAgentStatus();

        int getTotalMessages();

        int getNewMessages();

        /**
         * Transfers are split into a boolean start step plus a separate blind or assisted
         * completion call.
         */
        boolean startTransfer(Call call);

        boolean startAssistedTransfer(Call call);

        void blindTransfer(String number);

        void assistedTransfer(Call call);

        boolean isPendingJoin();

        boolean isPendingTransfer();

        boolean isPendingTransferOrJoin();

        void setFireBaseToken(String token);

        void exit();
    }

    /**
     * Registered through the manager's addRegistrationListener.
     */
    interface OnRegistrationUpdatedListener {
        void onRegistrationUpdated(WebPhone.RegistrationStatus registrationStatus);
    }

    interface OnCallStateUpdatedListener {
        void onCallStateUpdated(Call call);
    }

    interface OnAgentStatusUpdatedListener {
        void onAgentStatus(String agentStatus);
    }

    interface OnVoicemailUpdatedListener {
        void onMessages(int newMessages, int totalMessages);
    }
}
