/*
 * Tests the syncvision plugin's UDP, camera-command and Wi-Fi actions against a simulated camera
 * on loopback, a websocket relay with a listening peer, a network namespace for discovery and
 * Robolectric's shadow WifiManager. run executes an action and waits up to 6 s for its first
 * result, and exec returns that result's string message. Video frames sent by the camera must come
 * out at the relay peer as video_emit events, so that test first sets up the websocket client,
 * both UDP ends and the chosen camera. Each test launches its own activity, and try-with-resources
 * closes the simulators even when an assertion fails.
 */
package com.dordavio.plugin.syncvision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dordavio.plugin.websocket.WebsocketTest;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sim.Cordova;
import sim.Relay;
import sim.Start;
import sim.syncvision.Camera;
import sim.syncvision.Netns;

@RunWith(RobolectricTestRunner.class)
public class SyncvisionTest {
    static final String ID = "CAM00001", PWD = "00000000", MAC = "00A0B1C2D3E4";

    static Cordova.Callback run(CordovaActivity activity, String action, Object... args) throws Exception {
        Cordova.Callback cb = Cordova.exec(activity, "syncvision", action, args);
        // The wait's outcome is not checked here; callers read results.get(0) afterwards.
        cb.await(1, 6000);
        return cb;
    }

    static String exec(CordovaActivity activity, String action, Object... args) throws Exception {
        return run(activity, action, args).results.get(0).getStrMessage();
    }

    /**
     * Bytes from index 4 on hold seed + i * 7 cut to a byte, so frames with different seeds
     * differ: seed 3 at index 4 gives 31. Bytes 0 to 2 stay zero and byte 3 is set to 1.
     */
    static byte[] frame(int length, int seed) {
        byte[] f = new byte[length];
        for (int i = 4; i < length; i++) f[i] = (byte) (seed + i * 7);
        f[3] = 1;
        return f;
    }

