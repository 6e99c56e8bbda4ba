/*
 * Exercises BlePlugin's actions the way the page calls them. Each test launches an activity with
 * Start.launch, turns the adapter on through Link, makes devices from the sim packages advertise,
 * and sends actions through Cordova.exec. Time moves in two ways: idleFor advances the main
 * looper's clock for scans and timers, while poll and meterReading also sleep in real time so that
 * background threads can progress. Results collect on a Cordova.Callback, and text waits for the
 * n-th one and reads its message. The @Before hook clears LeDiscoveryService's static instance so
 * that no test sees a service started by another.
 */
package com.dordavio.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dordavio.jag_log.JagLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import inmethod.android.bt.le.LeDiscoveryService;
import sim.ApiServer;
import sim.Cordova;
import sim.Start;
import sim.ble.BpMonitor;
import sim.ble.Link;
import sim.ble.Peripheral;
import sim.pclink.SimMeter;
import tw.gov.ntpc.imc.icare.CallAPI;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    /**
     * Device address that each meter test both advertises under and passes to its START_ action,
     * so the plugin connects to that device.
     */
    static final String METER = "00:11:22:AA:BB:CC";

    /** Each test is a new app process: no discovery service left running by an earlier one. */
    @Before
    public void freshDiscoveryService() throws Exception {
        // aService is a private static field, so it can only be reached through reflection;
        // set(null, null) works because a static field needs no receiver.
        Field f = LeDiscoveryService.class.getDeclaredField("aService");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the action again until it answers; READ answers only when it has something. */
    static PluginResult poll(CordovaActivity a, String action, long ms) throws Exception {
        // The deadline is wall-clock time, so the number of rounds depends on how long each exec
        // and sleep really take, while the looper's clock moves 50 ms per round regardless.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // A new exec every round: a READ with nothing to report adds no result, so an empty
            // results list means try again.
            Cordova.Callback cb = Cordova.exec(a, "BlePlugin", action);
            if (!cb.results.isEmpty()) return cb.results.get(0);
            // Advancing the main looper lets posted scan and connect tasks run; the sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        throw new AssertionError(action + " gave nothing within " + ms + " ms");
    }

    /** The n-th result's text, as the page gets it. */
    static String text(Cordova.Callback cb, int n, long ms) {
        // Waits, up to ms, for n results; get(n - 1) turns the 1-based n into a list index, so
        // text(cb, 2, …) reads the second result.
        cb.await(n, ms);
        return cb.results.get(n - 1).getStrMessage();
    }

    @Test
    public void startReadGivesNewestRecordOrNotFound() throws Exception {
        CordovaActivity a = Start.launch();
        Link.adapterOn();
        assertEquals("START", text(Cordova.exec(a, "BlePlugin", "START"), 1, 1000));
        // Two seconds into the first scan, so the restart on the next line lands while that scan
        // is still running.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Cordova.exec(a, "BlePlugin", "START"); // again while the 3 s scan runs: a new 3 s scan
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        // At 3.5 s the first scan would already have ended at 3 s, yet READ still has no answer,
        // because the restart at 2 s moved the end to 5 s.
        assertTrue(Cordova.exec(a, "BlePlugin", "READ").results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        // At 5 s the second scan is over with no device heard, so READ now answers an error whose
        // message is 2.
        PluginResult none = Cordova.exec(a, "BlePlugin", "READ").results.get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), none.getStatus());
        assertEquals("2", none.getStrMessage());

        // The reading added last is also the later one, and it is the one expected below. READ's
        // text joins the date as year, month and day, then hours:minutes, then the next two
        // numbers; the last number (72) is left out.
        BpMonitor bp = new BpMonitor("AA:BB:CC:00:00:02", "BP-HL");
        bp.readings.add(new BpMonitor.Reading(2025, 3, 4, 0, 5, 118, 76, 66));
        bp.readings.add(new BpMonitor.Reading(2026, 12, 12, 13, 30, 128, 80, 72));
        bp.advertise();
        Cordova.exec(a, "BlePlugin", "START");
        assertEquals("20261212,13:30,128,80", poll(a, "READ", 10000).getStrMessage());
        // A second READ gives the same record, so reading alone does not consume it.
        assertEquals("20261212,13:30,128,80", poll(a, "READ", 1000).getStrMessage());
        // READED answers 1, and afterwards READ gives nothing, so READED is what clears the stored
        // result.
        assertEquals("1", text(Cordova.exec(a, "BlePlugin", "READED"), 1, 1000));
        Cordova.Callback after = Cordova.exec(a, "BlePlugin", "READ");
        assertTrue(after.results.isEmpty());
    }

    @Test
    public void startWithTheAdapterOffTurnsItOnAndReadGivesError1() throws Exception {
        CordovaActivity a = Start.launch();
        BluetoothAdapter adapter = Link.adapterOn();
        // The shadow keeps the state and the enabled flag separately, so both are set to off.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(adapter).setEnabled(false);
        Cordova.exec(a, "BlePlugin", "START");
        PluginResult error = poll(a, "READ", 3000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("1", error.getStrMessage());
        // START leaves the adapter enabled again, even though READ reported error 1.
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void readGivesError1WhenTheMonitorAnswersGarbled() throws Exception {
        CordovaActivity a = Start.launch();
        Link.adapterOn();
        BpMonitor bp = new BpMonitor("AA:BB:CC:00:00:03", "BP-HL");
        // With garbled set, the expected outcome is the same error 1 as with the adapter off, so
        // READ's message does not tell the two cases apart.
        bp.garbled = true;
        bp.advertise();
        Cordova.exec(a, "BlePlugin", "START");
        PluginResult error = poll(a, "READ", 10000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("1", error.getStrMessage());
    }

    /** Runs the GET action again until the meter gives something else than "not_yet" (then onNotYet runs). */
    static String meterReading(CordovaActivity a, String get, Runnable onNotYet) throws Exception {
        // At most 500 rounds. Each round waits up to 1 s for the answer, then advances the looper
        // 10 ms and sleeps 10 ms.
        for (int i = 0; i < 500; i++) {
            // Every GET answers at once with some text, unlike READ; not_yet means keep polling.
            String r = text(Cordova.exec(a, "BlePlugin", get), 1, 1000);
            if (!r.equals("not_yet")) return r;
            // onNotYet runs between two GETs, so a test can change the device after it has been
            // asked once.
            onNotYet.run();
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        throw new AssertionError(get + " gave no reading");
    }

    @Test
    public void bloodPressureMeterThroughStartBpAndGetBp() throws Exception {
        CordovaActivity a = Start.launch();
        Link.adapterOn();
        // By the assertions below, the numbers after the calendar are systolic, diastolic and
        // pulse, and the flag comes back as IHB 1.
        SimMeter meter = SimMeter.bloodPressure(METER, "3128", new GregorianCalendar(2024, Calendar.MAY, 3, 14, 7),
                128, 82, 71, true).advertise("TD3128");
        // START_BP answers init at once; the reading arrives later through GET_BP polling.
        assertEquals("init", text(Cordova.exec(a, "BlePlugin", "START_BP", METER), 1, 1000));
        JSONObject reading = new JSONObject(meterReading(a, "GET_BP", () -> { }));
        assertEquals(128, reading.getInt("SYS"));
        assertEquals(82, reading.getInt("DIA"));
        assertEquals(71, reading.getInt("PULSE"));
        assertEquals(1, reading.getInt("IHB"));
        // DateTime is the meter's stored time in 12-hour form with AM/PM, so hour 14, minute 7
        // comes back as 02:07 PM.
        assertEquals("2024/05/03 02:07 PM", reading.getString("DateTime"));
        Link.until(() -> meter.commands.contains(0x50), 3000); // turned off after the reading
    }

    @Test
    public void spo2MeterThroughStartSpo2AndGetSpo2GivesNoneWhileItReadsZero() throws Exception {
        CordovaActivity a = Start.launch();
        Link.adapterOn();
        SimMeter meter = SimMeter.oximeter(METER, "8255", 97, 66).advertise("TD8255");
        // The real reading is put aside and the meter answers zeros, so the first GET_SPO2 rounds
        // report not_yet until the callback below restores the reading.
        int[] reading = meter.now49;
        meter.now49 = new int[] {0, 0, 0, 0};
        assertEquals("init", text(Cordova.exec(a, "BlePlugin", "START_SPO2", METER), 1, 1000));
        String first = meterReading(a, "GET_SPO2", () -> {
            if (meter.commands.contains(0x49)) meter.now49 = reading; // asked and read zero: "not_yet"
        });
        JSONObject r = new JSONObject(first);
        assertEquals(97, r.getInt("SPO2"));
        assertEquals(66, r.getInt("PULSE"));
        // No time is given to the oximeter, so only the shape of DateTime is checked.
        assertTrue(r.getString("DateTime").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void foraIr40ThroughStartForair40AndGetForair40() throws Exception {
        CordovaActivity a = Start.launch();
        Link.adapterOn();
        SimMeter.thermometer(METER, "1261", new GregorianCalendar(2024, Calendar.DECEMBER, 1, 8, 30), 36.7)
                .advertise("FORA IR40");
        assertEquals("init", text(Cordova.exec(a, "BlePlugin", "START_FORAIR40", METER), 1, 1000));
        JSONObject reading = new JSONObject(meterReading(a, "GET_FORAIR40", () -> { }));
        // The temperature is compared as a double within 0.001.
        assertEquals(36.7, reading.getDouble("temperature"), 0.001);
        assertEquals("2024/12/01 08:30 AM", reading.getString("DateTime"));
    }

    @Test
    public void getBeforeAnyStartSaysNotYetAndGetForair40WithTheAdapterOffNotConnect() throws Exception {
        CordovaActivity a = Start.launch();
        BluetoothAdapter adapter = Link.adapterOn();
        for (String get : new String[] {"GET_SPO2", "GET_BP", "GET_FORAIR40"}) {
            // Before any START, each GET answers not_yet rather than an error.
            assertEquals(get, "not_yet", text(Cordova.exec(a, "BlePlugin", get), 1, 1000));
        }
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // With only the adapter's state set to off, GET_FORAIR40 answers not_connect instead of
        // not_yet.
        assertEquals("not_connect", text(Cordova.exec(a, "BlePlugin", "GET_FORAIR40"), 1, 1000));
    }

    @Test
    public void restartBtTurnsTheAdapterOffAndOn() throws Exception {
        CordovaActivity a = Start.launch();
        BluetoothAdapter adapter = Link.adapterOn();
        Cordova.exec(a, "BlePlugin", "RESTART_BT");
        // RESTART_BT has already disabled the adapter when exec returns; it is enabled again
        // within 3 s.
        assertFalse(adapter.isEnabled());
        Link.until(adapter::isEnabled, 3000);
    }

    @Test
    public void getRedboxReportsLogsAndUploadsHeardAndMissed() throws Exception {
        ApiServer api = new ApiServer(0);
        // ApiServer is built with 0, and CallAPI.API_URL_INIT is pointed at its base() so the
        // plugin's uploads reach it.
        CallAPI.API_URL_INIT = api.base();
        Field log = JagLog.class.getDeclaredField("sInstance"); // a singleton: keep no earlier test's context
        log.setAccessible(true);
        log.set(null, null);
        CordovaActivity a = Start.launch();
        BluetoothAdapter adapter = Link.adapterOn();
        new Peripheral("11:22:33:44:55:01", "RED-1", null, null, null)
                .advertise(Peripheral.advertisement("RED-1", new byte[]{4, (byte) 0xFF, 0x12, 0x34, 0x56}), -58);
        // Two addresses are asked for but only the first advertises, so the callback should carry
        // a found message first and a missed message second.
        Cordova.Callback cb = Cordova.exec(a, "BlePlugin", "GET_REDBOX",
                "[\"11:22:33:44:55:01\",\"11:22:33:44:55:02\"]", "[]", "200");
        String found = text(cb, 1, 5000);
        assertTrue(found, found.startsWith("找到資料了[{") && found.contains("\"address\":\"11:22:33:44:55:01\"")
                && found.contains("\"rssi\":-58") && found.contains("FF123456"));
        assertEquals("找不到資料的有[11:22:33:44:55:02]", text(cb, 2, 1000));
        // keepCallback on the first result is what lets the same callback receive the second
        // message and any later passes.
        assertTrue(cb.results.get(0).getKeepCallback());
        // The uploaded form's Data field is a JSON array of heard devices, and its first entry
        // carries the advertised name.
        JSONArray posted = new JSONArray(ApiServer.form(api.await("AUTH_PTAPP_MEASURE_AUTO", 1, 3000)).get("Data"));
        assertEquals("RED-1", posted.getJSONObject(0).getString("name"));
        // Exactly one file ending in _redbox.txt is expected in the files directory, and it must
        // mention the heard address.
        File[] logs = a.getFilesDir().listFiles((d, n) -> n.endsWith("_redbox.txt"));
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("11:22:33:44:55:01"));
        // Ends with the adapter turned back on before the server stops.
        Cordova.exec(a, "BlePlugin", "RESTART_BT");
        Link.until(adapter::isEnabled, 3000);
        api.stop();
    }

    @Test
    public void getRedboxKeepsPollingAfterAPassFails() throws Exception {
        CordovaActivity a = Start.launch();
        BluetoothAdapter adapter = Link.adapterOn();
        // Cordova.plugin gives the instance held by the activity's PluginManager, so the test can
        // reach its bluetooth_jag field.
        BlePlugin plugin = (BlePlugin) Cordova.plugin(a, "BlePlugin");
        Cordova.Callback cb = Cordova.exec(a, "BlePlugin", "GET_REDBOX", "[\"11:22:33:44:55:09\"]", "[]", "200");
        Link.until(() -> plugin.bluetooth_jag != null, 5000);
        plugin.bluetooth_jag = null; // dropped, as another call drops it, while the pass pauses before its scan
        // The missed message still arrives although the pass that lost bluetooth_jag cannot
        // finish, so the action goes on to another pass.
        assertEquals("找不到資料的有[11:22:33:44:55:09]", text(cb, 1, 5000)); // from the next pass
        Cordova.exec(a, "BlePlugin", "RESTART_BT");
        Link.until(adapter::isEnabled, 3000);
    }
}
