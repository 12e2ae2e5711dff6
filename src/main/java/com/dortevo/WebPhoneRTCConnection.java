/*
 * Observes one call's PeerConnection. Most callbacks only log through a static single-thread
 * executor, while local ICE candidates drive signaling. Each candidate is forwarded to the signal
 * client and parsed to note whether a UDP RTP srflx or relay candidate has been seen. Once a relay
 * candidate is seen for a call still flagged as needing SDP, the flag is cleared. After 250 ms on
 * the main looper, the current local description is then sent as a call, intercept, answer or
 * offer, depending on the call state. When ICE reaches COMPLETED, the audio RtpSender is handed
 * back to WebPhoneRTC for DTMF.
 */
package com.dortevo;

import android.os.Handler;
import android.os.Looper;

import com.dortevo.xclsoftphone.util.XLogger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;

public class WebPhoneRTCConnection implements PeerConnection.Observer {

    private static final String TAG = "WebPhoneRTCConnection";
    /**
     * Static and mutable, so it affects every connection. When true, doCall sends the offer
     * itself, and the CALLING branch below posts nothing; the other states still post.
     */
    public static boolean TRICKLE_ICE = false;

    // Processing everything on a separate thread
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Both executors are static and shared by every connection. executorUI runs logging and
     * candidate handling, and executor runs createDTMFSender, so the two kinds of task can
     * interleave.
     */
    private final static ExecutorService executorUI = Executors.newSingleThreadExecutor();

    private final long SDP_POST_DELAY = 250;
    /**
     * These flags are set once and never reset for this observer, so after the first relay
     * candidate every later candidate passes the relay test. srflx is only logged.
     */
    private boolean srflx = false, relay = false;

    /**
     * Assigned by WebPhoneRTC after the connection is created; only getLocalDescription reads it,
     * while onIceCandidate and createDTMFSender use call.peerConnection.
     */
    public PeerConnection peerConnection;
    public Call call = null;
    public WebPhoneSignalClient webPhoneSignalClient = null;
    public WebPhoneRTC webPhoneRTC;

    /**
     * Delayed sends run on the Android main thread, not on either executor.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onSignalingChange(final PeerConnection.SignalingState signalingState) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onSignalingChange", signalingState.toString());
        });
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        XLogger.d(TAG + "::onAddStream", mediaStream.toString());
        executorUI.execute(() -> {
            // Expects the stream to carry at least one audio track; the first one is enabled.
            mediaStream.audioTracks.get(0).setEnabled(true);
        });
    }

    @Override
    public void onRemoveStream(final MediaStream mediaStream) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onRemoveStream", mediaStream.toString());
        });
    }

    @Override
    public void onRenegotiationNeeded() {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onRenegotiationNeeded", "");
        });
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState rtcIceConnectionState) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onIceConnectionChange", rtcIceConnectionState.toString());
            // Only COMPLETED triggers the DTMF sender lookup; a connection that stops at CONNECTED
            // never supplies an audio sender.
            if (rtcIceConnectionState.equals(PeerConnection.IceConnectionState.COMPLETED)) {
                createDTMFSender(call);
            }
        });
    }

    @Override
    public void onIceConnectionReceivingChange(final boolean receiving) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onIceConnectionReceivingChange", receiving ? "TRUE" : "FALSE");
        });
    }

    @Override
    public void onIceGatheringChange(final PeerConnection.IceGatheringState rtcIceGatheringState) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onIceGatheringChange", rtcIceGatheringState.toString());
        });
    }

    /**
     * Forwarding and logging run on the WebRTC callback thread. Parsing and the send decision are
     * queued on executorUI, so candidates are judged one at a time in arrival order.
     */
    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        if (webPhoneSignalClient == null) { XLogger.e(TAG + "::onIceCandidate", "FAILURE !!!! MISSING webPhoneSignalClient"); return; }
        if (call == null) { XLogger.e(TAG + "::onIceCandidate", "FAILURE !!!! MISSING call"); return; }

        // Every candidate is forwarded, whatever TRICKLE_ICE is set to.
        webPhoneSignalClient.sendIceCandidate(call.getCallId(), iceCandidate.sdp);

