/*
 * Presenter that wraps the WebPhone singleton for call control and status queries, and forwards
 * listener registration to the WebPhoneControllerInterfaceManager singleton. Call-control methods
 * run only when isWebPhoneRegistered is true. When it is false, hangup and answer attach the
 * action to the call through CallManager, and the other methods log, do nothing, or return false
 * or null. Status queries need only a non-null WebPhone and otherwise return fixed defaults. The
 * call list and call lookup go straight to CallManager whatever the phone state.
 */
package com.dortevo.xclsoftphone.presentation.presenter;

import android.util.Log;

import com.dortevo.Call;
import com.dortevo.CallManager;
import com.dortevo.WebPhone;
import com.dortevo.WebPhoneControllerInterface;
import com.dortevo.WebPhoneControllerInterfaceManager;
import com.dortevo.xclsoftphone.util.XLogger;

import java.util.List;

public class WebPhonePresenter
        implements WebPhoneControllerInterface.Controller {

    private static final String TAG = WebPhonePresenter.class.getSimpleName();

    /**
     * Captured once at construction. If WebPhone.getInstance returned null then, it stays null for
     * this presenter's lifetime, and every method falls back to its default.
     */
    private final WebPhone mWebPhone;

    public WebPhonePresenter() {
        mWebPhone = WebPhone.getInstance();
    }

    public void addRegistrationListener(WebPhoneControllerInterface.OnRegistrationUpdatedListener registrationListener) {
        // The manager singleton is looked up on every call, not cached, unlike the WebPhone.
        WebPhoneControllerInterfaceManager.getInstance().addRegistrationListener(registrationListener);
    }

    public void removeRegistrationListener(WebPhoneControllerInterface.OnRegistrationUpdatedListener registrationListener) {
        WebPhoneControllerInterfaceManager.getInstance().removeRegistrationListener(registrationListener);
    }

    /**
     * The listener is added under the given priority. Removal takes just the listener.
     */
    public void addCallStateListener(int priority, WebPhoneControllerInterface.OnCallStateUpdatedListener callStateListener) {
        WebPhoneControllerInterfaceManager.getInstance().addCallStateListener(priority, callStateListener);
    }

    public void removeCallStateListener(WebPhoneControllerInterface.OnCallStateUpdatedListener callStateListener) {
        WebPhoneControllerInterfaceManager.getInstance().removeCallStateListener(callStateListener);
    }


    public void addAgentStatusListener(WebPhoneControllerInterface.OnAgentStatusUpdatedListener agentStatusListener) {
        WebPhoneControllerInterfaceManager.getInstance().addAgentStatusListener(agentStatusListener);
    }

    public void removeAgentStatusListener(WebPhoneControllerInterface.OnAgentStatusUpdatedListener agentStatusListener) {
        WebPhoneControllerInterfaceManager.getInstance().removeAgentStatusListener(agentStatusListener);
    }

    public void addVoicemailListener(WebPhoneControllerInterface.OnVoicemailUpdatedListener voicemailListener) {
        WebPhoneControllerInterfaceManager.getInstance().addVoicemailListener(voicemailListener);
    }

    public void removeVoicemailListener(WebPhoneControllerInterface.OnVoicemailUpdatedListener voicemailListener) {
        WebPhoneControllerInterfaceManager.getInstance().removeVoicemailListener(voicemailListener);
    }


    public void start(String domain) {
        XLogger.d(TAG + "::start", "domain " + domain);
        if (mWebPhone != null) {
            // With no WebPhone instance, start is skipped without any error.
            mWebPhone.start(domain);
        }
    }

    public boolean needsSetup() {
        if (mWebPhone != null) {
            // Reports false when there is no instance.
            return mWebPhone.needsSetup();
        }
        return false;
    }

    public boolean isWebPhoneRegistered() {
        // Both REGISTERED and XCL_PHONE_READY count as registered; any other status, or a null
        // WebPhone, gives false. Every call-control method below uses this check.
        return mWebPhone != null &&
                (mWebPhone.getRegistrationStatus() == WebPhone.RegistrationStatus.REGISTERED ||
                mWebPhone.getRegistrationStatus() == WebPhone.RegistrationStatus.XCL_PHONE_READY);

    }

    public boolean isWebPhoneInitialized() {
        return mWebPhone != null;
    }

    @Override
    public WebPhone.RegistrationStatus getRegistrationStatus() {
        if (mWebPhone != null) {
            return mWebPhone.getRegistrationStatus();
        }
        // A missing instance is reported as UNREGISTERED rather than null.
        return WebPhone.RegistrationStatus.UNREGISTERED;
    }

    @Override
    public void hangup(Call call) {
        if (isWebPhoneRegistered()) {
            this.mWebPhone.hangup(call);
        } else {
            XLogger.d(TAG + "::hangup", "WebPhone is currently unregistered.");
            // When unregistered, the hangup is not dropped; it is recorded on the call as its
            // action through CallManager.
            CallManager.setCallToAction(call, CallManager.CallAction.HANG_UP);
        }
    }

    @Override
    public void hold(Call call) {
        if (isWebPhoneRegistered()) {
            this.mWebPhone.hold(call);
        } else {
            // Unlike hangup and answer, a hold while unregistered is only logged, and nothing is
            // recorded on the call.
            XLogger.d(TAG + "::hold", "WebPhone is currently unregistered.");
        }
    }

    @Override
    public void resume(Call call) {
        if (isWebPhoneRegistered()) {
            this.mWebPhone.resume(call);
        } else {
            XLogger.d(TAG + "::resume", "WebPhone is currently unregistered.");
        }
    }

    @Override
    public void answer(Call call) {
        if (isWebPhoneRegistered()) {
            mWebPhone.answerWebPhone(call);
        } else {
            XLogger.d(TAG + "::answer", "trying to answer WebPhone IS NOT REGISTERED!!!!!!!!");
            // As with hangup, the answer request is attached to the call so it is not lost while
            // unregistered.
            CallManager.setCallToAction(call, CallManager.CallAction.ANSWER);
        }
    }

    @Override
    public boolean startTransfer(Call call) {
        if (isWebPhoneRegistered()) {
            XLogger.d(TAG + "::startTransfer", "callId " + call.getCallId());
            // Returns WebPhone's result; false when unregistered, so callers cannot tell that case
            // from a refused transfer.
            return this.mWebPhone.startTransfer(call);
        }
        return false;
    }

    @Override
    public boolean isPendingTransfer() {
        if (isWebPhoneRegistered()) {
            return this.mWebPhone.pendingTransfer();
        }
        return false;
    }

    @Override
    public void blindTransfer(String phoneNumber) {
        if (isWebPhoneRegistered()) {
            XLogger.d(TAG + "::blindTransfer", "ext " + phoneNumber);
            // Takes only a number, with no call, so it acts on whatever transfer WebPhone has
            // started; when unregistered it does nothing and logs nothing.
            this.mWebPhone.transfer(phoneNumber);
        }
    }


    @Override
    public boolean startAssistedTransfer(Call call) {
        if (isWebPhoneRegistered()) {
            XLogger.d(TAG + "::startAssistedTransfer", "callId " + call.getCallId());
            // Assisted transfer is a two-step join: startJoin here, then join in assistedTransfer
            // for the same call.
            return this.mWebPhone.startJoin(call);
        }
        return false;
    }

    @Override
    public void assistedTransfer(Call call) {
        if (isWebPhoneRegistered()) {
            XLogger.d(TAG + "::assistedTransfer", "callId " + call.getCallId());
            // Completes the join begun by startAssistedTransfer; silently skipped when
            // unregistered.
            this.mWebPhone.join(call);
        }
    }

    @Override
    public boolean isPendingJoin() {
        if (isWebPhoneRegistered()) {
            return this.mWebPhone.pendingJoin();
        }
        return false;
    }

    @Override
    public boolean isPendingTransferOrJoin() {
        if (isWebPhoneRegistered()) {
            // False when unregistered, even if WebPhone still holds a pending transfer or join.
            return this.mWebPhone.pendingTransferOrJoin();
        }
        return false;
    }

    @Override
    public String getAgentStatus() {
        if (mWebPhone != null) {
            return this.mWebPhone.getAgentStatus();
        }
        // An empty string stands for no agent status when there is no instance.
        return "";
    }

    @Override
    public int getNewMessages() {
        if (mWebPhone != null) {
            return this.mWebPhone.getNewMessages();
        }
        // Zero is returned for both message counts when there is no instance.
        return 0;
    }

    @Override
    public int getTotalMessages() {
        if (mWebPhone != null) {
            return this.mWebPhone.getTotalMessages();
        }
        return 0;
    }

    @Override
    public List<Call> getCalls() {
        // Read directly from CallManager, so it works even with no WebPhone instance or
        // registration.
        return CallManager.getActiveCallList();
    }

    @Override
    public Call getCall(long callId) {
        return CallManager.findCall(callId);
    }

    @Override
    public Call callOut(String phoneNumber) {
        if (isWebPhoneRegistered()) {
            return this.mWebPhone.callOut(phoneNumber);
        } else {
            XLogger.d(TAG + "::callOut", "WebPhone is currently unregistered");
            // Returns null when unregistered, so callers must check the result before use.
            return null;
        }
    }

    @Override
    public void dial(String phoneNumber) {
        if (isWebPhoneRegistered()) {
            this.mWebPhone.dial(phoneNumber);
        } else {
            XLogger.d(TAG + "::dial", "WebPhone is currently unregistered");
        }
    }

    @Override
    public void setFireBaseToken(String firebaseToken) {
        if (this.mWebPhone != null) {
            // The token is passed on whenever an instance exists, even when unregistered.
            this.mWebPhone.setFireBaseToken(firebaseToken);
        }
    }

    @Override
    public void exit() {
        if (mWebPhone != null) {
            // Logs at error level with an empty message before shutting WebPhone down.
            Log.e(TAG + "::exit", "");
            this.mWebPhone.exit();
        }
    }

    public void closeConnection() {
        if (mWebPhone != null) {
            // Closes only the connection through WebPhone's own method, separate from exit.
            this.mWebPhone.closeConnection();
        }
    }
}
