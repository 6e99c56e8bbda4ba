/*
 * Tests the BP, SPO2 and FORAIR40 meter classes both directly and through the velveria_bridge and
 * BlePlugin actions. setUp launches an activity, takes the CordovaInterface from the
 * velveria_bridge plugin and turns the default adapter on. Meter objects begin connecting as soon
 * as they are built, so the tests watch Robolectric's list of loopers and thread liveness. They
 * advance or drain the main looper while sleeping so that other threads can progress. poll and
 * read give up after 500 rounds, and until asserts its condition at the end.
 */
package com.dordavio.ble_JAG_VELVERIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sim.Cordova;
import sim.Start;
import sim.pclink.SimMeter;

/** The PCLink meters driven as BlePlugin drives them: built with the activity's CordovaInterface and a MAC, then polled. */
@RunWith(RobolectricTestRunner.class)
public class VelveriaMetersTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private CordovaActivity activity;
    private CordovaInterface cordova;

    @Before
    public void setUp() {
        activity = Start.launch();
        // The meters get the same CordovaInterface, and so the same activity, that the plugin was
        // given.
        cordova = Cordova.plugin(activity, "velveria_bridge").cordova;
        // The state and the enabled flag are separate in the shadow, so both are set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Runs the main looper until read gives something else than "{}" (BlePlugin's "not_yet"). */
    private static String poll(Callable<String> read) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Idles before reading, so each read sees the tasks that fell due within the added 10
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            String value = read.call();
            // An empty string also counts as no answer, which lets callers map their own not-yet
            // case to empty.
            if (!value.equals("{}") && !value.isEmpty()) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("no reading");
    }

    @Test
    public void noMeterWithin30sIsReportedAsNotSupported() throws Exception {
        // Loopers that existed before the meter was built, so a new one with a pending task must
        // belong to the meter.
        List<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
        BP bp = new BP(cordova, MAC);
        // wait (without moving the clock) until the connect thread has set its 30 s timer
        Looper timer = null;
        for (int i = 0; i < 500 && timer == null; i++) {
            Thread.sleep(10);
            for (Looper l : ShadowLooper.getAllLoopers()) {
                // A looper counts only if it is new and has a task scheduled; a zero next-task
                // time means nothing is pending.
                if (!before.contains(l) && !shadowOf(l).getNextScheduledTaskTime().isZero()) timer = l;
            }
        }
        assertTrue(timer != null);

        // After 29 s on the main looper's clock the status is still connecting; one more second
        // reaches the 30 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("MESSAGE_STATE_CONNECTING", bp.getMeterStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The status changes on another thread, so connecting is mapped to empty and poll retries
        // until a different status shows.
        assertEquals("MESSAGE_STATE_NOT_SUPPORT_METER",
                poll(() -> bp.getMeterStatus().equals("MESSAGE_STATE_CONNECTING") ? "" : bp.getMeterStatus()));
    }

    @Test
    public void metersStartedWithBluetoothOffReportNotSupported() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false); // no BLE scanner then
        BP bp = new BP(cordova, MAC);
        FORAIR40 ir40 = new FORAIR40(cordova, MAC);
        // await gives the result's message in JSON form, so a string comes back with its quotes.
        assertEquals("\"START\"", Cordova.exec(activity, "velveria_bridge", "START", MAC).await(1, 2000));
        PluginResult error = read(activity);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("MESSAGE_STATE_NOT_SUPPORT_METER", error.getStrMessage());
        until(() -> "MESSAGE_STATE_NOT_SUPPORT_METER".equals(bp.getMeterStatus())); // each meter reports from a thread of its own
        until(() -> "MESSAGE_STATE_NOT_SUPPORT_METER".equals(ir40.getMeterStatus()));
    }

    /** Runs the main looper's due tasks, its clock standing still, until done holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // idle runs only tasks that are already due, so no timer fires early while waiting.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Asserted after the loop so that running out of rounds fails the test instead of
        // returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private static long runningLooperThreads() {
        // Counts the loopers whose thread is still alive; a thread left behind keeps this count
        // up.
        return ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().isAlive()).count();
    }

    @Test
    public void aMeterNotificationLeavesNoThreadRunning() throws Exception {
        Calendar time = new GregorianCalendar(2024, Calendar.MAY, 3, 14, 7);
        SimMeter[] meters = {SimMeter.bloodPressure("00:11:22:AA:BB:01", "3128", time, 128, 82, 71, false),
                SimMeter.oximeter("00:11:22:AA:BB:02", "8255", 97, 66), SimMeter.thermometer("00:11:22:AA:BB:03", "1261", time, 36.7)};
        for (SimMeter meter : meters) {
            meter.advertise("TD" + meter.projectCode);
            // The meter objects are not kept, because the checks go only through each device's
            // recorded commands and the live threads.
            if (meter == meters[0]) new BP(cordova, meter.address);
            else if (meter == meters[1]) new SPO2(cordova, meter.address);
            else new FORAIR40(cordova, meter.address);
            until(() -> meter.commands.contains(0x24)); // connected and detected
            long running = runningLooperThreads();
            // Commands so far, so the wait below can tell new commands from old ones.
            int asked = meter.commands.size();
            // A notification the meter was not asked for; afterwards at least two more commands
            // are expected.
            meter.notifyUnasked(0x51, 0x54, 0, 0, 0, 0, 0xA5, 0x4A);
            until(() -> meter.commands.size() >= asked + 2); // detected again on a thread of its own
            // Live looper threads must fall back to at most the count taken before the
            // notification, so the thread it started has ended.
            until(() -> runningLooperThreads() <= running);
        }
    }

    @Test
    public void blePluginDoesNotStartAMeterWithBluetoothOff() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        for (String action : new String[] {"START_BP", "START_SPO2", "START_FORAIR40"}) {
            // With the state off, each START_ action answers init_fail instead of init.
            assertEquals("\"init_fail\"", Cordova.exec(activity, "BlePlugin", action, MAC).await(1, 2000));
        }
    }

    /** Runs READ again until it answers, as the page polls it. */
    private static PluginResult read(CordovaActivity a) throws Exception {
        // A one-slot array lets the lambda pass the last callback out, since a lambda cannot
        // assign a local variable.
        Cordova.Callback[] read = new Cordova.Callback[1];
        // Every round is a new READ; an empty result list maps to empty, which poll treats as no
        // answer.
        poll(() -> (read[0] = Cordova.exec(a, "velveria_bridge", "READ")).results.isEmpty() ? "" : "answered");
        return read[0].results.get(0);
    }

    @Test
    public void velveriaBridgeReadsAnSpo2MeterThenReportsAnUnsupportedMeterInsteadOfTheOldReading() throws Exception {
        SimMeter.oximeter(MAC, "8255", 97, 66).advertise("TD8255");
        assertEquals("\"START\"", Cordova.exec(activity, "velveria_bridge", "START", MAC).await(1, 2000));
        PluginResult reading = read(activity);
        assertEquals(PluginResult.Status.OK.ordinal(), reading.getStatus());
        JSONObject r = new JSONObject(reading.getStrMessage());
        assertEquals(97, r.getInt("SPO2"));
        assertEquals(66, r.getInt("PULSE"));
        assertEquals("\"1\"", Cordova.exec(activity, "velveria_bridge", "READED").await(1, 2000));

        // A second meter with another address and project code, which the bridge should report as
        // not supported.
        new SimMeter("00:11:22:AA:BB:CE", "5123").advertise("TD5123");
        assertEquals("\"START\"", Cordova.exec(activity, "velveria_bridge", "START", "00:11:22:AA:BB:CE").await(1, 2000));
        PluginResult unsupported = read(activity);
        // The answer is an error, not the earlier OK reading for the oximeter.
        assertEquals(PluginResult.Status.ERROR.ordinal(), unsupported.getStatus());
        assertEquals("MESSAGE_STATE_NOT_SUPPORT_METER", unsupported.getStrMessage());
    }
}
