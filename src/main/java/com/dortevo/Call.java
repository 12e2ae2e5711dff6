/*
 * Holds the state of one call: its id, caller id, CallState, SDP text, intercept key, STIR
 * verification result and an optional WebRTC PeerConnection. Instances are made through
 * CallManager, since the constructor is package-private, and CallManager reads the state and key
 * fields to find and rank calls. An intercept timestamp opens a 3000 ms window that
 * CallManager.cancelFireBaseCall checks before ending a ringing call.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.util.XLogger;

import java.util.Date;
import java.util.List;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;

public class Call {
    /**
     * Milliseconds; compared against the difference of two Date.getTime() values in
     * interceptRecent.
     */
    private static final int MAX_INTERCEPT_PERIOD = 3000;
    private static final String TAG = "Call";
    private final long callId;
    private String callerIdName;
    private String callerIdNumber;
    /**
     * Stays null until assigned from outside; setMic returns false and changes nothing while it is
     * null.
     */
    public PeerConnection peerConnection = null;
    private final Date startTime;

    /**
     * Null until interceptStarted() runs, and interceptRecent() returns false while it is null.
     */
    private Date startedIntercept;

    public enum CallState {
        NONE,
        RINGING,
        CONNECTED,
        CALLING,
        HOLD,
        TERMINATED,
        RE_INVITE,
        RING_BACK,
        PENDING_TRANSFER,
        PENDING_JOIN
    }

    public enum Verstat {
        NONE,
        PASSED,
        FAILED
    }
    private boolean autoAnswer;
    private CallState callState;
    private boolean isOtherClient;
    private boolean needsSDP;
    private String ringStyle;
    private String sdp;
    private boolean webPhoneCalling;
    /**
     * An empty key marks a call with no intercept key: isFireBaseCall() tests exactly this, and
     * CallManager.findByKeyPart skips such calls.
     */
    private String interceptKey = "";
    private Verstat verstat = Verstat.NONE;

    /**
     * startTime is taken at construction, not when the call connects, and needsSDP starts true for
     * every call.
     */
    Call(long callId) {
        this.startTime = new Date();
        this.sdp = "";
        this.callerIdName = "";
        this.callerIdNumber = "";
        this.callState = CallState.NONE;
        this.autoAnswer = false;
        this.webPhoneCalling = false;
        this.ringStyle = "";
        this.needsSDP = true;
        this.startedIntercept = null;
        this.isOtherClient = false;
        this.callId = callId;
    }

    public long getCallId() {
        return this.callId;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public String getCallerIdName() {
        return this.callerIdName;
    }

    public void setCallerIdName(String callerIdName) {
        this.callerIdName = callerIdName;
    }

    public String getCallerIdNumber() {
        return this.callerIdNumber;
    }

    public void setCallerIdNumber(String callerIdNumber) {
        this.callerIdNumber = callerIdNumber;
    }

    public CallState getCallState() {
        return this.callState;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    public boolean isAutoAnswer() {
        return this.autoAnswer;
    }

    public void setAutoAnswer(boolean autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    public boolean isWebPhoneCalling() {
        return this.webPhoneCalling;
    }

    public void setWebPhoneCalling(boolean webPhoneCalling) {
        this.webPhoneCalling = webPhoneCalling;
    }

    public String getRingStyle() {
        return this.ringStyle;
    }

    public void setRingStyle(String ringStyle) {
        this.ringStyle = ringStyle;
    }

    public String getSDP() {
        return this.sdp;
    }

    public void setSDP(String sdp) {
        this.sdp = sdp;
    }

    public boolean isNeedsSDP() {
        return this.needsSDP;
    }

    public void setNeedsSDP(boolean needsSDP) {
        this.needsSDP = needsSDP;
    }

    public String getInterceptKey() {
        return this.interceptKey;
    }

    public void setInterceptKey(String key) {
        this.interceptKey = key;
    }

    /**
     * True for any call holding a non-empty key, including calls made by
     * CallManager.createServerCall with a non-empty key.
     */
    public boolean isFireBaseCall() {
        return !this.interceptKey.isEmpty();
    }

    public boolean isOtherClient() {
        return this.isOtherClient;
    }

    public void setOtherClient(boolean isOtherDevice) {
        this.isOtherClient = isOtherDevice;
    }

    /**
     * Matching is case-insensitive and by substring, and "passed" is tested first, so
     * "TN-Validation-Passed" gives PASSED and a value holding both words also gives PASSED. Any
     * other text gives NONE. The argument must not be null, since toLowerCase is called on it.
     */
    public void setVerstat(String verstat) {
        String _verstat = verstat.toLowerCase();
        if (_verstat.contains("passed")) {
            this.verstat = Verstat.PASSED;
        } else if (_verstat.contains("failed")) {
            this.verstat = Verstat.FAILED;
        } else {
            this.verstat = Verstat.NONE;
        }
        XLogger.d("Call::setVerstat", "verstat: " + verstat + " : " + this.verstat);
    }

    public Verstat getVerstat() {
        return this.verstat;
    }

    public  boolean isVerstatPassed() {
        return  this.verstat == Verstat.PASSED;
    }

    public  boolean isVerstatFailed() {
        return  this.verstat == Verstat.FAILED;
    }

    public  boolean isVerstatNotAvailable() {
        return  this.verstat == Verstat.NONE;
    }

    public void interceptStarted() {
        this.startedIntercept = new Date();
    }

    // True while the intercept was started less than 3 seconds ago.
    public boolean interceptRecent() {
        if (this.startedIntercept == null) {
            return false;
        }
        // Strict comparison: started at 10000 ms and checked at 12500 gives 2500 < 3000, true;
        // checked at 13000 gives false.
        return new Date().getTime() - this.startedIntercept.getTime() < MAX_INTERCEPT_PERIOD;
    }

    /**
     * Enables or disables every audio track among the connection's senders; senders without a
     * track or with another kind are skipped. Returns true even when no audio track was found.
     */
    public boolean setMic(boolean on) {
        if (this.peerConnection == null) {
            return false;
        }
        List<RtpSender> senders = this.peerConnection.getSenders();
        for (RtpSender rtpSender : senders) {
            MediaStreamTrack track = rtpSender.track();
            if (track != null && "audio".equals(track.kind())) {
                track.setEnabled(on);
            }
        }
        return true;
    }

    /**
     * Gives only the state label, so log lines such as those in CallManager.dumpCalls show the id
     * separately.
     */
    public String toString() {
        return callStateDecode(this.callState);
    }

    /**
     * Each of the ten CallState constants has its own case, so the default branch returns name()
     * only for a constant not listed here. A null argument throws from the switch.
     */
    public static String callStateDecode(CallState callState) {
        switch (callState) {
            case NONE:
                return "None";
            case CALLING:
                return "Calling";
            case RINGING:
                return "Ringing";
            case RING_BACK:
                return "Ring Back";
            case CONNECTED:
                return "Connected";
            case HOLD:
                return "Hold";
            case TERMINATED:
                return "Terminated";
            case RE_INVITE:
                return "ReInvite";
            case PENDING_TRANSFER:
                return "Pending Transfer";
            case PENDING_JOIN:
                return "Pending Join";
            default:
                return callState.name();
        }
    }
}
