package com.dortevo.xclsoftphone;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The other party in call tests: a plain WebSocket client registered on the replacement server. */
public class SignalPeer extends WebSocketClient {
    /** An audio answer/offer for the peer's side. */
    public static final String SDP = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 0\r\n"
            + "c=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:0 PCMU/8000\r\n";
    public final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

    public SignalPeer(long lineAccount) throws Exception {
        super(new URI("wss://localhost:" + AppHarness.WSS_PORT));
        connectBlocking(5, TimeUnit.SECONDS);
        send("init " + lineAccount + " UA\n");
        waitFor("registered");
    }

    /** Sends one command; sdp, when given, follows on the next line. */
    public void command(String line, String sdp) {
        send(line + "\n" + (sdp == null ? "" : sdp + "\n"));
    }

    /** Takes events until one named so arrives (others are dropped), letting the app's looper run meanwhile. */
    public JSONObject waitFor(String event) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JSONObject e = events.poll();
            if (e == null) {
                AppHarness.waitFor(() -> !events.isEmpty(), 50);
            } else if (e.getString("Event").equals(event)) {
                return e;
            }
        }
        throw new AssertionError("no " + event + " event");
    }

    @Override
    public void onMessage(String message) {
        try {
            events.add(new JSONObject(message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
    }
}
