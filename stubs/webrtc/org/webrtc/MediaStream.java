// Stand-in for WebRTC's MediaStream; the real library needs native code a JVM can't load. No media.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
}
