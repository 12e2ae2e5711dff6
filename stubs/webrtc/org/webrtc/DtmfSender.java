// Stand-in for WebRTC's DtmfSender; the real library needs native code a JVM can't load. Tones are only kept.
package org.webrtc;

public class DtmfSender {
    private final PeerConnection peerConnection;
    private String tones = "";

    DtmfSender(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public boolean canInsertDtmf() {
        final PeerConnection.IceConnectionState state = peerConnection.iceConnectionState();
        return state == PeerConnection.IceConnectionState.CONNECTED
                || state == PeerConnection.IceConnectionState.COMPLETED;
    }

    public String tones() {
        return tones;
    }

    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        this.tones = tones;
        return true;
    }
}
