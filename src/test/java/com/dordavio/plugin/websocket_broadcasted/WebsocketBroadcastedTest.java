/*
 * Tests the `websocket_broadcasted` plugin across the activity lifecycle. `coolMethod` "init"
 * stores a URL, an event name and an id prefix. Stopping the activity connects a client to the
 * `Relay` and shows notification 6228873, whose text first reads "Service working" and then the
 * last message received on the event. Resuming removes both the notification and the client.
 * `text` reads the notification through Robolectric's notification manager shadow.
 */
package com.dordavio.plugin.websocket_broadcasted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dordavio.plugin.websocket.WebsocketTest;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jk.cordova.plugin.kiosk.KioskActivity;
import sim.AppExit;
import sim.Cordova;
import sim.Relay;
import sim.Start;

@RunWith(RobolectricTestRunner.class)
public class WebsocketBroadcastedTest {
    /**
     * Returns null when notification 6228873 is not shown, otherwise its `EXTRA_TEXT`.
     */
    static String text(ShadowNotificationManager nm) {
        Notification n = nm.getNotification(6228873);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void whileStoppedCallEmitMessagesShowAsTheNotification() throws Exception {
        // Both tests reset `KioskActivity.running` and call `AppExit.refuse()` before building the
        // launcher activity.
        KioskActivity.running = false;
        AppExit.refuse();
        ActivityController<? extends CordovaActivity> controller = Robolectric.buildActivity(Start.LAUNCHER).setup();
        CordovaActivity activity = controller.get();
        ShadowNotificationManager nm = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        try (Relay relay = new Relay(); Relay.Peer peer = new Relay.Peer(relay.url())) {
            // The init call answers with the quoted action name, `"init"`.
            assertEquals("\"init\"", Cordova.exec(activity, "websocket_broadcasted", "coolMethod", "init", relay.url(), "call_emit", "kiosk7").await(1, 1000));

            // Only the pause and stop make the plugin start its client and notification; `plugin`
            // is looked up after them.
            controller.pause().stop();
            websocket_broadcasted plugin = (websocket_broadcasted) Cordova.plugin(activity, "websocket_broadcasted");
            assertEquals("Service working", text(nm));
            int icon = nm.getNotification(6228873).getSmallIcon().getResId();
            assertEquals("the small icon", "drawable", activity.getResources().getResourceTypeName(icon));
            // The first connection in the queue is the peer opened by the try block; the second is
            // the plugin's client, with its query parameters.
            relay.connections.poll(5, TimeUnit.SECONDS); // the peer
            JSONObject query = relay.connections.poll(5, TimeUnit.SECONDS);
            // The user id is "kiosk7_" plus a number from 10000 to 24999: `1\d{4}` covers
            // 10000–19999 and `2[0-4]\d{3}` covers 20000–24999.
            assertTrue(query.toString(), query.getString("userid").matches("kiosk7_(1\\d{4}|2[0-4]\\d{3})"));
            assertEquals("call_emit", query.getString("socketCustomEvent"));
            WebsocketTest.waitFor(() -> plugin.client.socket.connected(), "the client connected");
            plugin.client.send(new byte[]{3});
            List<Object> sent = peer.next(5000);
            assertEquals("call_emit", sent.get(0));
            // A send from the plugin's client carries that generated user id as `call`.
            assertEquals(query.getString("userid"), ((JSONObject) sent.get(1)).getString("call"));

            // A message the peer emits on "call_emit" replaces the notification text once it
            // reaches the client.
            peer.socket.emit("call_emit", "Room 3 is calling");
            WebsocketTest.waitFor(() -> "Room 3 is calling".equals(text(nm)), "the message as the notification");

            // Coming back to the foreground must clear both the notification and `plugin.client`.
            controller.start().resume();
            assertNull(nm.getNotification(6228873));
            assertNull(plugin.client);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void resumingAfterAClientWithAnInvalidUrl() throws Exception {
        KioskActivity.running = false;
        AppExit.refuse();
        ActivityController<? extends CordovaActivity> controller = Robolectric.buildActivity(Start.LAUNCHER).setup();
        CordovaActivity activity = controller.get();
        try {
            // An unparsable URL at init must leave no client after a full stop and resume cycle;
            // the init answer itself is not checked.
            Cordova.exec(activity, "websocket_broadcasted", "coolMethod", "init", "http://relay host:3000", "call_emit", "kiosk7").await(1, 1000);
            controller.pause().stop().start().resume();
            assertNull(((websocket_broadcasted) Cordova.plugin(activity, "websocket_broadcasted")).client);
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
