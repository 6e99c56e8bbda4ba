/*
 * Robolectric tests of KioskActivity: window flags and key handling, keyboard-height calls to the
 * page, crash handling, permission requests, the network and Bluetooth prompts, the Wi-Fi scan and
 * heartbeat requests, and a service stop on resume. Before each test a local ApiServer starts and
 * CallAPI.API_URL_INIT points at it, so the requests the activity sends can be read back by name.
 * After each test, the Thread_WF and Thread_HB of every activity in launched are interrupted, the
 * BlePlugin flag is reset and the server stops. Those threads run in real time while Robolectric's
 * main looper stays paused, so most checks poll until a wall-clock deadline: idle() runs due
 * main-thread work, then a short sleep lets the threads move. Calls into the page are seen through
 * lastJs, the last javascript: URL the WebView loaded.
 */
package jk.cordova.plugin.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dordavio.ble.BlePlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import sim.ApiServer;
import sim.Start;
import tw.gov.ntpc.imc.icare.CallAPI;

/** KioskActivity, the launcher, and the watchers it starts. */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {
    private final List<KioskActivity> launched = new ArrayList<>();
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        api = new ApiServer(0);
        // Set before any launch, since every test launches only after this @Before.
        CallAPI.API_URL_INIT = api.base();
    }

    private KioskActivity launch() {
        // Start.launch gives a CordovaActivity (see StartTest), so it is cast here.
        KioskActivity a = (KioskActivity) Start.launch();
        launched.add(a);
        return a;
    }

    /** Builds the kiosk with the watchers' 15 s grace shortened, as the field allows. */
    private KioskActivity launchWithGrace(int ms) {
        // Cleared first, because k1 shows that a launch while another kiosk is up finishes at
        // once.
        KioskActivity.running = false;
        ActivityController<KioskActivity> c = Robolectric.buildActivity(KioskActivity.class);
        // Set on the instance before setup() runs its lifecycle, so the short grace is in place
        // from onCreate on.
        c.get().WIFI_BT_RESTART_MSECOND = ms;
        // Added before setup(), so @After still reaches it if setup throws.
        launched.add(c.get());
        return c.setup().get();
    }

    @After
    public void stopWatchers() {
        for (KioskActivity a : launched) {
            a.Thread_WF.interrupt();
            a.Thread_HB.interrupt();
        }
        // k7 sets this static flag, so it goes back to false for later tests.
        BlePlugin.bluetooth_stop_by_REGISTRATION_FAILED = false;
        api.stop();
        CallAPI.API_URL_INIT = "";
    }

    private static String lastJs(KioskActivity a) {
        return shadowOf((WebView) a.CAV.getView()).getLastLoadedUrl();
    }

    private static void idle() {
        // Advances the paused main looper's clock by 10 ms and runs the posted and delayed tasks
        // that fall due; background threads still need the real sleeps in the polling loops.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }

    /** Waits for the activity to start one for a result with this action; returns null if none came. */
    private static Intent awaitStarted(KioskActivity a, String action, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            ShadowActivity.IntentForResult r;
            // Drains every intent started for a result in this round and keeps only the first with
            // the action; the others are used up, so a later call cannot see them.
            while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
                if (action.equals(r.intent.getAction())) return r.intent;
            }
            // Gives the watcher threads real time to act before the next round.
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void k1_fullScreenPageOnlyVolumeKeysAndSecondLaunchFinishes() {
        KioskActivity a = launch();
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(Start.loadedPage(a), Start.loadedPage(a).endsWith("/index.html"));
        assertEquals(100, ((WebView) a.CAV.getView()).getSettings().getTextZoom());
        // false passes the volume keys on to the system; the back and home checks below return
        // true, meaning the kiosk consumes those keys and stays open.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertFalse(a.isFinishing());

        // Built while the first kiosk is up, so the test expects it to finish itself at once.
        KioskActivity second = Robolectric.buildActivity(KioskActivity.class).setup().get();
        launched.add(second);
        assertTrue(second.isFinishing());
    }

    @Test
    public void k2_layoutPassSendsKeyboardRatio() {
        KioskActivity a = launch();
        View root = a.CAV.getView().getRootView();
        android.graphics.Rect r = new android.graphics.Rect();
        a.CAV.getView().getWindowVisibleDisplayFrame(r);
        // Making the root twice the visible height looks like a keyboard covering the lower half:
        // for r.bottom = 800, h = 1600 and the ratio is (1600 − 800) / 1600 = 0.5, so the page
        // gets keyboardShow(0.5,true).
        int h = r.bottom * 2;

        root.layout(0, 0, root.getWidth(), h);
        // Fires the global-layout listeners directly after the resize, so the activity measures
        // again.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        assertEquals("javascript:keypad.keyboardShow(" + (double) (h - r.bottom) / h + ",true)", lastJs(a));

        // Back to the visible height, the difference is 0, so the page gets 0.0 with false.
        root.layout(0, 0, root.getWidth(), r.bottom);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        assertEquals("javascript:keypad.keyboardShow(0.0,false)", lastJs(a));
    }

    @Test
    public void k3_backgroundCrashIsLoggedShownAndRelaunchScheduled() throws Exception {
        KioskActivity a = launch();
        // Left uncaught on its own thread, so the default handler runs; join() returns only after
        // that handler has run on this thread.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("K3 crash");
        });
        crash.start();
        crash.join();

        long end = System.currentTimeMillis() + 12000;
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        boolean shown = false;
        while (alarm == null && System.currentTimeMillis() < end) {
            idle();
            // Uses |= because a later page load can replace this URL before the alarm appears; any
            // round that saw it counts.
            shown |= "javascript:app_error_restart.show('java.lang.IllegalStateException: K3 crash')".equals(lastJs(a));
            alarm = shadowOf(am).peekNextScheduledAlarm();
            Thread.sleep(20);
        }
        assertTrue(shown);
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm's PendingIntent must reopen KioskActivity with crash=true; the old instance is
        // expected to be finishing.
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(KioskActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("crash", false));
        assertTrue(a.isFinishing());

        // One file ending in _uncaughtException.txt in the app's files directory must hold the
        // exception text.
        File[] logs = a.jLog._context.getFilesDir().listFiles((d, n) -> n.endsWith("_uncaughtException.txt"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("java.lang.IllegalStateException: K3 crash"));
    }

    @Test
    public void k4_permissionRequestNamesOnlyTheMissing() {
        // Only CAMERA is granted, and the location providers list network without gps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
        KioskActivity a = launch();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // The request must list just the ungranted permissions, in this order; CAMERA is absent
        // because it is granted.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(req.requestedPermissions));
        assertEquals(a.PERMISSION_ALL, req.requestCode);
        // GPS is not a permission: a dialog leads to the location settings instead
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started;
        // Skips other started activities until the location-settings one turns up; null means it
        // never came.
        do {
            started = shadowOf(a).getNextStartedActivity();
        } while (started != null && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction()));
        assertTrue(started != null);
    }

    @Test
    public void k4_nothingAskedWhenAllGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // gps is on here, so no location dialog is expected either.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        KioskActivity a = launch();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void k5_noConnectionOpensTheWifiPickerOnce() throws Exception {
        // No active network, which the kiosk should take as an outage.
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A 30 ms grace lets the watchers react within the 3 s wait.
        KioskActivity a = launchWithGrace(30);
        assertTrue(awaitStarted(a, "android.net.wifi.PICK_WIFI_NETWORK", 3000) != null);
        // the Wi-Fi watch and the heartbeat both see the outage; the picker opens once until it returns
        assertNull(awaitStarted(a, "android.net.wifi.PICK_WIFI_NETWORK", 200));
    }

    @Test
    public void k5_scanListReachesTheApi() throws Exception {
        // ANDROID_ID comes back as device_uuid in the request body.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk-5");
        ScanResult ap = new ScanResult();
        ap.SSID = "clinic";
        ap.BSSID = "02:00:00:00:00:05";
        ap.level = -48;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap));
        launch();
        long end = System.currentTimeMillis() + 3000;
        // Polls until the server has logged a request with this name, then reads its form field
        // Data as JSON.
        while (api.received("AUTH_PTAPP_WIFI_STRENGTH_IN").isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        JSONObject sent = new JSONObject(ApiServer.form(api.await("AUTH_PTAPP_WIFI_STRENGTH_IN", 1, 10)).get("Data"));
        assertEquals("kiosk-5", sent.getString("device_uuid"));
        JSONObject first = sent.getJSONArray("list").getJSONObject(0);
        assertEquals("clinic", first.getString("SSID"));
        assertEquals("02:00:00:00:00:05", first.getString("BSSID"));
        assertEquals(-48, first.getInt("level"));
    }

    @Test
    public void k6_heartbeatReachesTheApi() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk-6");
        launch();
        // a kiosk left running by an earlier test class may send its own minute's heartbeat first
        String data = "";
        // Waits up to 3 s for each of the first three heartbeats and stops at the first whose Data
        // names kiosk-6; the exact JSON is checked below.
        for (int n = 1; n <= 3 && !data.contains("kiosk-6"); n++) data = ApiServer.form(api.await("AUTH_PTAPP_HEARTBEAT", n, 3000)).get("Data");
        assertEquals("{\"device_uuid\":\"kiosk-6\"}", data);
    }

    @Test
    public void k7_bluetoothOffAsksToEnableUnlessBlePluginTurnedItOff() throws Exception {
        KioskActivity a = launch();
        // Set after launch; the test expects the value in force when a broadcast arrives to be the
        // one used.
        a.WIFI_BT_RESTART_MSECOND = 10;
        // Leaves the adapter off, so the state in each broadcast matches the adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

        // With this flag set, an off broadcast must bring no enable prompt within 200 ms.
        BlePlugin.bluetooth_stop_by_REGISTRATION_FAILED = true;
        a.sendBroadcast(off);
        assertNull(awaitStarted(a, BluetoothAdapter.ACTION_REQUEST_ENABLE, 200));

        BlePlugin.bluetooth_stop_by_REGISTRATION_FAILED = false;
        a.sendBroadcast(off);
        Intent ask = awaitStarted(a, BluetoothAdapter.ACTION_REQUEST_ENABLE, 1000);
        assertTrue(ask != null);

        // one prompt at a time: the next one comes only after the pending one answered
        a.sendBroadcast(off);
        assertNull(awaitStarted(a, BluetoothAdapter.ACTION_REQUEST_ENABLE, 200));
        // A cancelled answer ends the pending prompt, so the next broadcast may ask again.
        shadowOf(a).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        a.sendBroadcast(off);
        ask = awaitStarted(a, BluetoothAdapter.ACTION_REQUEST_ENABLE, 1000);
        assertTrue(ask != null);

        // the grace before the prompt does not hold up the main thread that delivers the broadcast
        shadowOf(a).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        // With a 3 s grace, sending the broadcast and idling must return within 1 s, so the wait
        // happens off the main thread; the prompt still comes within 5 s.
        a.WIFI_BT_RESTART_MSECOND = 3000;
        long sent = System.currentTimeMillis();
        a.sendBroadcast(off);
        idle();
        assertTrue(System.currentTimeMillis() - sent < 1000);
        assertTrue(awaitStarted(a, BluetoothAdapter.ACTION_REQUEST_ENABLE, 5000) != null);
    }

    @Test
    public void k8_resumeOnAfoBotStopsItsService() {
        KioskActivity a = launch();
        // Launching alone stops no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        // After this model change, the test expects the pause and resume calls to stop the
        // AfoBotUtils.AFO_SERVICE component.
        ShadowBuild.setModel("AfoBot X1");
        a.onPause();
        a.onResume();
        assertEquals(AfoBotUtils.AFO_SERVICE, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    }
}
