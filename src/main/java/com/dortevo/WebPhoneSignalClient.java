/*
 * Keeps a WebSocket connection to a phone signalling server: outgoing commands are plain text
 * lines, and each incoming message is parsed as JSON and dispatched by its "Event" field to one
 * method of the callback. Every parsed message also marks the connection as alive. Once register
 * starts a five-second timer, about 50 s of silence triggers a ping, with more pings every 20 s.
 * The count of unanswered pings becomes a connected, no-response or disconnected status, which is
 * reported only when it changes. Keep-alive runs only after register, which also flags the init it
 * sends so the next active-calls list can be told apart as its reply. Closing the socket stops the
 * timer and tells the callback.
 */
package com.dortevo;

import com.dortevo.xclsoftphone.ServerCallsManager;
import com.dortevo.xclsoftphone.util.AppUtils;
import com.dortevo.xclsoftphone.util.Utils;
import com.dortevo.xclsoftphone.util.XLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPhoneSignalClient extends WebSocketClient {
    private static final String  TAG                    = "WebPhoneSignalClient";

    // Time period between connection alive timer events
    private static final int MS_KEEP_ALIVE_INTERVAL = 5000;

    // Time period between data or ping for keep alive
    private static final int MS_PER_DATA = 50000;
    /**
     * These values are milliseconds. After 50000 ms (50 s) with no
     * received data a ping is sent, and further pings follow every 20000 ms (20 s) while there is
     * still no reply.
     */
    private static final int MS_PER_PING = 20000;

    // Status flags
    public static final int STATUS_NO_RESPONSE  = -1;
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTED    = 1;

    // Keep alive and status control
    private static final int PING_WARNING_COUNT = 1;
    /**
     * One unanswered ping still counts as connected. Two to five mean no response, and six or
     * more mean disconnected.
     */
    private static final int MAX_PING = 5;

    // Receiver of the signal events.
    private final WebPhoneSignalClientInterface  callback;

    // Keep alive and status control
    private int             keepAlivePending = 0;       // Count of Pings with no reply
    /**
     * Compared with wall-clock milliseconds on each timer tick; while it is still 0 because no
     * message has been parsed yet, the first tick after register sends a ping at once.
     */
    private long            keepAliveTriggerTime = 0;   // Time (ms) of next activity timer trigger
    /**
     * Non-null only between keepConnectionAliveStart and keepConnectionAliveStop; null means no
     * keep-alive checks are running.
     */
    private Timer           keepAliveTimer = null;      // Set if keep alive timer running
    /**
     * Starts at STATUS_NO_RESPONSE rather than connected, so the first updateStatus call with no
     * pending pings differs from it and reports STATUS_CONNECTED to the callback.
     */
    private int             currentStatus = STATUS_NO_RESPONSE;

    // Set once "init" is sent, cleared when the next active calls list arrives
    private boolean    sentInitWaitingForActive;

    // Client commands.
    private final String CMD_ANSWER             = "answer";
    private final String CMD_AS_FEATURE         = "as-feature";
    private final String CMD_BARGE              = "barge";
    private final String CMD_CALL               = "call";
    private final String CMD_EXIT               = "exit";
    private final String CMD_GET_KEY            = "getkey";
    private final String CMD_HANGUP             = "hangup";
    private final String CMD_HOLD               = "hold";
    private final String CMD_ICE_CANDIDATE      = "iceCandidate";
    private final String CMD_INIT               = "init";
    private final String CMD_INTERCEPT          = "intercept";
    private final String CMD_JOIN               = "join";
    private final String CMD_OFFER              = "offer";
    private final String CMD_PING               = "ping";
    private final String CMD_REJECT             = "reject";
    private final String CMD_RING               = "ring";
    private final String CMD_SLEEP              = "sleep";
    private final String CMD_TOKEN              = "token";
    private final String CMD_XFER               = "xfer";

    // Server events.
    private final String    EVENT_ACTIVE                = "active";
    private final String    EVENT_ANSWER                = "answer";
    private final String    EVENT_AS_FEATURE            = "as-feature";
    private final String    EVENT_CALL                  = "call";
    private final String    EVENT_EARLY                 = "early";
    private final String    EVENT_EXPEL                 = "expel";
    private final String    EVENT_GET_NEW_SDP           = "get_new_sdp";
    private final String    EVENT_HANGUP                = "hangup";
    private final String    EVENT_ICE_CANDIDATE         = "iceCandidate";
    private final String    EVENT_KEY                   = "key";
    private final String    EVENT_MESSAGES              = "messages";
    private final String    EVENT_OFFER                 = "offer";
    /**
     * Matched case-sensitively, with a capital P; a Pong only refreshes the keep-alive state in
     * onMessage and reaches no callback.
     */
    private final String    EVENT_PONG                  = "Pong";
    private final String    EVENT_REGISTERED            = "registered";
    private final String    EVENT_RING                  = "ring";
    private final String    EVENT_SDP_OFFER             = "sdp_offer";
    private final String    EVENT_UPDATE_CALL           = "upd_call";

    /**
     * Constructor
     */
    public WebPhoneSignalClient(
            WebPhoneSignalClientInterface callback,
            String              prefSignalServer)
            throws URISyntaxException,
            InterruptedException {
        // Only parses the address and selects the RFC 6455 draft; the socket is not opened here,
        // and a string that is not a valid URI throws URISyntaxException.
        super(new URI(prefSignalServer), new Draft_6455());

        // Add our custom user agent identifier.
        addHeader("User-Agent", AppUtils.getAppUserAgent());

        // Remember the callback.
        this.callback = callback;

        // No "init" sent yet.
        this.sentInitWaitingForActive = false;
    }

    /**
     * Open handler.
     *
     * @param handshakeData The handshake of the websocket instance
     */
    @Override
    public final void onOpen( ServerHandshake handshakeData ) {
        XLogger.d(TAG + "::onOpen", "");
        // Keep-alive is not started on open; it starts only when register is called.
        callback.onConnectionOpen();
    }

    /**
     * Handles incoming websocket messages
     *
     * @param message The message that has been received
     */
    @Override
    public final void onMessage( String message ) {
        try {
            XLogger.d(TAG + "::onMessage", message);
            // Parsing comes first, so a message that is not valid JSON is logged and dropped
            // without refreshing the keep-alive time or the status.
            final JSONObject    event = new JSONObject(message);

            // Update Keep Alive time.
            resetKeepAliveTimer();
            // With the pending count just reset to 0, this reports STATUS_CONNECTED whenever the
            // last reported status was something else, for example after unanswered pings.
            updateStatus();

            processMessage(event);
        } catch (JSONException e) {
            XLogger.e(TAG + "::onMessage", message, e);
        }
    }

    @Override
    public final void onClose( int code, String reason, boolean remote ) {
        XLogger.d(TAG + "::onClose", code + " " + reason);
        // Stops the ping timer before notifying, so no further pings are tried on the closed
        // socket; the pending count is cleared but the last reported status is left unchanged.
        keepConnectionAliveStop();
        callback.onConnectionClose();
    }

    @Override
    public final void onError( Exception ex ) {
        // Errors are only logged here; the callback learns of a lost connection through
        // onConnectionClose, from onClose or from a failed send.
        XLogger.e(TAG + "::onError", "", ex);
    }

    //
    // Receive and process messages
    //
    private void processMessage (JSONObject event) {
        // Locals start empty, so when a message has no sdp or candidate the callbacks receive
        // empty strings.
        String  eventKey = "";
        String  sdp = "";
        String  candidate = "";

        try {
            // optString and optLong return "" and 0 for a missing field, so a message without
            // Event falls to the default branch and one without cid gives call ID 0.
            final String    eventCmd = event.optString("Event");
            final long      callID = event.optLong("cid");

            // Report our own candidate when the message carries both sdp and a candidate.
            sdp = event.optString("sdp");
            XLogger.d(TAG + "::processMessage", "event " + eventCmd + " callId " + callID);
            // Runs before the event is recognised, so a message carrying both sdp and candidate is
            // reported even when its event is unknown.
            if (!sdp.isEmpty()) {
                candidate = event.optString("candidate");
                if (!candidate.isEmpty()) {
                    XLogger.d(TAG + "::processMessage", "SDP\n" + sdp);
                    callback.onIceThisClient (candidate);
                }
            }

            // First maps the wire event name to an internal key; answer and early share one key,
            // and Pong gets none, so the second switch does nothing for it.
            switch (eventCmd) {
                case EVENT_ANSWER:
                case EVENT_EARLY:
                    eventKey = "ANSWER";
                    break;
                case EVENT_CALL:
                    eventKey = "CALL";
                    break;
                case EVENT_REGISTERED:
                    eventKey = "REGISTERED";
                    break;
                case EVENT_AS_FEATURE:
                    eventKey = "AS_FEATURE";
                    break;
                case EVENT_MESSAGES:
                    eventKey = "MESSAGES";
                    break;
                case EVENT_UPDATE_CALL:
                    eventKey = "UPDATE_CALL";
                    break;
                case EVENT_GET_NEW_SDP:
                    eventKey = "GET_NEW_SDP";
                    break;
                case EVENT_HANGUP:
                    eventKey = "HANGUP";
                    break;
                case EVENT_RING:
                    eventKey = "RING";
                    break;
                case EVENT_EXPEL:
                    eventKey = "EXPEL";
                    break;
                case EVENT_OFFER:
                    eventKey = "OFFER";
                    break;
                case EVENT_SDP_OFFER:
                    eventKey = "SDP_OFFER";
                    break;
                case EVENT_KEY:
                    eventKey = "INTERCEPT_KEY";
                    break;
                case EVENT_ICE_CANDIDATE:
                    eventKey = "ICE_CANDIDATE";
                    break;
                case EVENT_ACTIVE:
                    eventKey = "ACTIVE";
                    break;
                case EVENT_PONG:
                    break;
                // Unrecognised or missing event names stop here with only a log entry, and no
                // callback fires.
                default:
                    XLogger.e (TAG + "::onSignalMessage", "Unknown event " + eventCmd);
                    return;
            }

            // Required fields are read with getString, getBoolean or getInt, which throw
            // JSONException when a field is absent or of the wrong type; the catch below then logs
            // it and that event's callback is skipped.
            switch (eventKey) {
                case "ANSWER":
                    // The raw event name is passed on so the receiver can tell answer from early,
                    // which share this branch.
                    callback.onAnswer (eventCmd, callID, sdp);
                    break;
                case "CALL":
                    String  number = event.getString("number");
                    String  name = event.getString("name");
                    boolean wPhone = event.getBoolean("wphone");
                    boolean autoAnswer = event.getBoolean("autoanswer");
                    // Unlike the other call fields, verstat is optional and arrives as an empty
                    // string when absent.
                    String  verstatResponse = event.optString("verstat");

                    callback.onCall( callID, number, name, autoAnswer, wPhone, verstatResponse, sdp);
                    break;
                case "REGISTERED":
                    callback.onRegistered();
                    break;
                case "AS_FEATURE":
                    String status = event.getString("Status");
                    callback.onAsFeature(status);
                    break;
                case "MESSAGES":
                    int newMessages = event.getInt("new");
                    int totalMessages = event.getInt("total");
                    callback.onMessages(newMessages, totalMessages);
                    break;
                case "UPDATE_CALL":
                    number = event.getString("number");
                    // This event never carries a caller ID name, so an empty string is passed.
                    callback.onUpdateCall (callID, number, "");
                    break;
                case "GET_NEW_SDP":
                    callback.onGetNewSdp (callID);
                    break;
                case "HANGUP":
                    callback.onHangup( callID );
                    break;
                case "RING":
                    callback.onRing( callID );
                    break;
                case "EXPEL":
                    String ip = event.getString("IP");
                    callback.onExpel(ip);
                    break;
                case "OFFER":
                    callback.onOffer( callID, sdp );
                    break;
                case "SDP_OFFER":
                    wPhone = event.getBoolean("wphone");
                    callback.onSdpOffer(callID, wPhone, sdp);
                    break;
                case "INTERCEPT_KEY":
                    // A missing key field yields the literal "unknown" instead of an error.
                    String key = (event.has("key"))? event.getString("key") : "unknown";
                    callback.onInterceptKey(callID, key);
                    break;
                case "ICE_CANDIDATE":
                    // A missing iceCandidate field still fires the callback, with an empty
                    // candidate.
                    candidate = (event.has("iceCandidate"))? event.getString("iceCandidate") : "";
                    callback.onIceCandidate( callID, candidate );
                    break;
                case "ACTIVE":
                    // The flag is true only for the first active list after register sent init;
                    // clearing it means later lists report false until register runs again.
                    callback.onActiveCalls( new ServerCallsManager (event.getJSONArray("list")), sentInitWaitingForActive );
                    sentInitWaitingForActive = false;
                    break;
            }
        } catch (JSONException e) {
            XLogger.e (TAG + "::processMessage", "FAILED", e);
        }
    }

    /**
     * Each command goes out as one text frame ending in a newline; commands that carry SDP put it
     * after an inner newline, below the command line. If the socket is not connected, the failure
     * is logged and reported as a closed connection, so callers never see the exception.
     */
    private void sendCommand (String cmd) {
        XLogger.d (TAG + "::sendCommand", "CMD: " + cmd);
        try {
            send(cmd + "\n");
        }  catch (WebsocketNotConnectedException e) {
            XLogger.e (TAG + "::sendCommand", "WebSocket SEND FAILED", e);
            callback.onConnectionClose();
        }

    }

    //
    // Command set
    //

    public void register(long deviceLineAccount, String inboundUserAgent) {
        // Keep-alive starts before init is sent; calling register again restarts the timer rather
        // than adding a second one.
        XLogger.d (TAG + "::register", "" + deviceLineAccount + " " + inboundUserAgent);

        // Start normal keep alive data transfers.
        keepConnectionAliveStart();

        // Trim the user agent and quote it when it contains whitespace.
        inboundUserAgent = inboundUserAgent.trim();
        // The trim above needs a non-null user agent. Quoting keeps a spaced name as one token:
        // "My Phone" makes the command init 42 "My Phone".
        if (Utils.containsWhiteSpace(inboundUserAgent)) {
            inboundUserAgent = "\"" + inboundUserAgent + "\"";
        }
        XLogger.d (TAG + "::register", "userAgent:" + inboundUserAgent);

        // SEND the INIT command.
        sendCommand("init " + deviceLineAccount + " " + inboundUserAgent);

        // Note we sent init and waiting for active.
        this.sentInitWaitingForActive = true;
    }

    public void asFeatureService () {
        sendCommand (CMD_AS_FEATURE);
    }

    public void answer (long cid, String sdp) {
        // Format: answer <cid> on the first line, then the SDP on the next.
        sendCommand (CMD_ANSWER + " " + cid + "\n" + sdp);
    }

    public void call (long cid, String dialString, String sdp) {
        // Format: call <cid> <dialString>, then the SDP on the next line.
        sendCommand (CMD_CALL + " " + cid + " " + dialString + "\n" + sdp);
    }

    public void offer (long cid, String sdp) {
        sendCommand (CMD_OFFER + " " + cid + "\n" + sdp);
    }

    public void reject (long cid, String reason) {
        // The reason is appended as given, after the call ID.
        sendCommand (CMD_REJECT + " " + cid + " " + reason);
    }

    public void hangup (long cid) {
        sendCommand ("hangup " + cid);
    }

    public void hold (long cid) {
        sendCommand ("hold " + cid);
    }

    public void bargeIn (long cid, String dialString) {
        // Unlike transfer, the dial string comes before the call ID here.
        sendCommand ("barge " + dialString + " " + cid);
    }

    public void transfer (long cid, String dialString) {
        sendCommand ("xfer " + cid + " " + dialString);
    }

    public void join (long cid1, long cid2) {
        // The IDs go out in reverse order: join(3, 7) sends join 7 3.
        sendCommand ("join " + cid2 + " " + cid1);
    }

    public void exit () {
        sendCommand ("exit");
    }

    public void sleepConnection () {
        sendCommand ("sleep");
    }

    public void sendIceCandidate (long cid, String candidate) {
        // The candidate stays on the command line after the call ID, with no SDP line.
        sendCommand ("iceCandidate " + cid + " " + candidate);
    }

    public void intercept (long cid, String interceptKey, String number, String sdp) {
        // Key and number share the command line with the call ID; the SDP follows on the next
        // line.
        sendCommand ("intercept " + cid + " " + interceptKey + " " + number + "\n" + sdp);
    }

    public void requestInterceptKey (long cid) {
        sendCommand ("getkey " + cid);
    }

    public void registerFireBaseToken(String fireBaseToken) {
        sendCommand("token " + fireBaseToken);
    }

    public void ring (long cid) {
        sendCommand("ring " + cid);
    }

    private void ping () {
        // Sending a ping does not count it; keepConnectionAliveTimer raises the pending count
        // after calling this.
        sendCommand (CMD_PING);
    }


    //
    // Connection Keep Alive control
    //
    // A 5 second timer checks when data was last received.  If no data has
    // arrived within the data period a ping is sent and counted as pending
    // until data is received again.
    //

    // Record the last trigger time and reset pending count
    private void resetKeepAliveTimer () {
        // Moves the next ping 50 s past the latest message and clears the unanswered count: a
        // message at 1,000 ms sets the trigger to 51,000 ms.
        this.keepAliveTriggerTime = new Date().getTime() + MS_PER_DATA;
        this.keepAlivePending = 0;
    }

    private void keepConnectionAliveStart () {
        XLogger.d(TAG + "::keepConnectionAliveStart", "");
        // Cancels any running timer first, so repeated starts never leave two timers pinging.
        keepConnectionAliveStop();

        this.keepAliveTimer = new Timer();
        TimerTask task = new TimerTask () {
            public void run() {
                keepConnectionAliveTimer();
            }
        };

        // First check 5 s after start, then every 5 s; the task runs on the Timer's own background
        // thread, not on the socket's thread.
        this.keepAliveTimer.schedule(task,MS_KEEP_ALIVE_INTERVAL, MS_KEEP_ALIVE_INTERVAL);
    }

    private void keepConnectionAliveStop () {
        XLogger.d(TAG + "::keepConnectionAliveStop", "");
        if (this.keepAliveTimer != null) {
            this.keepAliveTimer.cancel();
            this.keepAliveTimer.purge();
            this.keepAliveTimer = null;
        }
        // The count is cleared without calling updateStatus, so the last reported status stays
        // until the next message or ping.
        this.keepAlivePending = 0;
    }

    private void keepConnectionAliveTimer () {
        long curTime = new Date().getTime();
        // Pings only while the socket is open and the trigger time has passed; ticks fall every 5
        // s, so a ping can come up to about 5 s after its trigger.
        if (isOpen() && this.keepAliveTriggerTime < curTime) {
            // Moving the trigger 20 s ahead spaces the pings while no reply arrives; any parsed
            // message resets it to 50 s instead.
            this.keepAliveTriggerTime = curTime + MS_PER_PING;

            // Send ping and update pending count
            ping();
            this.keepAlivePending++;
            // Trace with no replies: ping 1 keeps CONNECTED, ping 2 turns it to NO_RESPONSE, pings
            // 3 to 5 leave it there, and ping 6 reports DISCONNECTED, no sooner than about 150 s
            // after the last message.
            updateStatus();
            // Only the second and later unanswered pings are logged.
            if ( this.keepAlivePending > 1) {
                XLogger.i(TAG + "::keepConnectionAliveTimer","ping " + this.keepAlivePending);
            }
        }
    }

    // Update status from the count of unanswered pings:
    //      up to PING_WARNING_COUNT        STATUS_CONNECTED
    //      up to MAX_PING                  STATUS_NO_RESPONSE
    //      above MAX_PING                  STATUS_DISCONNECTED
    private void updateStatus () {
        int status;
        if (this.keepAlivePending > PING_WARNING_COUNT &&
                this.keepAlivePending <= MAX_PING) {
            // WARNING level
            status = STATUS_NO_RESPONSE;
        } else if (this.keepAlivePending > MAX_PING) {
            // DEAD - stays so until a message arrives and resets the pending count.
            status = STATUS_DISCONNECTED;
        } else {
            status = STATUS_CONNECTED;
        }

        // The callback hears only about changes, so repeated checks at the same level stay silent.
        if (status != this.currentStatus) {
            this.currentStatus = status;
            callback.onUpdateStatus (status);
        }
    }
}
