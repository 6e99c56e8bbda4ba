/*
 * Robolectric tests that drive the websocket plugin through Cordova `exec` calls against a local
 * `Relay` and a listening `Relay.Peer`, and reach the plugin's server on port 8887 with a plain
 * `WebSocketClient`. Each client test opens a connection, waits for it, sends bytes, and checks
 * what the peer received with `assertRelayed`. It then closes the connection and checks the status
 * answers. The server test runs the server through init, stop and init again, with its own
 * `Client` and retrying `connect`. Nearly every wait goes through `waitFor`, because connects and
 * disconnects finish on other threads after `exec` has already answered.
 */
package com.dordavio.plugin.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sim.Cordova;
import sim.Relay;
import sim.Start;

@RunWith(RobolectricTestRunner.class)
public class WebsocketTest {
    /**
     * Polls the condition every 20 ms until it holds, and fails with an AssertionError naming
     * `what` once 5000 ms have passed.
     */
    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The deadline is only checked after a false result, so a condition that already holds
            // returns at once without sleeping.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static String exec(CordovaActivity activity, String action, Object... args) throws Exception {
        Cordova.Callback cb = Cordova.exec(activity, "websocket", action, args);
        // Waits on the callback before reading its first result; `exec` returns that result's
        // string message, such as "success" or "true".
        cb.await(1, 1000);
        return cb.results.get(0).getStrMessage();
    }

    /**
     * A relayed event arrives as a list: index 0 is the event name and index 1 is a JSON object
     * with `call`, `called`, `type` and `data`. `data` must be a `byte[]`, because it is cast and
     * then compared byte for byte.
     */
    static void assertRelayed(List<Object> event, String name, String call, String called, String type, byte[] data) throws Exception {
        assertEquals(name, event.get(0));
        JSONObject o = (JSONObject) event.get(1);
        assertEquals(call, o.getString("call"));
        assertEquals(called, o.getString("called"));
        assertEquals(type, o.getString("type"));
        assertArrayEquals(data, (byte[]) o.get("data"));
    }

    @Test
    public void clientConnectsSendsThroughTheRelayAndCloses() throws Exception {
        CordovaActivity activity = Start.launch();
        Relay relay = new Relay();
        try (Relay.Peer peer = new Relay.Peer(relay.url())) {
            // The arguments are URL, call, called, type and event name, in that order. The
            // assertion at 65 reads them back as call "kiosk", called "nurse", type "video", on
            // the event "frame_emit".
            assertEquals("success", exec(activity, "init_websocket_client", relay.url(), "kiosk", "nurse", "video", "frame_emit"));
            // Init answers "success" before the socket is up, so the test must wait here or the
            // send below could go out on an unconnected socket.
            waitFor(() -> jag_websocketClient.getInstance().socket.connected(), "client connected");
            assertEquals("true", exec(activity, "is_connecting_client"));

            jag_websocketClient.getInstance().send(new byte[]{0, 0, 0, 1, 9});
            assertRelayed(peer.next(5000), "frame_emit", "kiosk", "nurse", "video", new byte[]{0, 0, 0, 1, 9});

            // Closing the relay drops the connection from the far side, so the client sees the
            // disconnect without calling close itself.
            relay.close();
            waitFor(() -> !jag_websocketClient.getInstance().socket.connected(), "client disconnected");
            assertEquals("false", exec(activity, "is_connecting_client"));
            // Keeps the instance before `close_websocket_client`, so the check at 72 reads the
            // same object's `socket` after close has nulled it.
            jag_websocketClient client = jag_websocketClient.getInstance();
            assertEquals("success", exec(activity, "close_websocket_client"));
            assertTrue(client.socket == null);
        } finally {
            // The relay is also closed when an assertion fails; on the passing path this is its
            // second close.
            relay.close();
        }
    }

    @Test
    public void clientStatusWithoutAWorkingClientAndAfterClose() throws Exception {
        CordovaActivity activity = Start.launch();
        // The space in the host makes the URL invalid, so init is expected to answer with ERROR
        // status, compared by ordinal.
        Cordova.Callback bad = Cordova.exec(activity, "websocket", "init_websocket_client", "http://relay host:3000", "kiosk", "nurse", "video", "frame_emit");
        assertEquals("an invalid url is no success", PluginResult.Status.ERROR.ordinal(), bad.results.get(0).getStatus());
        assertEquals("false", exec(activity, "is_connecting_client"));

        try (Relay relay = new Relay()) {
            assertEquals("success", exec(activity, "init_websocket_client", relay.url(), "kiosk", "nurse", "video", "frame_emit"));
            // `relay.connections` gets one entry for each connection, so a non-null poll shows
            // that the client reached the relay.
            assertTrue(relay.connections.poll(5, TimeUnit.SECONDS) != null);
            waitFor(() -> jag_websocketClient.getInstance().socket.connected(), "client connected");
            assertEquals("success", exec(activity, "close_websocket_client"));
            assertEquals("false", exec(activity, "is_connecting_client"));
            // A 2 s poll that stays empty shows that `is_connecting_client` only reports the state
            // and does not reconnect a closed client.
            assertEquals("the status check connected again", null, relay.connections.poll(2, TimeUnit.SECONDS));
        }
    }

    @Test
    public void jagBroadcastedSendReachesAnotherClient() throws Exception {
        try (Relay relay = new Relay(); Relay.Peer peer = new Relay.Peer(relay.url())) {
            // `jag_broadcasted` is used directly, without Cordova: URL and event name go in here,
            // and call, called and type go to `init_connect`.
            jag_broadcasted b = jag_broadcasted.getInstance(relay.url(), "broadcast_emit");
            b.init_connect("station", "all", "notice");
            waitFor(() -> b.socket.connected(), "jag_broadcasted connected");
            b.send(new byte[]{7, 8});
            assertRelayed(peer.next(5000), "broadcast_emit", "station", "all", "notice", new byte[]{7, 8});
            b.close();
            // A second `close` on an already closed instance must not throw.
            b.close();
        }
    }

    /**
     * A minimal client for port 8887 that queues each binary message it receives and ignores text
     * and lifecycle events.
     */
    static class Client extends WebSocketClient {
        final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

        Client() {
            super(URI.create("ws://localhost:8887"));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Copies the remaining bytes out of the buffer so that the queued array keeps the
            // message after the callback returns.
            byte[] b = new byte[bytes.remaining()];
            bytes.get(b);
            received.add(b);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /** Connects a new client to localhost:8887, retrying while the server thread starts. */
    static Client connect(long timeoutMs) throws InterruptedException {
        // Each attempt builds a new `Client`, because a `WebSocketClient` that has tried once
        // cannot be connected again. Returns null if no attempt succeeds before the timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            Client c = new Client();
            if (c.connectBlocking(1, TimeUnit.SECONDS)) return c;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void serverTalksWithItsClientStopsAndStartsAgain() throws Exception {
        CordovaActivity activity = Start.launch();
        assertEquals("success", exec(activity, "init_websocket_server"));
        Client c = connect(5000);
        c.send(new byte[]{1, 2, 3});
        // The server's receipt can only be seen through its log lines under the
        // `jag_websocketServer` tag.
        waitFor(() -> ShadowLog.getLogsForTag("jag_websocketServer").stream()
                .anyMatch(l -> l.msg.startsWith("onMessage  received ByteBuffer")), "server got the message");
        jag_websocketServer.send(new byte[]{4, 5});
        assertArrayEquals(new byte[]{4, 5}, c.received.poll(5, TimeUnit.SECONDS));

        assertEquals("success", exec(activity, "close_websocket_server"));
        // Stopping the server must close the connected client from the server side.
        waitFor(c::isClosed, "client closed by the server's stop");
        // A failed connect shows that the stop released port 8887.
        assertFalse("port 8887 still open after close_websocket_server", new Client().connectBlocking(1, TimeUnit.SECONDS));

        assertEquals("success", exec(activity, "init_websocket_server"));
        Client again = connect(5000);
        assertTrue("no server after the second init_websocket_server", again != null);
        // Clears the log so the `onClose` match at 170 can only come from this client leaving, not
        // from the earlier stop.
        ShadowLog.clear();
        again.closeBlocking();
        waitFor(() -> ShadowLog.getLogsForTag("jag_websocketServer").stream()
                .anyMatch(l -> l.msg.startsWith("onClose")), "the server saw the client leave");
        // Sending with no client connected must not throw.
        jag_websocketServer.send(new byte[]{6}); // no client left to send to
        assertEquals("success", exec(activity, "close_websocket_server"));

        assertEquals("success", exec(activity, "init_websocket_server"));
        // Closes right after init, possibly before the server thread has started. The 1 s sleep
        // gives a late thread time to bind, so the port probe below can catch it.
        assertEquals("success", exec(activity, "close_websocket_server")); // before the thread runs
        Thread.sleep(1000);
        assertFalse("port 8887 open after a close straight after init", new Client().connectBlocking(1, TimeUnit.SECONDS));
    }
}
