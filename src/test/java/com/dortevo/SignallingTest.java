/*
 * Feeds raw JSON text to WebPhoneSignalClient.onMessage and records which callbacks fire with
 * which arguments, and checks the command lines its methods pass to send. The callback is a
 * dynamic proxy that logs each invocation as the method name plus its argument list, so every
 * check compares plain strings. Events that fail to parse or are not recognised must produce no
 * callback at all.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;

import com.dortevo.xclsoftphone.ServerCallsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The signalling parser (server events to callbacks) and the command lines WebPhoneSignalClient writes. */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest {
    /**
     * Callback log, one string per invocation, e.g. "onHangup[7]".
     */
    final List<String> got = new ArrayList<>();
    /**
     * Text the client passed to send, in order.
     */
    final List<String> sent = new ArrayList<>();
    WebPhoneSignalClient client;

    @Before
    public void setUp() throws Exception {
        // The proxy skips onUpdateStatus and logs a ServerCallsManager argument as the size of its
        // server call list, so an empty "list" shows as 0, as in "onActiveCalls[0, true]".
        WebPhoneSignalClientInterface callback = (WebPhoneSignalClientInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebPhoneSignalClientInterface.class}, (p, m, a) -> {
                    if (!m.getName().equals("onUpdateStatus")) {
                        got.add(m.getName() + (a == null ? "" : Arrays.toString(Arrays.stream(a)
                                .map(x -> x instanceof ServerCallsManager s ? s.getServerCalls().size() : x).toArray())));
                    }
                    return null;
                });
        client = new WebPhoneSignalClient(callback, "wss://localhost:1") {
            @Override
            public void send(String text) {
                sent.add(text);
            }
        };
    }

    @Test
    public void eventsReachTheirCallbacks() {
        // Expected as "onCall[7, 202, Bob, false, true, , X]": the two booleans arrive as false
        // then true, and the field absent from the JSON becomes an empty string.
        client.onMessage("{\"Event\":\"call\",\"cid\":7,\"number\":\"202\",\"name\":\"Bob\",\"wphone\":true,\"autoanswer\":false,\"sdp\":\"X\"}");
        // An "early" event reaches onAnswer with "early" as its first argument.
        client.onMessage("{\"Event\":\"early\",\"cid\":7,\"sdp\":\"Y\"}");
        client.onMessage("{\"Event\":\"upd_call\",\"cid\":7,\"number\":\"203\"}");
        // With no key in the event, onInterceptKey gets "unknown".
        client.onMessage("{\"Event\":\"key\",\"cid\":7}");
        client.onMessage("{\"Event\":\"messages\",\"new\":2,\"total\":5}");
        client.onMessage("{\"Event\":\"hangup\",\"cid\":7}");
        assertEquals(List.of("onCall[7, 202, Bob, false, true, , X]", "onAnswer[early, 7, Y]", "onUpdateCall[7, 203, ]",
                "onInterceptKey[7, unknown]", "onMessages[2, 5]", "onHangup[7]"), got);
    }

    @Test
    public void malformedOrUnknownEventsAreDropped() {
        // This call event lacks "autoanswer", and the test expects it dropped like the text that
        // is not JSON.
        client.onMessage("{\"Event\":\"call\",\"cid\":7,\"number\":\"202\",\"name\":\"Bob\",\"wphone\":true,\"sdp\":\"X\"}");
        client.onMessage("not json");
        client.onMessage("{\"Event\":\"nonsense\",\"cid\":7}");
        // "Pong" is an event name that raises no callback.
        client.onMessage("{\"Event\":\"Pong\"}");
        assertEquals(List.of(), got);
    }

    @Test
    public void onlyTheFirstActiveListAfterInitIsRecent() {
        // The name is trimmed and quoted in the init line: " My Phone " becomes "\"My Phone\"".
        client.register(70201, " My Phone ");
        // Two identical active lists: only the first after register is passed with true, the
        // second with false.
        client.onMessage("{\"Event\":\"active\",\"list\":[]}");
        client.onMessage("{\"Event\":\"active\",\"list\":[]}");
        assertEquals(List.of("init 70201 \"My Phone\"\n"), sent);
        assertEquals(List.of("onActiveCalls[0, true]", "onActiveCalls[0, false]"), got);
    }

    @Test
    public void commandsCarrySdpOnTheirSecondLine() {
        // Commands that carry SDP put it on a second line; join(1, 2) writes its ids reversed as
        // "join 2 1".
        client.call(5, "202", "SDP");
        client.answer(5, "SDP");
        client.intercept(6, "KEY", "202", "SDP");
        client.join(1, 2);
        client.transfer(5, "203");
        assertEquals(List.of("call 5 202\nSDP\n", "answer 5\nSDP\n", "intercept 6 KEY 202\nSDP\n", "join 2 1\n", "xfer 5 203\n"), sent);
    }
}
