// Stand-in for WebRTC's MediaStreamTrack; the real library needs native code a JVM can't load. No media.
package org.webrtc;

public class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private final String kind;
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public State state() {
        return State.LIVE;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
