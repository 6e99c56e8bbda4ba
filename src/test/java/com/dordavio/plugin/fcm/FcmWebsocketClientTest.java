/*
 * Sends the three message kinds of jag_websocketClient through a Relay and checks what a second
 * client, Relay.Peer, receives. The client connects after getInstance and init_connect, and the
 * test waits up to 5 s for socket.connected() before sending. Each event the peer gets is a list
 * whose first element is the event name given to getInstance and whose second is a JSONObject
 * body.
 */
package com.dordavio.plugin.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import sim.Relay;

@RunWith(RobolectricTestRunner.class)
public class FcmWebsocketClientTest {
    static JSONObject body(List<Object> event) {
        // Fails unless the event name is call_emit, the name passed to getInstance.
        assertEquals("call_emit", event.get(0));
        return (JSONObject) event.get(1);
    }

    @Test
    public void sendReplyAndRejectReachAnotherClient() throws Exception {
        try (Relay relay = new Relay(); Relay.Peer peer = new Relay.Peer(relay.url())) {
            jag_websocketClient client = jag_websocketClient.getInstance(relay.url(), "call_emit");
            client.init_connect("station7", "nurse2", "call");
            long end = System.currentTimeMillis() + 5000;
            while (!client.socket.connected() && System.currentTimeMillis() < end) Thread.sleep(20);

            client.send(new byte[]{1, 2});
            JSONObject sent = body(peer.next(5000));
            assertEquals("station7", sent.getString("call"));
            assertEquals("nurse2", sent.getString("called"));
            assertEquals("call", sent.getString("type"));
            // The data stays a byte[] inside the JSON body rather than being turned into text.
            assertArrayEquals(new byte[]{1, 2}, (byte[]) sent.get("data"));

            client.send_reply("nurse2", "station7", "");
            JSONObject reply = body(peer.next(5000));
            assertEquals("reply", reply.getString("type"));
            assertEquals("station7", reply.getString("called"));
            assertFalse("an empty room_id is left out", reply.has("room_id"));

            client.send_reject("nurse2", "station7", "room9");
            JSONObject reject = body(peer.next(5000));
            assertEquals("reject", reject.getString("type"));
            assertEquals("room9", reject.getString("room_id"));
            client.close();
        }
    }
}
