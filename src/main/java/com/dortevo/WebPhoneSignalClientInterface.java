/*
 * Declares the callbacks WebPhoneSignalClient makes: one per server event it recognises, carrying
 * the fields it reads from that event's JSON, plus connection open, close and keep-alive status
 * changes.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.ServerCallsManager;

public interface WebPhoneSignalClientInterface {
    /**
     * event is the raw name, "answer" or "early", since both arrive here.
     */
    void onAnswer(String event, long cid, String sdp);

    void onCall(long cid,
                String number,
                String name,
                boolean autoAnswer,
                boolean wPhone,
                String verstatResponse,
                String sdp);

    void onHangup(long cid);

    /**
     * sentInit is true only for the first list after the client sent init.
     */
    void onActiveCalls(ServerCallsManager callsManager,
                       boolean sentInit);

    /**
     * statusFlag is one of the client's STATUS_ constants, sent only when the status changes.
     */
    void onUpdateStatus(int statusFlag);

    /**
     * callerIdName arrives as an empty string from the signal client.
     */
    void onUpdateCall(long mCid,
                      String callerIdNumber,
                      String callerIdName);

    void onExpel(String newIp);

    void onGetNewSdp(long mCid);

    void onOffer(long mCid,
                 String sdp);

    void onIceCandidate(long mCid,
                        String candidate);

    void onIceThisClient (String candidate);

    void onInterceptKey(long mCid, String key);

    void onRing(long mCid);

    void onSdpOffer (long mCid, boolean wphone, String sdp);

    void onRegistered();

    void onAsFeature(String status);

    void onMessages(int newMessages,
                    int totalMessages);

    void onConnectionOpen();

    void onConnectionClose();

}
