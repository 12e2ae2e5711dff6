// Stand-in for WebRTC's AudioSource; the real library needs native code a JVM can't load. No media.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
