// WSS signalling of the replacement backend (see StubServer), written from WebPhoneSignalClient:
// text commands in, JSON events out. Registers clients by line account and routes calls between
// them by extension; media is never touched, only SDP passed on.
package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

class Signalling extends WebSocketServer {
    /** One end of a call as one client holds it; number and name are the other party's. */
    static final class Leg {
        WebSocket conn;
        long cid;
        JSONObject account;
        String number;
        String name;
        String key;
        String state = "Alert";
        String sdp = "";
        Leg peer;
        JSONObject hist;
        long answered;
    }

    private final StubServer server;
    final InetSocketAddress publicAddress;
    private final SSLContext ssl;
    private ServerSocket front;
    private final CountDownLatch started = new CountDownLatch(1);
    private Exception failure;
    private final Map<WebSocket, JSONObject> clients = new HashMap<>();
    private final Map<JSONObject, String> tokens = new HashMap<>();
    private final List<Leg> legs = new ArrayList<>();
    private long nextCid = 1000;

    Signalling(StubServer server, InetSocketAddress address, SSLContext ssl) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.server = server;
        this.publicAddress = address;
        this.ssl = ssl;
        setReuseAddr(true);
    }

    /** Starts the plain WebSocket server on a free loopback port, then TLS in front of it on the given
     * address: Java-WebSocket's own server-side TLS channel can stall a handshake now and then. */
    void begin() throws Exception {
        start();
        started.await();
        if (failure != null) {
            throw failure;
        }
        front = ssl.getServerSocketFactory().createServerSocket();
        front.setReuseAddress(true);
        front.bind(publicAddress);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket outside = front.accept();
                    Socket inside = new Socket(InetAddress.getLoopbackAddress(), getPort());
                    pump(outside, inside);
                    pump(inside, outside);
                }
            } catch (IOException closed) {
                // the front was closed by stop
            }
        }, "wss-front");
        accept.setDaemon(true);
        accept.start();
    }

    private static void pump(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ended) {
                // either side closed
            }
        }, "wss-pump");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        super.stop(timeout);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (server) {
            clients.remove(conn);
            try {
                for (Leg l : new ArrayList<>(legs)) {
                    if (l.conn == conn && l.peer != null && l.peer.peer != l) {
                        release(l);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (server) {
            try {
                command(conn, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void command(WebSocket conn, String message) throws Exception {
        String[] parts = message.replaceFirst("\n$", "").split("\n", 2);
        String sdp = parts.length > 1 ? parts[1] : "";
        String[] w = parts[0].trim().split(" +");
        JSONObject account = clients.get(conn);
        if (w[0].equals("ping")) {
            send(conn, event("Pong"));
        } else if (w[0].equals("init")) {
            init(conn, w[1]);
        } else if (account == null) {
            return;
        } else if (w[0].equals("token")) {
            tokens.put(account, w[1]);
        } else if (w[0].equals("as-feature")) {
            send(conn, event("as-feature").put("Status", account.optString("agentStatus", "AgentLoggedOffEvent")));
        } else if (w[0].equals("exit")) {
            clients.remove(conn);
            for (Leg l : new ArrayList<>(legs)) {
                if (l.conn == conn) {
                    release(l);
                }
            }
        } else if (w[0].equals("sleep")) {
            conn.close(1000, "sleep");
        } else if (w[0].equals("call")) {
            call(conn, account, Long.parseLong(w[1]), w[2], sdp);
        } else if (w[0].equals("intercept")) {
            intercept(conn, account, Long.parseLong(w[1]), w[2], sdp);
        } else if (w[0].matches("ring|answer|hangup|hold|offer|xfer|join|iceCandidate")) {
            Leg l = find(conn, Long.parseLong(w[1]));
            if (l == null) {
                // an outbound call's candidates come before its `call`: nobody to pass them to yet
                if (!w[0].matches("hangup|iceCandidate")) {
                    send(conn, event("hangup").put("cid", Long.parseLong(w[1])));
                }
                return;
            }
            switch (w[0]) {
                case "ring" -> {
                    if (l.peer != null) {
                        send(l.peer, event("ring"));
                    }
                }
                case "answer" -> answer(l, sdp);
                case "iceCandidate" -> {
                    if (l.peer != null) {
                        send(l.peer, event("iceCandidate").put("iceCandidate", parts[0].trim().split(" +", 3)[2]));
                    }
                }
                case "hangup" -> release(l);
                case "hold" -> l.state = "Hold";
                case "offer" -> {
                    l.sdp = sdp;
                    l.state = "Active";
                    send(l, event("answer").put("sdp", l.peer == null ? "" : l.peer.sdp));
                }
                case "xfer" -> xfer(l, w[2]);
                default -> join(l, find(conn, Long.parseLong(w[2])));
            }
        }
    }

    private void init(WebSocket conn, String lineAccount) throws Exception {
        JSONObject a = server.account("inbound", lineAccount);
        if (a == null) {
            conn.close(1008, "unknown line account " + lineAccount);
            return;
        }
        clients.put(conn, a);
        send(conn, event("registered"));
        JSONArray list = new JSONArray();
        for (Leg l : legs) {
            if (l.account == a) {
                list.put(new JSONObject().put("cid", l.cid).put("key", l.key).put("name", l.name).put("number", l.number).put("state", l.state));
            }
        }
        send(conn, event("active").put("list", list));
        int[] c = server.messageCounts(a);
        send(conn, event("messages").put("new", c[0]).put("total", c[1]));
    }

    private void call(WebSocket conn, JSONObject a, long cid, String dial, String sdp) throws Exception {
        JSONObject target = server.account("extension", dial);
        Leg caller = leg(conn, cid, a, dial, target == null ? "" : target.optString("name"));
        caller.sdp = sdp;
        caller.hist = server.record(a, dial, caller.name, 0);
        if (!route(caller, target) && !park(caller, target)) {
            drop(caller);
        }
    }

    /** No client of target registered but a push token known: the call waits for the app a push wakes. */
    private boolean park(Leg caller, JSONObject target) throws Exception {
        if (target == null || !tokens.containsKey(target)) {
            return false;
        }
        Leg f = leg(null, 0, target, caller.account.optString("extension"), caller.account.optString("name"));
        f.peer = caller;
        f.hist = server.record(target, f.number, f.name, 1);
        push(f, "call");
        return true;
    }

    /** What FCM would carry to the parked leg's app; StubServer.pushes holds it for the test to deliver. */
    private void push(Leg l, String action) {
        server.pushes.add(Map.of("devid", String.valueOf(l.account.optLong("inbound")), "action", action,
                "intercept", "true", "key", l.key, "number", l.number, "name", l.name));
    }

    /** Rings every client registered for target with a leg of its own; false when there is none. */
    private boolean route(Leg caller, JSONObject target) throws Exception {
        List<WebSocket> conns = new ArrayList<>();
        for (Map.Entry<WebSocket, JSONObject> e : clients.entrySet()) {
            if (e.getValue() == target && e.getKey() != caller.conn) {
                conns.add(e.getKey());
            }
        }
        if (conns.isEmpty()) {
            return false;
        }
        String number = caller.account.optString("extension");
        String name = caller.account.optString("name");
        JSONObject hist = server.record(target, number, name, 1);
        for (WebSocket c : conns) {
            Leg f = leg(c, nextCid++, target, number, name);
            f.peer = caller;
            f.hist = hist;
            send(f, event("call").put("number", number).put("name", name).put("wphone", true).put("autoanswer", false).put("sdp", caller.sdp));
        }
        return true;
    }

    private void answer(Leg l, String sdp) throws Exception {
        l.sdp = sdp;
        Leg caller = l.peer;
        if (caller == null) {
            return;
        }
        if (caller.peer != l) {
            for (Leg f : forks(caller)) {
                if (f != l) {
                    drop(f);
                }
            }
            caller.peer = l;
            l.answered = System.currentTimeMillis();
            caller.answered = caller.answered == 0 ? l.answered : caller.answered;
            l.hist.put("missed", false);
        }
        l.state = "Active";
        caller.state = "Active";
        send(caller, event("answer").put("sdp", sdp));
    }

    /** Takes over the account's call with that key: its old holder is hung up, the taker answered. */
    private void intercept(WebSocket conn, JSONObject a, long cid, String key, String sdp) throws Exception {
        Leg l = null;
        for (Leg x : legs) {
            if (x.key.equals(key) && x.account == a) {
                l = x;
            }
        }
        if (l == null) {
            send(conn, event("hangup").put("cid", cid));
            return;
        }
        if (l.conn != conn || l.cid != cid) {
            send(l, event("hangup"));
        }
        l.conn = conn;
        l.cid = cid;
        l.sdp = sdp;
        if (l.peer != null && l.peer.peer != l) {
            answer(l, sdp);
        }
        if (l.peer != null) {
            l.state = "Active";
            send(l, event("answer").put("sdp", l.peer.sdp));
        }
    }

    /** Blind transfer: the transferring leg ends, its peer is routed to the dialled extension. */
    private void xfer(Leg l, String dial) throws Exception {
        Leg other = l.peer;
        if (other == null || other.peer != l) {
            send(l, event("hangup"));
            release(l);
            return;
        }
        drop(l);
        JSONObject target = server.account("extension", dial);
        other.peer = null;
        other.number = dial;
        other.name = target == null ? "" : target.optString("name");
        send(other, event("upd_call").put("number", dial));
        if (!route(other, target)) {
            drop(other);
        }
    }

    /** Completes an assisted transfer: the two legs end and their peers are bridged. */
    private void join(Leg b, Leg a) throws Exception {
        if (a == null || a.peer == null || b.peer == null || a.peer.peer != a || b.peer.peer != b) {
            send(b, event("hangup"));
            release(b);
            return;
        }
        Leg pa = a.peer;
        Leg pb = b.peer;
        drop(a);
        drop(b);
        pa.peer = pb;
        pb.peer = pa;
        pa.number = pb.account.optString("extension");
        pa.name = pb.account.optString("name");
        pb.number = pa.account.optString("extension");
        pb.name = pa.account.optString("name");
        send(pa, event("upd_call").put("number", pa.number));
        send(pb, event("upd_call").put("number", pb.number));
    }

    /** Ends l without telling its own client; whoever is on the other side is hung up as needed. */
    private void release(Leg l) throws Exception {
        end(l);
        if (l.peer == null) {
            for (Leg f : forks(l)) {
                if (f.conn == null) {
                    push(f, "cancel");
                }
                drop(f);
            }
        } else if (l.peer.peer == l || forks(l.peer).isEmpty()) {
            drop(l.peer);
        }
    }

    private void drop(Leg l) throws Exception {
        end(l);
        send(l, event("hangup"));
    }

    private void end(Leg l) throws Exception {
        legs.remove(l);
        if (l.answered > 0) {
            l.hist.put("duration", (System.currentTimeMillis() - l.answered) / 1000);
        }
    }

    /** The legs still ringing for an unanswered caller. */
    private List<Leg> forks(Leg caller) {
        List<Leg> f = new ArrayList<>();
        for (Leg l : legs) {
            if (l.peer == caller && caller.peer != l) {
                f.add(l);
            }
        }
        return f;
    }

    private Leg leg(WebSocket conn, long cid, JSONObject account, String number, String name) {
        Leg l = new Leg();
        l.conn = conn;
        l.cid = cid;
        l.account = account;
        l.number = number;
        l.name = name;
        l.key = server.token().substring(0, 12);
        legs.add(l);
        return l;
    }

    private Leg find(WebSocket conn, long cid) {
        for (Leg l : legs) {
            if (l.conn == conn && l.cid == cid) {
                return l;
            }
        }
        return null;
    }

    void pushMessages(JSONObject a) throws Exception {
        int[] c = server.messageCounts(a);
        for (Map.Entry<WebSocket, JSONObject> e : clients.entrySet()) {
            if (e.getValue() == a) {
                send(e.getKey(), event("messages").put("new", c[0]).put("total", c[1]));
            }
        }
    }

    private static JSONObject event(String name) throws Exception {
        return new JSONObject().put("Event", name);
    }

    private void send(Leg l, JSONObject event) throws Exception {
        send(l.conn, event.put("cid", l.cid));
    }

    private static void send(WebSocket conn, JSONObject event) {
        if (conn != null && conn.isOpen()) {
            conn.send(event.toString());
        }
    }
}
