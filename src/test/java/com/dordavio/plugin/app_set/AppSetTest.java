/*
 * Checks the actions of app_set's coolMethod. Each test sends an action name and its arguments as
 * coolMethod's arguments, reads the answer with Answer.of, and inspects what the activity started.
 * The SettingsDevice rule supplies the activity, its ShadowActivity, the adapter and a network
 * shadow, and @Before copies the first three into fields. Started intents are taken from the
 * ShadowActivity queue one at a time, so a null from getNextStarted… shows that nothing new was
 * started.
 */
package com.dordavio.plugin.app_set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import sim.Answer;
import sim.Cordova;
import sim.SettingsApp;
import sim.SettingsDevice;
import sim.StorePage;

@RunWith(RobolectricTestRunner.class)
public class AppSetTest {
    @Rule
    public final SettingsDevice device = new SettingsDevice();
    private CordovaActivity activity;
    private ShadowActivity screens;
    private BluetoothAdapter adapter;

    @Before
    public void launch() {
        activity = device.activity;
        screens = device.screens;
        adapter = device.adapter;
    }

    private Cordova.Callback run(Object... args) throws JSONException {
        // The first argument is the action name; any others follow it.
        return Cordova.exec(activity, "app_set", "coolMethod", args);
    }

    @Test
    public void settingsScreensOpen() throws Exception {
        assertEquals("set_notification", Answer.of(run("set_notification"), 1000));
        Intent notification = screens.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notification.getAction());
        // The notification screen is opened for this app's own package.
        assertEquals(activity.getPackageName(), notification.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertEquals("set_phone_account_permission", Answer.of(run("set_phone_account_permission"), 1000));
        assertEquals("com.android.server.telecom.settings.EnableAccountPreferenceActivity",
                screens.getNextStartedActivity().getComponent().getClassName());

        // Only the started intent is checked for setting_wifi, not its answer.
        run("setting_wifi");
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", screens.getNextStartedActivity().getAction());
    }

    @Test
    public void websocketSettingsAreStoredAndOtherActionsRefused() throws Exception {
        // The three values are stored in the jag_ref preferences under websocket_url, pid and
        // custom_event.
        assertEquals("set_websocket", Answer.of(run("set_websocket", "http://127.0.0.1:3000", "P0012", "call_emit"), 1000));
        SharedPreferences pref = activity.getSharedPreferences("jag_ref", Context.MODE_PRIVATE);
        assertEquals("http://127.0.0.1:3000", pref.getString("websocket_url", null));
        assertEquals("P0012", pref.getString("pid", null));
        assertEquals("call_emit", pref.getString("custom_event", null));

        // set_uncaughtException answers OK rather than echoing its name.
        assertEquals("OK", Answer.of(run("set_uncaughtException"), 1000));
        // set_websocket sent as the Cordova action itself, instead of as coolMethod's first
        // argument, is answered Invalid action.
        assertEquals("Invalid action", Answer.of(Cordova.exec(activity, "app_set", "set_websocket"), 1000));
    }

    @Test
    public void bluetoothIsReportedAndAskedForOnceAtATime() throws Exception {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        assertEquals("true", Answer.of(run("detect_bluetooth_is_enable"), 1000));
        run("setting_bluetooth_enable");
        // With the adapter on, asking to enable it starts nothing.
        assertNull(screens.getNextStartedActivity());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("false", Answer.of(run("detect_bluetooth_is_enable"), 1000));
        run("setting_bluetooth_enable");
        ShadowActivity.IntentForResult ask = screens.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The enable dialog is started for a result with request code 100.
        assertEquals(100, ask.requestCode);
        run("setting_bluetooth_enable");
        // A second request while the first dialog has not returned starts nothing.
        assertNull(screens.getNextStartedActivityForResult());

        // Once a result comes back (here canceled), the next request starts a new dialog.
        screens.receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        run("setting_bluetooth_enable");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, screens.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void restartBluetoothTurnsTheAdapterOffAndOn() throws Exception {
        adapter.enable();
        run("RESTART_BT");
        // RESTART_BT has turned the adapter off by the time the answer returns; the loop then
        // waits up to 3 s of real time for STATE_ON.
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        long end = System.currentTimeMillis() + 3000;
        while (adapter.getState() != BluetoothAdapter.STATE_ON && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
    }

    @Test
    public void wifiIsOffOnlyWithoutNetworkWhenItsScreenExists() throws Exception {
        // Wifi is reported on while there is an active network.
        assertEquals("true", Answer.of(run("detect_wifi_is_enable"), 1000));
        shadowOf(device.network).setActiveNetworkInfo(null);
        // Without an active network it is still reported on until SettingsApp.screen is called for
        // ACTION_WIFI_SETTINGS; after that it reads false.
        assertEquals("true", Answer.of(run("detect_wifi_is_enable"), 1000));
        SettingsApp.screen(activity, Settings.ACTION_WIFI_SETTINGS);
        assertEquals("false", Answer.of(run("detect_wifi_is_enable"), 1000));
    }

    @Test
    public void locationIsReportedAndItsScreenOpensWhileOff() throws Exception {
        LocationManager location = activity.getApplication().getSystemService(LocationManager.class);
        // Both providers are turned off, and the location settings screen is made available, so
        // IS_LOCATION_ENABLED reads false.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SettingsApp.screen(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertEquals("false", Answer.of(run("IS_LOCATION_ENABLED"), 1000));
        run("set_Location_Service");
        ShadowActivity.IntentForResult open = screens.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, open.intent.getAction());
        // The location settings screen is started for a result with request code 2.
        assertEquals(2, open.requestCode);

        // One enabled provider is enough for true, and then set_Location_Service opens nothing.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("true", Answer.of(run("IS_LOCATION_ENABLED"), 1000));
        run("set_Location_Service");
        assertNull(screens.getNextStartedActivityForResult());
    }

    @Test
    public void updateVersionGivesTheStorePageBodyScriptsOrLatest() throws Exception {
        // Only the scripts inside the body are expected back, so the one in head is left out of
        // the two results.
        try (StorePage store = new StorePage("<html><head><script>var head = 1;</script></head><body><p>iCare</p>"
                + "<script src=\"app.js\"></script><script>show('2.3.0')</script></body></html>")) {
            JSONArray scripts = new JSONArray(Answer.of(run("GET_UPDATE_VERSION", "tw.gov.ntpc.imc.icare"), 10000));
            // The first request asks for the details path with the package as id and hl=en.
            assertEquals("GET /store/apps/details?id=tw.gov.ntpc.imc.icare&hl=en HTTP/1.1", store.requests.get(0));
            assertEquals(2, scripts.length());
            assertEquals("<script src=\"app.js\"></script>", scripts.getString(0));
            assertEquals("<script>show('2.3.0')</script>", scripts.getString(1));

            store.unreachable();
            // Once the page cannot be reached, the answer is latest.
            assertEquals("latest", Answer.of(run("GET_UPDATE_VERSION", "tw.gov.ntpc.imc.icare"), 10000));
        }
    }
}