    @Test
    public void videoStreamFramesReachTheRelayUntilStopped() throws Exception {
        CordovaActivity activity = Start.launch();
        // Frames of 2300 and 600 bytes, which the camera sends in this order.
        byte[] a = frame(2300, 3), b = frame(600, 5);
        // Resources close in reverse order: camera, then peer, then relay.
        try (Relay relay = new Relay(); Relay.Peer peer = new Relay.Peer(relay.url());
             Camera camera = new Camera("127.0.0.1", ID, PWD, MAC, "127.0.0.1", Arrays.asList(a, b))) {
            Cordova.exec(activity, "websocket", "init_websocket_client", relay.url(), "kiosk", "nurse", "video", "video_emit").await(1, 1000);
            assertEquals("success", exec(activity, "init_udp_server"));
            assertEquals("success", exec(activity, "init_udp_client"));
            // Chooses the camera by its address, its ID and the local address.
            assertEquals("success", exec(activity, "DeviceChoice", "127.0.0.1", ID, "127.0.0.1"));

            assertEquals("success", exec(activity, "VideoStreamStart"));
            assertTrue(camera.isStreaming());
            // Each event arrives as a list: the event name, then a JSON payload whose data field
            // holds the frame bytes.
            List<Object> first = peer.next(5000), second = peer.next(5000);
            assertEquals("video_emit", first.get(0));
            // The relayed bytes must equal the camera's frame exactly.
            assertArrayEquals(a, (byte[]) ((JSONObject) first.get(1)).get("data"));
            assertArrayEquals(b, (byte[]) ((JSONObject) second.get(1)).get("data"));

            assertEquals("success", exec(activity, "VideoStreamStop"));
            assertFalse(camera.isStreaming());
            // A datagram arriving after the stop, two bytes followed by zeros up to 122 bytes,
            // must not keep the next start from relaying frames.
            try (DatagramSocket late = new DatagramSocket()) { // a stream packet still on its way
                byte[] p = Arrays.copyOf(new byte[]{0x77, 0x73}, 22 + 100);
                late.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), 5555));
            }
            while (peer.next(500) != null) ; // what was sent before the stop
            assertEquals("success", exec(activity, "VideoStreamStart"));
            assertTrue("no frame after a stop and a start", peer.next(5000) != null);
            assertEquals("success", exec(activity, "VideoStreamStop"));
            assertEquals("success", exec(activity, "close_udp_server"));
            assertEquals("success", exec(activity, "close_udp_client"));
            Cordova.exec(activity, "websocket", "close_websocket_client").await(1, 1000);
        }
    }

    @Test
    public void rebootAndWifiSettingReachTheChosenCamera() throws Exception {
        CordovaActivity activity = Start.launch();
        try (Camera camera = new Camera("127.0.0.1", ID, PWD, MAC, "127.0.0.1", Collections.singletonList(frame(8, 1)))) {
            assertEquals("success", exec(activity, "init_udp_client"));
            // Without a chosen camera, DeviceReboot still answers success but sends nothing.
            assertEquals("success", exec(activity, "DeviceReboot"));
            assertEquals("no camera chosen, nothing sent", 0, camera.reboots);

            exec(activity, "DeviceChoice", "127.0.0.1", ID, "127.0.0.1");
            assertEquals("success", exec(activity, "DeviceReboot"));
            // waitFor polls until the camera has counted the reboot.
            WebsocketTest.waitFor(() -> camera.reboots == 1, "the reboot");

            // The Wi-Fi setting delivers the SSID, the password and mode 2, then reboots the
            // camera, taking its count to 2 with no command refused.
            assertEquals("success", exec(activity, "WiFi_SSID_PWD_Setting", "ward-3", "s3cret!"));
            assertEquals("ward-3", camera.ssid);
            assertEquals("s3cret!", camera.wifiPassword);
            assertEquals(2, camera.wifiMode);
            assertEquals(2, camera.reboots);
            assertEquals(0, camera.refused);
        }
    }

    @Test
    public void aCameraWhoseIdIsShorterThan8BytesTakesTheCommands() throws Exception {
        CordovaActivity activity = Start.launch();
        // The camera's ID is CAM7 padded with four NUL characters to 8, while DeviceChoice passes
        // the bare CAM7.
        try (Camera camera = new Camera("127.0.0.1", "CAM7\0\0\0\0", PWD, MAC, "127.0.0.1", Collections.singletonList(frame(8, 1)))) {
            assertEquals("success", exec(activity, "init_udp_client"));
            exec(activity, "DeviceChoice", "127.0.0.1", "CAM7", "127.0.0.1");
            assertEquals("success", exec(activity, "WiFi_SSID_PWD_Setting", "ward-3", "s3cret!"));
            assertEquals("ward-3", camera.ssid);
            assertEquals(2, camera.wifiMode);
            // One reboot, the one that follows the Wi-Fi setting.
            assertEquals(1, camera.reboots);
            assertEquals(0, camera.refused);
        }
    }

    static UdpServer server(CordovaActivity activity) throws Exception {
        // Reflection reads the plugin's private udpServer field so the test can watch that thread.
        Field f = syncvision.class.getDeclaredField("udpServer");
        f.setAccessible(true);
        return (UdpServer) f.get(Cordova.plugin(activity, "syncvision"));
    }

    @Test
    public void udpServerStopsOnCloseAndOnASecondInit() throws Exception {
        CordovaActivity activity = Start.launch();
        assertEquals("success", exec(activity, "init_udp_server"));
        UdpServer first = server(activity);
        // Waits until the server has its receive socket before closing it.
        WebsocketTest.waitFor(() -> first.socketReceive != null, "the server bound");
        assertEquals("success", exec(activity, "close_udp_server")); // no packet comes
        // join waits at most 3 s for the thread to end.
        first.join(3000);
        assertFalse("server still running after close_udp_server", first.isAlive());

        assertEquals("success", exec(activity, "init_udp_server"));
        UdpServer second = server(activity);
        WebsocketTest.waitFor(() -> second.socketReceive != null, "the server bound");
        // A second init must end the server started by the first.
        assertEquals("success", exec(activity, "init_udp_server"));
        second.join(3000);
        assertFalse("earlier server still running after a second init_udp_server", second.isAlive());
        assertEquals("success", exec(activity, "close_udp_server"));
    }

    @Test
    public void deviceScanFindsTheCameraInItsNetworkAndNothingWithoutIt() throws Exception {
        CordovaActivity activity = Start.launch();
        try (Netns net = new Netns()) {
            // The scan runs inside a namespace where the camera answers from Netns.ADDRESS.
            net.enter();
            exec(activity, "init_udp_client");
            Cordova.Callback found;
            try (Camera camera = new Camera("0.0.0.0", ID, PWD, MAC, Netns.ADDRESS, Collections.singletonList(frame(8, 1)))) {
                found = Cordova.exec(activity, "syncvision", "DeviceScan");
                // The scan's first result must arrive before the camera closes.
                found.await(1, 5000);
            }
            JSONObject device = new JSONObject(found.results.get(0).getMessage());
            assertEquals(Netns.ADDRESS, device.getString("IP"));
            assertEquals(ID, device.getString("ID"));
            assertEquals(MAC, device.getString("MAC"));
            assertEquals(Netns.ADDRESS, device.getString("localIP"));
            assertTrue(found.results.get(0).getKeepCallback());

            // With the camera closed, the scan answers nodata.
            assertEquals("nodata", run(activity, "DeviceScan").results.get(0).getStrMessage());
        }
    }

    @Test
    public void wifiScanConnectAndConnectionInfo() throws Exception {
        CordovaActivity activity = Start.launch();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertEquals("success", exec(activity, "init_wifi_manage"));
        // Before any scan results exist, the list answers nodata.
        assertEquals("nodata", exec(activity, "wifi_scan_results"));
        assertEquals("success", exec(activity, "wifi_startscan"));
        ScanResult ward = new ScanResult();
        ward.SSID = "ward-3";
        ward.BSSID = "02:00:00:00:00:03";
        ward.level = -48;
        // Results are set after the scan start, as the shadow manager would report them.
        shadowOf(wifi).setScanResults(Collections.singletonList(ward));
        JSONObject list = new JSONObject(run(activity, "wifi_scan_results").results.get(0).getMessage());
        assertEquals("ward-3", list.getJSONArray("list").getJSONObject(0).getString("SSID"));
        assertEquals(-48, list.getJSONArray("list").getJSONObject(0).getInt("level"));
        // A refused scan start is reported as STARTSCAN_FAILED.
        shadowOf(wifi).setStartScanSucceeds(false);
        assertEquals("STARTSCAN_FAILED", exec(activity, "wifi_startscan"));

        assertEquals("false", exec(activity, "get_connect_info"));
        assertEquals("success", exec(activity, "wifi_connect", "ward-3", "s3cret!"));
        // The SSID and key are stored wrapped in double quotes.
        assertEquals("\"ward-3\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"s3cret!\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
        int netId = wifi.getConfiguredNetworks().get(0).networkId;
        // The network just added is the one enabled.
        assertEquals(netId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        android.net.wifi.WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setNetworkId(netId);
        // A connection whose network id matches the configured network turns get_connect_info into
        // success.
        shadowOf(wifi).setConnectionInfo(joined);
        assertEquals("success", exec(activity, "get_connect_info"));

        // The SSID setting_wifi opens the system Wi-Fi picker instead of connecting.
        Cordova.exec(activity, "syncvision", "wifi_connect", "setting_wifi");
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
