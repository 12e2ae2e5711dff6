/*
 * Declares the media side of a web phone call: setting up the connection factory and camera video,
 * building a peer connection for a call, exchanging SDP offers, answers and ICE candidates,
 * sending DTMF, and resetting.
 */
package com.dortevo;

public interface WebPhoneRTCInterface {
    void setSignalClient(WebPhoneSignalClient signalClient);

    void initializePeerConnectionFactory();

    void createVideoTrackFromCameraAndShowIt();

    void createPeerConnection(Call call,
                              WebPhoneCredentialsResponse credentialsResponse);

    void startStreaming(Call call);

    void createAnswer(Call call);

    void reset(Call call);

    void setRemoteDescriptionAnswer(Call call,
                                    String sdp);

    void setRemoteDescriptionOffer(Call call);

    void doCall(Call call);

    void onIceCandidate(Call call, String jsonPayload);

    void sendDTMF(String dtmf);
}
