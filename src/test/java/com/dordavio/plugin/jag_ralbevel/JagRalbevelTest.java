/*
 * Drives the jag_ralbevel Cordova plugin end to end under Robolectric. A simulated GA1000 oximeter
 * advertises over the shadowed Bluetooth adapter, the plugin is reached through Cordova.exec on
 * the launched activity, and each test reads the JSON results its kept callback receives. setUp
 * turns the adapter on, binds the real BluetoothLEService through the shadow application and sets
 * auto mode in shared preferences; launch or initAndScan must then run before any plugin action.
 * The field seen lets next walk forward through one callback's results, and tearDown stops the
 * scan and destroys the web view so nothing carries into the next test.
 */
package com.dordavio.plugin.jag_ralbevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.ralbevel.jar.ga1000.oximeter.AUOximeterDevice;
import com.ralbevel.jar.ga1000.oximeter.OximeterAlarmLimit;
import com.ralbevel.jar.ga1000.oximeter.OximeterData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import sim.Cordova;
import sim.Ga1000;
import sim.Start;

/** jag_ralbevel: the GA1000 oximeter through the launched activity's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class JagRalbevelTest {
    /**
     * MAC is the oximeter's own colon form; SCAN_MAC is the same address without colons, the form
     * the scan matches.
     */
    static final String MAC = "00:02:5B:01:23:45";
    static final String SCAN_MAC = "00025B012345";

    Application app;
    BluetoothAdapter adapter;
    BluetoothLEService service;
    ActivityController<? extends CordovaActivity> controller;
    CordovaActivity activity;
    /**
     * One-based number of the last result next consumed, as passed to await; it starts at zero in
     * each test because JUnit builds a new instance per test.
     */
    int seen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Both the state and the enabled flag are set, so Bluetooth reads as on through getState
        // and through isEnabled.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        // Android's part of bindService: the service the plugin binds
        service = Robolectric.setupService(BluetoothLEService.class);
        // The plugin's bindService receives this same service's binder, so service.isScanning() in
        // the tests queries the object the plugin drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class), service.onBind(null));
        // Auto mode is the default; the page-watcher tests switch it off before launching.
        autoMode(true);
    }

    /**
     * stop_scan drops the oximeter the plugin's singleton holds; destroying the Cordova view ends
     * its page-load timer, whose error dialog would show in a later test.
     */
    @After
    public void tearDown() throws JSONException {
        // Nothing to undo for tests that never launched or that destroyed the activity themselves.
        if (activity == null || activity.isDestroyed()) return;
        Cordova.exec(activity, "jag_ralbevel", "stop_scan");
        Cordova.appView(activity).handleDestroy();
    }

    void autoMode(boolean auto) {
        // commit writes synchronously, so the value is stored before this returns and before the
        // activity launches.
        app.getSharedPreferences("jag_ref", Context.MODE_PRIVATE).edit().putString("ralbevel_is_auto", String.valueOf(auto)).commit();
    }

    void launch() {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully up
        // once it returns.
        controller = Robolectric.buildActivity(Start.LAUNCHER).setup();
        activity = controller.get();
    }

    Cordova.Callback initAndScan(String mac) throws JSONException {
        launch();
        // Waits up to 1 s for the first result, the JSON string "init_success" with its quotes.
        assertEquals("\"init_success\"", Cordova.exec(activity, "jag_ralbevel", "ralbevel_init", mac).await(1, 1000));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Bound-service connection callbacks are posted to the main looper, so it is idled before
        // start_scan.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned unconsumed: every later result of the test arrives on this start_scan callback.
        return Cordova.exec(activity, "jag_ralbevel", "start_scan");
    }

    /** The plugin starts the scan 5 s after start_scan. */
    void scanStarts(Cordova.Callback cb) throws JSONException {
        // The looper is paused, so the delayed scan runs only once its clock is moved past the 5 s
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        next(cb, "startScan", 5000);
    }

    /** Waits for the next result carrying the given message, skipping others. */
    JSONObject next(Cordova.Callback cb, String message, long ms) throws JSONException {
        // One deadline covers all skipped results: each await asks for result seen+1 with the time
        // left, floored at 1 ms so an expired deadline still gets a final short wait. With ms 5000
        // and 1200 ms spent on a skipped result, the next await gets about 3800 ms; seen advances
        // for skipped results too, so later calls never reread them.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            JSONObject o = new JSONObject(cb.await(++seen, Math.max(1, end - System.currentTimeMillis())));
            if (o.getString("message").equals(message)) return o;
        }
    }

    /** Runs the main looper for the given time, at the pace of the clock. */
    static void run(long ms) throws InterruptedException {
        // Steps of 10 ms on both the looper clock and the wall clock let work on other threads
        // keep pace with the looper; 2500 ms means 250 steps.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Moves the main looper on by whole seconds until the callback holds n results. */
    static void fastForward(Cordova.Callback cb, int n, int seconds) throws InterruptedException {
        // Stops as soon as n results are in, so at most `seconds` looper seconds pass; the 5 ms
        // sleep gives other threads time to deliver before the size is checked again.
        for (int s = 0; s < seconds && cb.results.size() < n; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(5);
        }
    }

    @Test
    public void startScanConnectsAndStreamsTheReadingAndStopScanReleasesTheOximeter() throws Exception {
        Ga1000 oximeter = new Ga1000(MAC).advertise();
        oximeter.reading(97, 72, 523);
        // A battery level that the reading below reports as low and not full.
        oximeter.battery(1);
        Cordova.Callback cb = initAndScan(SCAN_MAC);
        scanStarts(cb);
        // Expected order on the callback: connect, then the scan stops, then the first vital data.
        next(cb, "didSMConnect", 15000);
        next(cb, "stopScan", 1000);
        JSONObject data = next(cb, "receivedVitalData", 5000);
        assertEquals("97", data.getString("spo2"));
        assertEquals("72", data.getString("pr"));
        // pa is 523 divided by one hundred, printed with two decimals; the same format call keeps
        // the expected string in the default locale.
        assertEquals(String.format("%.2f", 5.23f), data.getString("pa"));
        assertEquals("true", data.getString("isBattLow"));
        assertEquals("false", data.getString("isBattFull"));
        assertEquals("false", data.getString("isFingerOff"));
        assertEquals("false", data.getString("isNoneValueData"));
        // seen - 1 turns the one-based result number into a list index; vital data keeps the
        // callback open for more readings.
        assertTrue(cb.results.get(seen - 1).getKeepCallback());
        assertFalse(service.isScanning());

        oximeter.fingerOff(true);
        data = next(cb, "receivedVitalData", 5000);
        assertEquals("true", data.getString("isFingerOff"));
        assertEquals("---", data.getString("spo2"));
        assertEquals("true", data.getString("isNoneValueData"));
        // on connecting the plugin wrote the default alarm limits: SpO2 max off, SpO2 min 85, pulse 150..50
        assertArrayEquals(new int[] {255, 85, 150, 50}, oximeter.limits);

        Cordova.exec(activity, "jag_ralbevel", "stop_scan");
        // stop_scan drops the link before it returns.
        assertFalse(oximeter.linked());
        int count = cb.results.size();
        // Another 2.5 s of looper and clock time must add no result after the stop.
        run(2500);
        assertEquals(count, cb.results.size());
    }

    @Test
    public void aPowerOffFrameEndsInDisconnectWithoutData() throws Exception {
        Ga1000 oximeter = new Ga1000(MAC).advertise();
        oximeter.reading(95, 80, 120);
        Cordova.Callback cb = initAndScan(SCAN_MAC);
        scanStarts(cb);
        next(cb, "didSMConnect", 15000);
        next(cb, "receivedVitalData", 5000);
        // The simulated oximeter sends its power-off frame.
        oximeter.pressPowerButton();
        next(cb, "didSMDisconnect", 10000);
        run(2500);
        assertFalse(oximeter.linked());
        // Only results after didSMDisconnect are checked for vital data, while every result is
        // checked for a reported power-off.
        for (int i = seen; i < cb.results.size(); i++) {
            assertFalse(cb.results.get(i).getMessage(), cb.results.get(i).getMessage().contains("receivedVitalData"));
        }
        for (String m : cb.messages()) assertFalse(m, m.contains("\"isPowerOff\":\"true\""));
    }

    @Test
    public void aScanThatFindsNoListedAddressTimesOutAndClosesTheCallback() throws Exception {
        // the oximeter is there, but the MAC is passed with colons, which the scan never matches
        new Ga1000(MAC).advertise();
        Cordova.Callback cb = initAndScan(MAC);
        scanStarts(cb);
        // Advances up to 100 looper seconds until the second result, after startScan, arrives.
        fastForward(cb, 2, 100);
        assertEquals("actionScanTimeOut", new JSONObject(cb.await(2, 1000)).getString("message"));
        // Index 1 is the second result; the timeout closes the callback.
        assertFalse(cb.results.get(1).getKeepCallback());
        assertFalse(service.isScanning());
    }

    @Test
    public void onStopStopsHearingTheScanTimeoutAndOnResumeHearsItAgain() throws Exception {
        Cordova.Callback cb = initAndScan(SCAN_MAC);
        scanStarts(cb);
        // The activity goes through stop and restart before the scan timeout fires.
        controller.pause().stop();
        controller.restart().resume();
        fastForward(cb, 2, 100);
        // An extra 100 ms lets a duplicate timeout surface if a second receiver had been
        // registered.
        run(100);
        // heard once: onStop dropped start_scan's receiver and onResume registered it again
        assertEquals("[startScan, actionScanTimeOut]", events(cb));
    }

    @Test
    public void onDestroyCancelsTheDelayedScanUnbindsAndTurnsBluetoothOff() throws Exception {
        Cordova.Callback cb = initAndScan(SCAN_MAC);
        // Destroyed before the 5 s scan delay has passed.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(adapter.isEnabled());
        // Ten looper seconds later nothing has reached the callback, so the delayed scan never
        // ran.
        fastForward(cb, 1, 10);
        assertTrue(cb.results.isEmpty());
    }

    @Test
    public void onDestroyAfterTheBluetoothServiceDisconnectedEndsCleanly() throws Exception {
        launch();
        // The result is not awaited; idling delivers the service connection.
        Cordova.exec(activity, "jag_ralbevel", "ralbevel_init", SCAN_MAC);
        shadowOf(Looper.getMainLooper()).idle();
        // the service went away: Android tells the plugin's connection
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, BluetoothLEService.class));
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void anOximeterThatNeverAnswersTheInfoRequestIsReportedDisconnectedOnly() throws Exception {
        Ga1000 oximeter = new Ga1000(MAC).advertise();
        // The simulator stays silent when asked for its device info.
        oximeter.answering = false;
        Cordova.Callback cb = initAndScan(SCAN_MAC);
        scanStarts(cb);
        next(cb, "didSMDisconnect", 20000);
        // the info request gave up; its task ends 2 s later
        run(3000);
        assertEquals("[startScan, didSMDisconnect]", events(cb));
    }

    @Test
    public void aLinkThatFailsOrIsStoppedBeforeItConnectedIsClosed() {
        // CopyOnWriteArrayList accepts adds from any thread.
        List<String> events = new CopyOnWriteArrayList<>();
        AUOximeterDevice.AUOximeterDeviceListener listener = new AUOximeterDevice.AUOximeterDeviceListener() {
            public void didSMConnect(AUOximeterDevice device, String macAddress) { events.add("connect"); }
            public void didSMDisconnect(AUOximeterDevice device, boolean removeTracker) { events.add("disconnect"); }
            public void notifyInfo(AUOximeterDevice device, OximeterData data) { }
            public void notifyAlarmLimit(AUOximeterDevice device, OximeterAlarmLimit limit) { }
        };
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // the first attempt fails with GATT error 133
        new AUOximeterDevice(app, device, listener);
        // The constructor opened this GATT without any further call; it is taken from the shadow
        // device.
        BluetoothGatt failed = shadowOf(device).getBluetoothGatts().get(0);
        // Fed straight into the plugin's GATT callback, with no real link behind it.
        shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(failed).isClosed());
        assertEquals("[disconnect]", events.toString());
        // stopped while still connecting
        new AUOximeterDevice(app, device, listener).stop();
        // The second GATT, index 1, belongs to the instance stopped while connecting.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());
    }

    @Test
    public void outsideAutoModeAStartScanBeforeInitDoesNotCrashThePageWatcher() throws Exception {
        autoMode(false);
        launch();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The existing default handler is kept and restored in finally, so later tests still use
        // it.
        Thread.UncaughtExceptionHandler kiosk = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception on any thread during the run is collected instead of ending the
        // run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            Cordova.exec(activity, "jag_ralbevel", "start_scan");
            // the page watcher looks after 10 s
            run(11000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(kiosk);
        }
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void outsideAutoModeTheScanStopsOnceThePageIsNotTheMeasurePage() throws Exception {
        autoMode(false);
        Cordova.Callback cb = initAndScan(SCAN_MAC);
        scanStarts(cb);
        assertTrue(service.isScanning());
        // the page watcher looks after 10 s, then every 2 s; the loaded page is index.html
        for (int i = 0; i < 16 && service.isScanning(); i++) run(1000);
        assertFalse(service.isScanning());
        // The stop is silent: no timeout or stop message reaches the callback.
        assertEquals("[startScan]", events(cb));
    }

    /**
     * Joins the message field of each result, as in "[startScan, didSMDisconnect]", so a whole
     * sequence is compared in one assertEquals.
     */
    static String events(Cordova.Callback cb) throws JSONException {
        StringBuilder b = new StringBuilder();
        for (String m : cb.messages()) b.append(b.length() == 0 ? "" : ", ").append(new JSONObject(m).getString("message"));
        return "[" + b + "]";
    }
}
