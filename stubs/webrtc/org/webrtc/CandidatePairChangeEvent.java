// Stand-in for WebRTC's CandidatePairChangeEvent; the real library needs native code a JVM can't load.
package org.webrtc;

public final class CandidatePairChangeEvent {
    public final String reason;

    CandidatePairChangeEvent(String reason) {
        this.reason = reason;
    }
}
