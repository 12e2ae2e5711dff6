// Stand-in for WebRTC's AudioTrack; the real library needs native code a JVM can't load. No media.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super("audio", id);
    }
}
