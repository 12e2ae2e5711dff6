// Stand-in for WebRTC's PeerConnection; the real library needs native code a JVM can't load. No media: made-up SDP, one relay candidate.
package org.webrtc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    public enum TcpCandidatePolicy { DISABLED }
    public enum BundlePolicy { MAXCOMPAT }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum SignalingState { CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, CLOSED }
    public enum PeerConnectionState { CONNECTED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public boolean activeResetSrtpParams;
        public SdpSemantics sdpSemantics;
        public boolean disableIPv6OnWifi;
        public Boolean allowCodecSwitching;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onConnectionChange(PeerConnectionState newState);

        void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private interface Task {
        void run() throws Exception;
    }

    // Like the real signalling thread: observers are called here, never on the caller's thread.
    private static final ScheduledExecutorService SIGNAL = Executors.newSingleThreadScheduledExecutor();
    private static final String CODECS = "a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n";

    private final RTCConfiguration config;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private IceGatheringState gathering = IceGatheringState.NEW;
    private IceConnectionState ice = IceConnectionState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    /**
     * streamIds is ignored in this stub, so the generated SDP carries no stream ids, whereas real
     * WebRTC ties the sender's track to those streams.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        final RtpSender sender = new RtpSender(track, new DtmfSender(this));
        senders.add(sender);
        return sender;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    /**
     * The constraints are ignored in this stub, and the offer holds one audio section per added
     * sender whatever the track kind; real WebRTC applies the offer constraints.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(0, () -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(0, () -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer())));
    }

    /**
     * This stub accepts any description and never calls onSetFailure, unlike real WebRTC, which
     * rejects malformed SDP through that callback.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(0, () -> {
            local = sdp;
            sdpObserver.onSetSuccess();
            if (gathering == IceGatheringState.NEW) {
                gathering = IceGatheringState.GATHERING;
                observer.onIceGatheringChange(gathering);
                post(50, this::gather); // the time a TURN allocation takes
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(0, () -> {
            remote = sdp;
            sdpObserver.onSetSuccess();
            connect();
        });
    }

    public synchronized SessionDescription getLocalDescription() {
        return local;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return ice;
    }

    public synchronized IceGatheringState iceGatheringState() {
        return gathering;
    }

    public synchronized void close() {
        ice = IceConnectionState.CLOSED;
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(ice);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    private void post(long delayMs, Task task) {
        SIGNAL.schedule(() -> {
            synchronized (this) {
                if (ice != IceConnectionState.CLOSED) task.run();
            }
            return null;
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    // One relay candidate on the host and port of the first ICE server url, e.g. turn:localhost:3748?transport=udp.
    private void gather() throws Exception {
        // This stub yields a single relay candidate built from the first ICE server url, with no
        // TURN allocation; real WebRTC gathers host, reflexive and relay candidates from its
        // servers.
        final String url = config.iceServers.get(0).urls.get(0).split("\\?")[0];
        final String host = url.substring(url.indexOf(':') + 1, url.lastIndexOf(':'));
        final String line = "candidate:1 1 udp 41885439 " + InetAddress.getByName(host).getHostAddress() + " "
                + url.substring(url.lastIndexOf(':') + 1) + " typ relay raddr 0.0.0.0 rport 0 generation 0";
        final String d = local.description;
        final int mid = d.indexOf("a=mid:") + 6;
        int next = d.indexOf("\r\nm=", d.indexOf("\r\nm=") + 1) + 2;
        if (next == 1) next = d.length();
        local = new SessionDescription(local.type, d.substring(0, next) + "a=" + line + "\r\n" + d.substring(next));
        observer.onIceCandidate(new IceCandidate(d.substring(mid, d.indexOf("\r\n", mid)), 0, line));
        gathering = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(gathering);
        connect();
    }

    private void connect() {
        // This stub moves straight to CONNECTED and COMPLETED once both descriptions are set, with
        // no connectivity checks; real WebRTC reports these states only after ICE checks succeed.
        if (remote == null || gathering != IceGatheringState.COMPLETE || ice != IceConnectionState.NEW) return;
        ice = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(ice);
        ice = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(ice);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        ice = IceConnectionState.COMPLETED;
        observer.onIceConnectionChange(ice);
    }

    private String offer() {
        final StringBuilder b = header();
        for (int i = 0; i < senders.size(); i++) {
            section(b, "audio 9 UDP/TLS/RTP/SAVPF 111 0 8", String.valueOf(i), CODECS);
        }
        return b.toString();
    }

    // One section per remote m-line, same mid; live audio is accepted with the remote's codecs, the rest rejected.
    private String answer() {
        final StringBuilder b = header();
        final String[] sections = remote.description.split("\r\nm=");
        for (int i = 1; i < sections.length; i++) {
            final String[] lines = sections[i].split("\r\n");
            final String[] m = lines[0].split(" ", 3);
            String mid = String.valueOf(i - 1);
            final StringBuilder codecs = new StringBuilder();
            for (String line : lines) {
                if (line.startsWith("a=mid:")) mid = line.substring(6);
                if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) codecs.append(line).append("\r\n");
            }
            if (m[0].equals("audio") && !m[1].equals("0")) {
                section(b, "audio 9 " + m[2], mid, codecs.toString());
            } else {
                b.append("m=").append(m[0]).append(" 0 ").append(m[2]).append("\r\na=mid:").append(mid).append("\r\n");
            }
        }
        return b.toString();
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- " + (hashCode() & Integer.MAX_VALUE)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private static void section(StringBuilder b, String mLine, String mid, String codecs) {
        b.append("m=").append(mLine).append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:stub\r\n")
                .append("a=ice-pwd:stubstubstubstubstubstub\r\na=mid:").append(mid)
                .append("\r\na=sendrecv\r\na=rtcp-mux\r\n").append(codecs);
    }
}
