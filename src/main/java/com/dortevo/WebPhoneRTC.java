/*
 * Sets up and drives an audio-only WebRTC session for a Call. It builds a shared
 * PeerConnectionFactory and creates each call's PeerConnection with TURN/STUN servers and a
 * WebPhoneRTCConnection observer. It adds a local audio track, creates offers or answers, and
 * applies local and remote session descriptions. Most operations are queued on one static
 * single-thread executor, so they run in submission order; initializePeerConnectionFactory must be
 * queued before anything that uses the factory. SDP text is edited on the way: offers lose their
 * iLBC codec, and remote descriptions get video m= lines set to port 0. DTMF uses a DtmfSender
 * taken lazily from the audio RtpSender that the connection observer supplies.
 */
package com.dortevo;

import android.content.Context;

import com.dortevo.xclsoftphone.util.XLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DtmfSender;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class WebPhoneRTC implements WebPhoneRTCInterface {

    private static final String TAG = "WebPhoneRTC";
    /**
     * Id of the local track that startStreaming adds to the connection.
     */
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";

    // Processing everything on a separate thread
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Static, so shared by every instance; here it only runs the onSetSuccess log line.
     */
    private static final ExecutorService executorUI = Executors.newSingleThreadExecutor();

    // WebRTC
    private final Context appContext;
    /**
     * Built by initializePeerConnectionFactory on the executor; any later task that uses it must
     * be queued after that one.
     */
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Assigned only by createVideoTrackFromCameraAndShowIt, and later passed to the factory by
     * createAudioTrack.
     */
    private MediaConstraints audioConstraints;
    private AudioSource audioSource;

    /**
     * Supplied by WebPhoneRTCConnection once ICE reaches COMPLETED, and cleared by reset; sendDTMF
     * derives its DtmfSender from it.
     */
    private RtpSender audioSender = null;
    /**
     * Cached lazily by sendDTMF; set back to null whenever the audio sender changes so it is
     * rebuilt from the new one.
     */
    private DtmfSender dtmfSender = null;
    private AudioTrack localAudioTrack;

    /**
     * Copied into each observer when createPeerConnection runs, so it must be set before that call
     * to reach the new connection.
     */
    private WebPhoneSignalClient webPhoneSignalClient;

    public WebPhoneRTC(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Because this runs on the same executor, it sees the connection only if createPeerConnection
     * was queued earlier; with a null call or connection nothing is added.
     */
    public void startStreaming(final Call call) {
        // Add local audio track to connection
        executor.execute(() -> {
            final List<String> streamIds = Collections.singletonList("ARDAMS");
            if (call != null && call.peerConnection != null) {
                call.peerConnection.addTrack(createAudioTrack(), streamIds);
            }
        });
    }

    /**
     * Runs on the executor and replaces the audioSource and localAudioTrack fields with a new
     * source and track each time it is called.
     */
    private AudioTrack createAudioTrack() {
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(true);
        return localAudioTrack;
    }

    /**
     * The whole setup runs on the executor. Marking the call as needing SDP lets the observer's
     * onIceCandidate post the local description once a relay candidate appears.
     */
    public void createPeerConnection(final Call call, final WebPhoneCredentialsResponse credentialsResponse) {
        executor.execute(() -> {
            XLogger.d(TAG + "::createPeerConnection", "callId " + call.getCallId());
            call.setNeedsSDP(true);

            // TURN / STUN Servers
            final ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
            // Each host yields two entries on the same host and port, a plain STUN one and a TURN
            // one carrying the credentials; for example, two hosts give four IceServers.
            for (final String turnHost : credentialsResponse.turnServers) {
                iceServers.add(PeerConnection.IceServer.builder("stun:" + turnHost + ":3748")
                        .createIceServer());
                iceServers.add(PeerConnection.IceServer.builder("turn:" + turnHost + ":3748")
                        .setUsername(credentialsResponse.username)
                        .setPassword(credentialsResponse.password)
                        .createIceServer());
            }

            // Configuring for peer connection
            final PeerConnection.RTCConfiguration rtcConfig =
                    new PeerConnection.RTCConfiguration(iceServers);
            // TCP candidates are disabled and gathering runs once. Only UDP candidates are
            // gathered, which matches the udp check in the observer's candidate parsing.
            rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
            rtcConfig.activeResetSrtpParams = false;
            // Unified Plan is the semantics under which addTrack with stream ids is used in
            // startStreaming.
            rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            rtcConfig.disableIPv6OnWifi = false;
            rtcConfig.allowCodecSwitching = false;
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
            rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;

            // Dispose old peer connection
            if (call.peerConnection != null) { call.peerConnection.close(); }

            // WebRTC connection
            final WebPhoneRTCConnection webPhoneRTCConnection = new WebPhoneRTCConnection();
            // The observer gets its call, signal client and back-reference before the connection
            // exists, so its callbacks can reach them as soon as WebRTC fires them.
            webPhoneRTCConnection.call = call;
            webPhoneRTCConnection.webPhoneSignalClient = webPhoneSignalClient;
            webPhoneRTCConnection.webPhoneRTC = this;
            call.peerConnection = peerConnectionFactory.createPeerConnection(
                    rtcConfig, webPhoneRTCConnection);
            // The observer's own reference is set only after creation; until then its
            // getLocalDescription returns an empty string.
            webPhoneRTCConnection.peerConnection = call.peerConnection;

            XLogger.d(TAG + "::createPeerConnection", "exited peerConnection isnull "
                    + (call.peerConnection == null ? " yes" : "no") );
        });
    }

    /**
     * The log runs on the caller's thread, while the global initialize and factory build happen on
     * the executor. Initialize must precede the builder, and a second call replaces the factory
     * field.
     */
    public void initializePeerConnectionFactory() {
        XLogger.d(TAG + "::initializePeerConnectionFactory", "");

        // Setting the PeerConnection Factory Initialization
        executor.execute(() -> {
            final PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);
            final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .createPeerConnectionFactory();
        });
    }

    /**
     * The constraints are built on the caller's thread but only read by the queued task. The
     * answer is not sent here; the observer posts the local description later when the call is
     * CONNECTED.
     */
    public void createAnswer(final Call call) {
        XLogger.d(TAG + "::createAnswer", "");
        final MediaConstraints sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        executor.execute(() -> {
            if (call != null && call.peerConnection != null) {
                call.peerConnection.createAnswer(new SDPObserver() {
                    @Override
                    public void onCreateSuccess(final SessionDescription sessionDescription) {
                        XLogger.d(TAG + "::onCreateSuccess", "Set Local Description");
                        // This queues a further executor task, so the answer is applied after any
                        // tasks already waiting.
                        setLocalDescription(call, sessionDescription);
                    }
                }, sdpConstraints);
            }
        });
    }

    /**
     * Only audio is created here: it assigns empty audioConstraints and a source and track with id
     * "101" that are not added to any connection. startStreaming later overwrites both fields.
     */
    public void createVideoTrackFromCameraAndShowIt() {
        XLogger.d(TAG + "::createVideoTrackFromCameraAndShowIt", "");
        executor.execute(() -> {
            audioConstraints = new MediaConstraints();
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
        });
    }

    public void setSignalClient(final WebPhoneSignalClient pSignalClient) {
        XLogger.d(TAG + "::setSignalClient", "");
        this.webPhoneSignalClient = pSignalClient;
    }

    /**
     * Asks for an offer that receives audio but not video. Success arrives on a WebRTC callback
     * thread, not on the executor.
     */
    public void doCall(final Call call) {
        XLogger.d(TAG + "::doCall", "");
        executor.execute(() -> {
            final MediaConstraints sdpMediaConstraints = new MediaConstraints();
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            if (call != null && call.peerConnection != null) {
                call.peerConnection.createOffer(new SDPObserver() {
                    @Override
                    public void onCreateSuccess(final SessionDescription sessionDescription) {
                        XLogger.d(TAG + "::doCall::onCreateSuccess", "");
                        // iLBC CODEC REMOVAL - start
                        final String description = removeILBC(sessionDescription.description);
                        // end
                        call.setSDP(description);
                        final SessionDescription sessionDescriptionWithoutILBC = new SessionDescription(sessionDescription.type, description);
                        XLogger.d(TAG + "::doCall::onCreateSuccess", "SDP [" + description + "]");
                        // The edited description, not the original, becomes the local one, so the
                        // codec removal reaches the remote side.
                        call.peerConnection.setLocalDescription(new SDPObserver(), sessionDescriptionWithoutILBC);
                        // Moving NONE to CALLING is what lets the observer's onIceCandidate send
                        // the call once a relay candidate arrives.
                        if (call.getCallState().equals(Call.CallState.NONE)) {
                            call.setCallState(Call.CallState.CALLING);
                        }

                        // With trickle ICE the offer is sent at once, before any candidates are
                        // gathered; otherwise the observer sends it after gathering.
                        if (WebPhoneRTCConnection.TRICKLE_ICE) {
                            if (call.getCallState().equals(Call.CallState.CALLING)) {
                                // perform post
                                XLogger.d(TAG + "::onIceCandidate", "calling");
                                webPhoneSignalClient.call(call.getCallId(), call.getCallerIdNumber(), description);
                                XLogger.d(TAG + "::onIceCandidate", "call sent");
                            }
                        }
                    }
                }, sdpMediaConstraints);
            }
        });
    }

    /**
     * Uses the SDP already stored on the call, so setSDP must have run first.
     */
    public void setRemoteDescriptionOffer(final Call call) {
        setRemoteDescription(call, call.getSDP(), SessionDescription.Type.OFFER);
    }

    public void setRemoteDescriptionAnswer(final Call call, final String sdp) {
        setRemoteDescription(call, sdp, SessionDescription.Type.ANSWER);
    }

    private void setRemoteDescription(final Call call, final String sdp, final SessionDescription.Type type) {
        XLogger.d(TAG + "::setRemoteDescription", "");
        executor.execute(() -> {
            // Video stripping happens even when there is no connection; the result is then
            // discarded.
            final String strippedSdp = stripVideoSDP(sdp);
            if (call != null && call.peerConnection != null) {
                call.peerConnection.setRemoteDescription(new SDPObserver(), new SessionDescription(type, strippedSdp));
            }
        });
    }

    private void setLocalDescription(final Call call, final SessionDescription sessionDescription) {
        XLogger.d(TAG + "::setLocalDescription", "[" + sessionDescription.description + "]");
        executor.execute(() -> {
            if (call != null && call.peerConnection != null) {
                call.peerConnection.setLocalDescription(new SDPObserver(), sessionDescription);
            }
        });
    }

    /**
     * Runs on the caller's thread, not queued. Tasks already waiting for this call then find a
     * null connection and skip, and sendDTMF logs an error until a new audio sender is supplied.
     */
    public void reset(final Call call) {
        XLogger.d(TAG + "::reset", "killing peerConnection");

        if (call.peerConnection != null) {
            call.peerConnection.close();
            call.peerConnection = null;
        }
        audioSender = null;
        dtmfSender = null;
    }

    /**
     * Remote candidates are only logged and never added to the connection.
     */
    public void onIceCandidate(final Call call, final String rtcCandidate) {
        XLogger.d(TAG + "::onIceCandidate", "## NOT SUPPORTED YET ## " + rtcCandidate);
    }

    /**
     * Runs on the caller's thread. A DtmfSender that cannot insert tones is discarded, so the next
     * call tries again. The tones are played for 300 ms each, with 100 ms gaps between them.
     */
    public void sendDTMF(final String tones){

        if (dtmfSender == null && audioSender != null) {
            dtmfSender = audioSender.dtmf();
            if (dtmfSender != null && !dtmfSender.canInsertDtmf()) {
                XLogger.e(TAG + "::createDTMFSender", "CANNOT INSERT DTMF");
                dtmfSender = null;
            }
        }
        if (dtmfSender != null) {
            XLogger.d(TAG + "::sendDTMF", "sending " + tones);
            dtmfSender.insertDtmf(tones, 300, 100);
        }
        else { XLogger.e(TAG + "::sendDTMF", "dtmfSender is NULL"); }
    }

    public void setAudioSender(final Call call, final RtpSender audioSender) {
        // Dropping the cached DtmfSender makes the next sendDTMF rebuild it from this sender.
        this.audioSender = audioSender; dtmfSender = null;
    }

    // Disables the video stream by setting the port of its m= line to 0
    private String stripVideoSDP(final String sdp) {
        // Lines split on CRLF are rebuilt with CRLF endings, and blank lines are dropped. For
        // example, "m=video 9 UDP/TLS/RTP/SAVPF 96" becomes "m=video 0 UDP/TLS/RTP/SAVPF 96".
        final String[] lines = sdp.split("\r\n");
        final StringBuilder newSDP = new StringBuilder(2000);
        String trimmedLine;
        for (String line : lines) {
            trimmedLine = line.trim();
            if (trimmedLine.startsWith("m=")) {
                XLogger.d(TAG + "::stripVideoSDP", "m= found " + trimmedLine);
                if (trimmedLine.startsWith("m=video ")) {
                    XLogger.d(TAG + "::stripVideoSDP", "m=video found " + trimmedLine);
                    final String[] fields = trimmedLine.split(" ");
                    // An m=video line with fewer than four fields is kept unchanged; a rewritten
                    // line is the trimmed form, while other lines keep their original spacing.
                    if (fields.length >= 4) {
                        fields[1] = "0";
                        line = String.join(" ", fields);
                        XLogger.d(TAG + "::stripVideoSDP", "video killed " + line );
                    }
                }
            }
            if (!line.trim().isEmpty()) newSDP.append(line).append("\r\n");
        }
        return newSDP.toString();
    }

    /**
     * Only the first ILBC rtpmap found is handled; without one, the SDP is returned unchanged.
     */
    private String removeILBC (final String oldSDP) {
        // a=rtpmap:99 ILBC/8000
        XLogger.d(TAG + "::removeILBC", "pre '" + oldSDP + "'");
        String newSDP = oldSDP;
        // The dots before and after the number match any single character, and matching stays
        // within one line, so group 1 is the payload number, e.g. 99.
        final Pattern p = Pattern.compile(".*rtpmap.([0-9]*) ILBC.*");
        final Matcher m = p.matcher(oldSDP);
        if (m.find()) {
            XLogger.d(TAG + "::doCall::onCreateSuccess", "removing iLBC CODEC '" + m.group(1) + "'");
            final String codec = m.group(1);
            // Drops the exact rtpmap line, then every " N " in the whole SDP. For example,
            // "m=audio 9 RTP/SAVPF 111 99 0" with N=99 becomes "m=audio 9 RTP/SAVPF 111 0"; a
            // payload at the end of a line is not followed by a space and stays.
            newSDP = oldSDP.replace("a=rtpmap:" + codec + " ILBC/8000\r\n", "").replace(" " + codec + " ", " ");
        }
        return newSDP;
    }

    /**
     * Base observer that only logs; createAnswer and doCall subclass it to act on onCreateSuccess.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription) {
            XLogger.d(TAG + "::SdpObserver::onCreateSuccess", "Set local SDP from " + sessionDescription.type);
            // Currently not doing anything
        }

        @Override
        public void onSetSuccess() {
            executorUI.execute(() -> XLogger.d(TAG + "::SdpObserver::onSetSuccess", "SDP set successfully"));
        }

        @Override
        public void onCreateFailure(final String s) {
            XLogger.e(TAG + "::onCreateFailure", "createSDP error " + s);
        }

        @Override
        public void onSetFailure(final String s) {
            XLogger.e(TAG + "::onSetFailure", "createSDP error " + s);
        }
    }
}