        XLogger.d(TAG + "::onIceCandidate", "callId " + call.getCallId() + " event " + iceCandidate.toString());
        XLogger.d(TAG + "::onIceCandidate", "  state " + call.peerConnection.iceConnectionState().toString());
        XLogger.d(TAG + "::onIceCandidate", "  gather " + call.peerConnection.iceGatheringState().toString());
        XLogger.d(TAG + "::onIceCandidate", "  mid " + iceCandidate.sdpMid);
        XLogger.d(TAG + "::onIceCandidate", "  sdpMLineIndex " + iceCandidate.sdpMLineIndex);
        XLogger.d(TAG + "::onIceCandidate", "  sdp [" + iceCandidate.sdp + "]");

        executorUI.execute(() -> {
            // EXAMPLE
            // candidate:
            // 842163049 1
            // udp
            // 1677729535
            // <ip>
            // 61236
            // typ
            // srflx
            // raddr
            // <ip>
            // rport
            // 1279
            // generation
            // 0
            // ufrag
            // BnVf
            // network-id
            // 1
            String [] parts = iceCandidate.sdp.split(" ");
            XLogger.d(TAG + "::onIceCandidate", parts[1] + " " + parts[2] + " " + parts[4]);
            // More than seven fields are needed for parts[7], the type after "typ". For example,
            // "candidate:842163049 1 udp 1677729535 <ip> 61236 typ srflx …" gives parts[1]="1",
            // parts[2]="udp" and parts[7]="srflx", so srflx becomes true.
            if (parts.length > 7) {
                // Component 1 is for RTP, 2 is for RTCP.  RTP candidate we want.
                if (parts[1].equals("1")) {
                    if (parts[2].toLowerCase().equals("udp")) {  // udp, tcp, tls, ...
                        XLogger.d(TAG + "::onIceCandidate", "found udp");
                        if (parts[7].equalsIgnoreCase("srflx")) {
                            srflx = true;
                        }
                        if (parts[7].equalsIgnoreCase("relay")) {
                            relay = true;
                        }
                    }
                }
            }

            XLogger.d(TAG + "::onIceCandidate", "SDP Ready?"
                    + " isNeedsSDP " + call.isNeedsSDP()
                    + " callState " + call.getCallState()
                    + " srflx " + srflx
                    + " relay " + relay
                    + " iceGatheringState " + call.peerConnection.iceGatheringState()
                    + " iceConnectionState " + call.peerConnection.iceConnectionState());

            // Wait for multiple candidates //
            if (call.isNeedsSDP() && relay) {
                // The SDP flag, set by createPeerConnection, is cleared in each branch that posts.
                // In the "no tracker" branch, and in CALLING under trickle ICE, it stays set, so a
                // later candidate can be judged again.
                if (call.getCallState().equals(Call.CallState.CALLING)) {
                    if (!TRICKLE_ICE) {
                        // Clearing the flag before posting means later candidates fail the test,
                        // so one description is sent for each time the flag is set.
                        call.setNeedsSDP(false);
                        // perform post
                        XLogger.d(TAG + "::onIceCandidate", "CALLING-1!");

                        // The 250 ms delay lets more candidates gather. getLocalDescription is
                        // read when the runnable runs, not when it is posted.
                        handler.postDelayed(new Runnable() {
                            @Override public void run() { //finally send
                                webPhoneSignalClient.call(call.getCallId(), call.getCallerIdNumber(), getLocalDescription());
                                XLogger.d(TAG + "::onIceCandidate", "call sent");
                            }
                        }, SDP_POST_DELAY);  // wait 250ms for other candidates
                    }
                } else if ((call.getCallState().equals(Call.CallState.RINGING) && call.isFireBaseCall())
                        || call.isOtherClient()) {
                    // Because CALLING is tested first, a CALLING call that is also another
                    // client's call takes the call branch, not this one.
                    call.setNeedsSDP(false);
                    // perform update
                    XLogger.d(TAG + "::onIceCandidate", "firebase intercept");

                    handler.postDelayed(new Runnable() {
                        @Override public void run() { //finally send
                            webPhoneSignalClient.intercept(call.getCallId(), call.getInterceptKey(), call.getCallerIdNumber(), getLocalDescription());
                            // The call is told the intercept started only after the intercept
                            // request has been sent.
                            call.interceptStarted();
                            XLogger.d(TAG + "::onIceCandidate", "intercept sent");
                        }
                    }, SDP_POST_DELAY);  // wait 250ms for other candidates
                } else if (call.getCallState().equals(Call.CallState.CONNECTED)) {
                    // An answered call posts its local description as the answer here, which
                    // completes the flow begun by WebPhoneRTC.createAnswer.
                    call.setNeedsSDP(false);
                    // perform update
                    XLogger.d(TAG + "::onIceCandidate", "answering");

                    handler.postDelayed(new Runnable() {
                        @Override public void run() { //finally send
                            XLogger.d(TAG + "::onIceCandidate", "answering2");
                            webPhoneSignalClient.answer(call.getCallId(), getLocalDescription());
                            XLogger.d(TAG + "::onIceCandidate", "answer sent");
                        }
                    }, SDP_POST_DELAY);  // wait 250ms for other candidates
                } else if (call.getCallState().equals(Call.CallState.HOLD)
                        || call.getCallState().equals(Call.CallState.PENDING_TRANSFER)
                        || call.getCallState().equals(Call.CallState.PENDING_JOIN)
                        || call.getCallState().equals(Call.CallState.RE_INVITE)) {
                    // These states renegotiate, so the local description is posted as a new offer.
                    call.setNeedsSDP(false);
                    // perform update
                    XLogger.d(TAG + "::onIceCandidate", "offering");

                    handler.postDelayed(new Runnable() {
                        @Override public void run() { //finally send
                            XLogger.d(TAG + "::onIceCandidate", "offering2");
                            webPhoneSignalClient.offer(call.getCallId(), getLocalDescription());
                            XLogger.d(TAG + "::onIceCandidate", "offer sent");
                        }
                    }, SDP_POST_DELAY);  // wait 250ms for other candidates
                } else {
                    // Other states leave the flag set, so a later candidate can post once the
                    // state changes.
                    XLogger.e(TAG + "::onIceCandidate", "************************ no tracker ********************");
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onIceCandidatesRemoved", Arrays.toString(iceCandidates));
        });
    }

    @Override
    public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onConnectionChange", "PeerConnectionState " + newState.toString());
        });
    }

    @Override
    public void onSelectedCandidatePairChanged(final CandidatePairChangeEvent event) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onSelectedCandidatePairChanged", "Selected candidate pair changed because " + event.reason + " " + event.toString());
        });
    }

    @Override
    public void onDataChannel(final DataChannel dataChannel) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onDataChannel", "data channel " + dataChannel.toString() + " " + dataChannel. label());
        });
    }

    @Override
    public void onAddTrack(final RtpReceiver rtpReceiver, final MediaStream[] mediaStreams) {
        executorUI.execute(() -> {
            XLogger.d(TAG + "::onAddTrack", rtpReceiver.track().kind() + " " + rtpReceiver.track().state() + " " + rtpReceiver.track().id());
        });
    }

    /**
     * Returns an empty string when either the connection or its local description is missing;
     * callers send that value as it is.
     */
    public String getLocalDescription() {
        if (peerConnection == null) {
            XLogger.e(TAG + "::getLocalDescription", "FAILURE !!!!!! no peerConnection"); return "";
        }
        final SessionDescription sessionDescription = peerConnection.getLocalDescription();
        if (sessionDescription == null) {
            XLogger.e(TAG + "::getLocalDescription", "FAILURE !!!!!! no localDescription"); return "";
        }

        return sessionDescription.description;
    }

    /**
     * Runs on this class's executor, not WebPhoneRTC's. Each audio sender that has a track is
     * passed on, so with several the last one wins, and each pass resets the cached DtmfSender.
     * Senders without a track are skipped.
     */
    private void createDTMFSender (final Call call) {

        executor.execute(() -> {
            XLogger.d(TAG + "::createDTMFSender", "");
            final List<RtpSender> senders = call.peerConnection.getSenders();
            for (final RtpSender sender : senders) {
                if (sender.track() != null) {
                    final String trackType = sender.track().kind();
                    XLogger.d(TAG + "::createDTMFSender", trackType);
                    if ("video".equals(trackType)) {
                        // video senders are ignored
                    } else if ("audio".equals(trackType)) {
                        webPhoneRTC.setAudioSender(call, sender);
                    } else {
                        XLogger.e(TAG + "::createDTMFSender", "UNKNOWN kind of sender track " + sender.track().kind());
                    }
                }
            }
        });
    }
}
