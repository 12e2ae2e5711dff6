// Stand-in for WebRTC's RtpSender; the real library needs native code a JVM can't load. No media.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    private final DtmfSender dtmf;

    RtpSender(MediaStreamTrack track, DtmfSender dtmf) {
        this.track = track;
        this.dtmf = dtmf;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public DtmfSender dtmf() {
        return dtmf;
    }
}
