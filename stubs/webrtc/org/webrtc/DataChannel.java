// Stand-in for WebRTC's DataChannel; the real library needs native code a JVM can't load.
package org.webrtc;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
