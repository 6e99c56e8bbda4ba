/*
 * Exercises the omron Cordova plugin against a simulated Blood Pressure Profile monitor that holds
 * two stored readings while Bluetooth is on. The Launches rule supplies the activity; tests call
 * actions through exec and read numbered JSON results through json, which waits up to 3 s for
 * each. Scans report advertisements on the start_scan callback, and start_Register_and_getData
 * reports its status steps on its own callback, from GattConnecting through bonding to the newest
 * record or a failure status. KioskActivity.is_omron is static and shared across tests, so setUp
 * resets it to false after launching.
 */
package com.dordavio.plugin.omron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import jk.cordova.plugin.kiosk.KioskActivity;
import sim.Cordova;
import sim.Launches;
import sim.omron.BloodPressureMonitor;

/** The omron plugin against a simulated Blood Pressure Profile monitor. */
@RunWith(RobolectricTestRunner.class)
public class OmronTest {
    private static final String MAC = "28:FF:B2:00:10:21";
    @Rule
    public final Launches activities = new Launches();
    private CordovaActivity activity;
    private BloodPressureMonitor monitor;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = activities.launch();
        KioskActivity.is_omron = false;
        // Name, model name, the pin that init_pin supplies in the pairing tests, and a battery
        // level of 80, which the register test reads back.
        monitor = new BloodPressureMonitor(MAC, "BLESmart_00000116", "HEM-7600T", "123456", 80);
        monitor.addReading(118, 76, 90, 70, 2026, 12, 1, 8, 30);
        // This reading has the later timestamp, so it is the newest record that register reports.
        monitor.addReading(121, 79, 93, 66, 2026, 12, 12, 9, 15);
    }

    private Cordova.Callback exec(String action, Object... args) throws Exception {
        return Cordova.exec(activity, "omron", action, args);
    }

    /**
     * n is the one-based result number; the result must parse as a JSON object.
     */
    private static JSONObject json(Cordova.Callback cb, int n) throws Exception {
        return new JSONObject(cb.await(n, 3000));
    }

    /**
     * Advances the paused main looper's clock without sleeping.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void initScanControllerAnswersSuccess() throws Exception {
        assertEquals("\"success\"", exec("init_scan_controller").await(1, 1000));
    }

    @Test
    public void scanReportsTheMonitorOnItsKeptCallbackUntilStopped() throws Exception {
        monitor.advertise(-61);
        Cordova.Callback scan = exec("start_scan", "BloodPressureMonitor");
        // The first result only acknowledges the start; the found monitor comes second.
        assertEquals("\"success\"", scan.await(1, 1000));
        JSONObject found = json(scan, 2);
        assertEquals(MAC, found.getString("getAddress"));
        assertEquals("BLESmart_00000116", found.getString("getCompleteLocalName"));
        assertEquals("BLESmart_00000116", found.getString("getLocalName"));
        assertEquals("HEM-7600T", found.getString("getModelName"));
        assertEquals("-61", found.getString("getRssi"));
        assertEquals("BloodPressureMonitor", found.getString("getDeviceCategory"));
        // Index 1 is the second result; the kept callback lets later finds follow.
        assertTrue(scan.results.get(1).getKeepCallback());

        assertEquals("\"success\"", exec("stop_scan").await(1, 1000));
        // After stop_scan, a fresh advertisement adds nothing: still two results.
        monitor.advertise(-50);
        idle(100);
        assertEquals(2, scan.results.size());

        // another category does not report the blood-pressure monitor
        Cordova.Callback scale = exec("start_scan", "WeightScale");
        monitor.advertise(-50);
        idle(100);
        assertEquals(1, scale.results.size());
    }

    @Test
    public void registerPairsWithThePinAndReadsTheNewestRecordOnce() throws Exception {
        // Maps the monitor's address to its pin.
        JSONObject pins = new JSONObject().put(MAC, "123456");
        assertEquals("\"success\"", exec("init_pin", pins).await(1, 1000));
        Cordova.Callback first = exec("start_Register_and_getData", MAC);
        assertEquals("\"success\"", first.await(1, 1000));
        assertTrue(KioskActivity.is_omron);
        // Results 2 to 4 are the status steps, result 5 the record.
        assertEquals("GattConnecting", json(first, 2).getString("status"));
        assertEquals("Bonding", json(first, 3).getString("status"));
        assertEquals("Bonded", json(first, 4).getString("status"));
        JSONObject record = json(first, 5);
        assertEquals("success", record.getString("status"));
        // 121, 79, 93 and 66 come from the later of the two readings.
        assertEquals("121", record.getString("SystolicKey"));
        assertEquals("79", record.getString("DiastolicKey"));
        assertEquals("93", record.getString("MeanArterialPressureKey"));
        assertEquals("66", record.getString("PulseRateKey"));
        // The timestamp is built from the reading's parts as yyyy-MM-dd HH:mm:ss, with seconds
        // zero.
        assertEquals("2026-12-12 09:15:00", record.getString("TimeStampKey"));
        assertEquals("HEM-7600T", record.getString("modelName"));
        assertEquals(80, record.getInt("batteryLevel"));
        assertFalse(record.has("BloodPressureMeasurementStatusKey"));
        // Index 4 is the fifth and final result, which closes the callback.
        assertFalse(first.results.get(4).getKeepCallback());

        // Bonded devices are keyed by the device's hashCode as a string, with the address as
        // value.
        assertEquals(MAC, json(exec("get_bonded_devices"), 1).getString(Integer.toString(monitor.device().hashCode())));
        assertEquals("\"true\"", exec("is_device_bonded", MAC).await(1, 1000));

        // bonded now: no pairing, and the same newest record is not reported again
        Cordova.Callback again = exec("start_Register_and_getData", MAC);
        // Result 3 is nodata and there are only three results: no bonding steps and no repeated
        // record.
        assertEquals("nodata", json(again, 3).getString("status"));
        assertEquals(3, again.results.size());
    }

    @Test
    public void theKioskFlagOrStopScanLeaveTheResultsToTheScanOrSessionThatStartedThem() throws Exception {
        exec("init_pin", new JSONObject().put(MAC, "123456"));
        Cordova.Callback session = exec("start_Register_and_getData", MAC);
        // Once the session is connecting, the kiosk flag and stop_scan must not cut it short.
        assertEquals("GattConnecting", json(session, 2).getString("status"));
        assertEquals("\"success\"", exec("set_kiosk_is_omron_running", "true").await(1, 1000));
        assertEquals("\"success\"", exec("stop_scan").await(1, 1000));
        assertEquals("121", json(session, 5).getString("SystolicKey"));

        Cordova.Callback scan = exec("start_scan", "BloodPressureMonitor");
        // Clearing the flag after the scan started must not stop its reports either.
        exec("set_kiosk_is_omron_running", "false");
        monitor.advertise(-61);
        assertEquals(MAC, json(scan, 2).getString("getAddress"));
    }

    @Test
    public void aNewestRecordWithoutAPulseRateIsReported() throws Exception {
        // Newer than both readings from setUp, so this one is reported.
        monitor.addReadingWithoutPulseRate(130, 85, 100, 2026, 12, 13, 7, 0);
        exec("init_pin", new JSONObject().put(MAC, "123456"));
        JSONObject record = json(exec("start_Register_and_getData", MAC), 5);
        assertEquals("success", record.getString("status"));
        assertEquals("130", record.getString("SystolicKey"));
        assertFalse(record.has("PulseRateKey"));
    }

    @Test
    public void aWrongPinLeavesTheMonitorUnbondedWithoutData() throws Exception {
        // No init_pin is sent here, so bonding ends in None and the session ends with nodata.
        Cordova.Callback cb = exec("start_Register_and_getData", MAC);
        assertEquals("Bonding", json(cb, 3).getString("status"));
        assertEquals("None", json(cb, 4).getString("status"));
        assertEquals("nodata", json(cb, 5).getString("status"));
        assertEquals("\"false\"", exec("is_device_bonded", MAC).await(1, 1000));
    }

    @Test
    public void aMonitorAwayEndsInFailedToConnectOrConnectionTimedOut() throws Exception {
        // Out of range, the third result is FailedToConnect.
        monitor.setInRange(false);
        Cordova.Callback failed = exec("start_Register_and_getData", MAC);
        assertEquals("FailedToConnect", json(failed, 3).getString("status"));

        // No simulated device has this address, so the connection hangs.
        Cordova.Callback silent = exec("start_Register_and_getData", "28:FF:B2:00:99:99");
        assertEquals("GattConnecting", json(silent, 2).getString("status"));
        // Nothing after 29 s; one more second brings ConnectionTimedOut, so the timeout lies past
        // 29 s and by 30 s.
        idle(29000);
        assertEquals(2, silent.results.size());
        idle(1000);
        assertEquals("ConnectionTimedOut", json(silent, 3).getString("status"));
    }

    @Test
    public void stopRegisterCancelsTheSessionWithoutAnAnswer() throws Exception {
        Cordova.Callback cb = exec("start_Register_and_getData", MAC);
        assertEquals("GattConnecting", json(cb, 2).getString("status"));
        // Stopping answers on its own callback; the session callback gets nothing more and its
        // GATT is closed.
        assertEquals("\"success\"", exec("stop_Register_and_getData").await(1, 1000));
        idle(1000);
        assertEquals(2, cb.results.size());
        assertTrue(shadowOf(shadowOf(monitor.device()).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void bondedDevicesWithBluetoothOff() throws Exception {
        // With nothing bonded, get_bonded_devices answers nodata.
        assertEquals("nodata", json(exec("get_bonded_devices"), 1).getString("status"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        // With Bluetooth off, the plugin answers bluetooth_not_enable and starts the system
        // request to enable it.
        assertEquals("\"bluetooth_not_enable\"", exec("is_device_bonded", MAC).await(1, 1000));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void setKioskIsOmronRunningSetsTheKioskFlag() throws Exception {
        assertEquals("\"success\"", exec("set_kiosk_is_omron_running", "true").await(1, 1000));
        assertTrue(KioskActivity.is_omron);
        // Any value other than "true", here "yes", clears the flag.
        exec("set_kiosk_is_omron_running", "yes");
        assertFalse(KioskActivity.is_omron);
    }
}
