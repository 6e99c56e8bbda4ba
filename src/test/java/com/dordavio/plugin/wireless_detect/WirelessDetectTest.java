/*
 * Tests the `wireless_detect` plugin on the activity and device shadows provided by the
 * `SettingsDevice` rule. The Bluetooth and Wi-Fi actions start watcher threads (`Thread_BT`,
 * `Thread_WF`) that open the matching settings screen while the radio is off, and "close" ends
 * them. The location, unknown app sources and write settings actions open their screen for a
 * result. With "required", the screen reopens after each result until the check passes; "once"
 * answers a single YES or NO. `IS_*` actions report the current state as "true" or "false".
 */
package com.dordavio.plugin.wireless_detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jk.cordova.plugin.kiosk.KioskActivity;
import sim.Answer;
import sim.Cordova;
import sim.SettingsApp;
import sim.SettingsDevice;

@RunWith(RobolectricTestRunner.class)
public class WirelessDetectTest {
    @Rule
    public final SettingsDevice device = new SettingsDevice();
    private CordovaActivity activity;
    private ShadowActivity screens;
    private wireless_detect plugin;

    @Before
    public void launch() {
        activity = device.activity;
        screens = device.screens;
        plugin = (wireless_detect) Cordova.plugin(activity, "wireless_detect");
        // A 50 ms value for `WIFI_BT_RESTART_MSECOND` lets the watchers act within `nextScreen`'s
        // 3 s window.
        plugin.WIFI_BT_RESTART_MSECOND = 50;
    }

    private Cordova.Callback run(String action, Object... args) throws Exception {
        return Cordova.exec(activity, "wireless_detect", action, args);
    }

    /**
     * Polls the shadow activity every 20 ms for up to 3 s and returns the next started intent, or
     * null if none was started.
     */
    private Intent nextScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        Intent next;
        while ((next = screens.getNextStartedActivity()) == null && System.currentTimeMillis() < end) Thread.sleep(20);
        return next;
    }

    @Test
    public void watchersOpenTheirScreenWhenStillOffAndStopOnClose() throws Exception {
        // With the adapter off, the "open" watcher must start the Bluetooth settings screen.
        shadowOf(device.adapter).setState(BluetoothAdapter.STATE_OFF);
        run("BLUETOOTH", "open");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextScreen().getAction());
        // Keeps the thread before "close" so the join checks the exact thread that close must end.
        Thread bluetooth = plugin.Thread_BT;
        run("BLUETOOTH", "close");
        bluetooth.join(2000);
        assertFalse(bluetooth.isAlive());

        // A null active network counts as Wi-Fi off, so the watcher opens the Wi-Fi picker.
        shadowOf(device.network).setActiveNetworkInfo(null);
        run("WIFI", "open");
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", nextScreen().getAction());
        Thread wifi = plugin.Thread_WF;
        run("WIFI", "close");
        wifi.join(2000);
        assertFalse(wifi.isAlive());

        // An empty action argument is rejected with this message instead of starting a watcher.
        assertEquals("Expected one non-empty string argument.", Answer.of(run("BLUETOOTH", ""), 1000));
        assertEquals("Expected one non-empty string argument.", Answer.of(run("WIFI", ""), 1000));
    }

    @Test
    public void bluetoothWatcherOnADeviceWithoutBluetoothWaitsOutItsMinute() throws Exception {
        // With no adapter, the watcher must sleep rather than spin or crash: after 300 ms it is in
        // TIMED_WAITING, and "close" must still end it within 2 s.
        plugin.mBluetoothAdapter = null; // what BluetoothManager gives on a device without Bluetooth
        run("BLUETOOTH", "open");
        Thread bluetooth = plugin.Thread_BT;
        Thread.sleep(300);
        assertEquals(Thread.State.TIMED_WAITING, bluetooth.getState());
        run("BLUETOOTH", "close");
        bluetooth.join(2000);
        assertFalse(bluetooth.isAlive());
    }

    @Test
    public void requiredLocationReopensItsScreenWhileLocationStaysOff() throws Exception {
        LocationManager location = activity.getApplication().getSystemService(LocationManager.class);
        // Both providers are off, so `IS_LOCATION_ENABLED` answers "false".
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SettingsApp.screen(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertEquals("false", Answer.of(run("IS_LOCATION_ENABLED"), 1000));

        // "required" opens location settings for a result and sets `KioskActivity.is_location`. A
        // cancel while location is still off reopens the same screen.
        run("set_Location_Service", "required");
        ShadowActivity.IntentForResult open = screens.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, open.intent.getAction());
        assertTrue(KioskActivity.is_location);
        screens.receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        open = screens.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, open.intent.getAction());

        // Enabling GPS alone is enough: the next result stops the reopening, clears `is_location`,
        // and the check turns "true".
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screens.receiveResult(open.intent, Activity.RESULT_OK, null);
        assertNull(screens.getNextStartedActivityForResult());
        assertFalse(KioskActivity.is_location);
        assertEquals("true", Answer.of(run("IS_LOCATION_ENABLED"), 1000));
    }

    @Test
    public void unknownAppSourcesAnswersYesOrNoWhenItsScreenReturns() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("false", Answer.of(run("IS_UNKNOWN_APP_SOURCES_ENABLED"), 1000));

        // "once" answers "NO" when the screen returns while installs are still disallowed, and
        // does not reopen it.
        Cordova.Callback no = run("set_UNKNOWN_APP_SOURCES", "once");
        ShadowActivity.IntentForResult open = screens.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, open.intent.getAction());
        // The screen targets this app's own package through a `package:` URI.
        assertEquals(Uri.parse("package:tw.gov.ntpc.imc.icare"), open.intent.getData());
        screens.receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        assertEquals("NO", Answer.of(no, 1000));
        assertNull(screens.getNextStartedActivityForResult());

        Cordova.Callback yes = run("set_UNKNOWN_APP_SOURCES", "required");
        open = screens.getNextStartedActivityForResult();
        // The permission is granted before the result arrives, so the check made on return sees it
        // and answers "YES".
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        screens.receiveResult(open.intent, Activity.RESULT_OK, null);
        assertEquals("YES", Answer.of(yes, 1000));
        assertEquals("true", Answer.of(run("IS_UNKNOWN_APP_SOURCES_ENABLED"), 1000));
    }

    @Test
    public void requiredWriteSettingsReopensItsScreenUntilGranted() throws Exception {
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // `MODE_ERRORED` for write settings makes the check "false"; `MODE_ALLOWED` at 421 makes
        // it "true".
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals("false", Answer.of(run("IS_WRITE_SETTINGS_ENABLED"), 1000));

        run("set_WRITE_SETTINGS", "required");
        ShadowActivity.IntentForResult open = screens.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, open.intent.getAction());
        // A cancel while the mode is still errored makes "required" open the same screen again.
        screens.receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        open = screens.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, open.intent.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screens.receiveResult(open.intent, Activity.RESULT_OK, null);
        assertNull(screens.getNextStartedActivityForResult());
        assertEquals("true", Answer.of(run("IS_WRITE_SETTINGS_ENABLED"), 1000));
    }
}
